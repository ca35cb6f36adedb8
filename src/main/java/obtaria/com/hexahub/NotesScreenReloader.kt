/*
 * Lets NotesScreen.load run wherever a Runnable is accepted.
 */
package obtaria.com.hexahub

internal class NotesScreenReloader(private val screen: NotesScreen) : Runnable {
    override fun run() {
        screen.load()
    }
}
