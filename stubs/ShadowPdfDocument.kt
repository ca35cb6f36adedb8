// Stands in for Android's PDF renderer (android.graphics.pdf.PdfDocument), which Robolectric, the app's
// host under the tests and the start, lacks: there the document reads as closed at once. Each page's
// canvas draws on a bitmap of the page's size (at three pixels a point), and writeTo hands the
// finished pages to Apache PDFBox, which writes a real PDF with one page per finished page, each
// showing that page's image. Registered with shadows= in src/test/resources/robolectric.properties.
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.pdf.PdfDocument
import dalvik.system.CloseGuard
import java.awt.image.BufferedImage
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

private const val PIXELS_A_POINT = 3

@Implements(PdfDocument::class)
class ShadowPdfDocument {
    @RealObject private lateinit var real: PdfDocument
    private val finished = mutableListOf<Bitmap>()
    private var current: Bitmap? = null

    @Implementation
    fun startPage(info: PdfDocument.PageInfo): PdfDocument.Page {
        val bitmap = Bitmap.createBitmap(info.pageWidth * PIXELS_A_POINT, info.pageHeight * PIXELS_A_POINT, Bitmap.Config.ARGB_8888)
        bitmap.eraseColor(Color.WHITE)
        current = bitmap
        val canvas = Canvas(bitmap).apply { scale(PIXELS_A_POINT.toFloat(), PIXELS_A_POINT.toFloat()) }
        return ReflectionHelpers.callConstructor(
            PdfDocument.Page::class.java,
            ClassParameter.from(Canvas::class.java, canvas),
            ClassParameter.from(PdfDocument.PageInfo::class.java, info),
        )
    }

    @Implementation
    fun finishPage(page: PdfDocument.Page) {
        finished += checkNotNull(current) { "no page was started" }
        current = null
    }

    @Implementation
    fun writeTo(out: OutputStream) {
        PDDocument().use { pdf ->
            for (bitmap in finished) {
                val image = BufferedImage(bitmap.width, bitmap.height, BufferedImage.TYPE_INT_ARGB)
                val pixels = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                image.setRGB(0, 0, bitmap.width, bitmap.height, pixels, 0, bitmap.width)
                val size = PDRectangle(bitmap.width / PIXELS_A_POINT.toFloat(), bitmap.height / PIXELS_A_POINT.toFloat())
                val page = PDPage(size).also(pdf::addPage)
                PDPageContentStream(pdf, page).use { it.drawImage(LosslessFactory.createFromImage(pdf, image), 0f, 0f, size.width, size.height) }
            }
            pdf.save(out)
        }
    }

    @Implementation
    fun close() {
        finished.clear()
        current = null
        // The document's constructor opened its close guard; closing the document releases it.
        ReflectionHelpers.getField<CloseGuard>(real, "mCloseGuard").close()
    }
}
