/*
 * Holds one menu entry: its key, visible label and click action.
 */
package obtaria.com.clock.app

internal data class MenuItem(val key: String, val label: String, val onClick: () -> Unit)
