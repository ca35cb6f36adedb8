package obtaria.com.clock.app.launcher

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import javax.imageio.ImageIO

/**
 * Compose's captureToImage() times out under Robolectric (its forceRedraw waits for a frame-commit
 * callback that Robolectric never fires), so draw the window's decor view into a bitmap instead.
 * With @GraphicsMode(NATIVE) this is real Skia rendering.
 */
fun Activity.screenshot(name: String): File {
    val view = window.decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    view.draw(Canvas(bitmap))
    val dir = File(System.getProperty("rt.screenshotDir", "target/screenshots")).apply { mkdirs() }
    val file = File(dir, "$name.png")
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/** Number of distinct colours (sampled on a 2px grid) — 1 means blank. */
fun distinctColours(png: File): Int {
    val img = ImageIO.read(png)
    val colours = HashSet<Int>()
    for (y in 0 until img.height step 2) for (x in 0 until img.width step 2) colours += img.getRGB(x, y)
    return colours.size
}
