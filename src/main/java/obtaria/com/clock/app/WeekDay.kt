/*
 * Pairs one day's date string and label with its total minutes.
 */
package obtaria.com.clock.app

data class WeekDay(val date: String, val label: String, val minutes: Int)
