package obtaria.com.clock.app

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Paint
import android.graphics.pdf.PdfDocument
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale

/** The period timecard PDF, drawn on-device on US Letter pages (612×792 pt). */

internal const val PAGE_W = 612
internal const val PAGE_H = 792
internal const val LEFT = 36f
internal const val RIGHT = PAGE_W - LEFT
internal const val CONTENT_BOTTOM = PAGE_H - 64f

/** Column edges of the table, left to right. */
internal val COLS = floatArrayOf(LEFT, LEFT + 60f, LEFT + 104f, LEFT + 148f, LEFT + 186f, LEFT + 220f, LEFT + 282f, LEFT + 344f, LEFT + 400f, LEFT + 464f, RIGHT)

/** Generate the period timecard PDF.
 *  The printed date is when the PDF was generated. */
@Throws(IOException::class)
fun buildTimeCardPdf(
    context: Context,
    report: TimeCardReport,
): ByteArray {
    val logo: Bitmap? = BitmapFactory.decodeResource(context.resources, R.drawable.hexa_piper_logo)
    val printed = SimpleDateFormat("MMM d, yyyy, h:mm a", Locale.US).format(Date())

    val doc = PdfDocument()
    val sheet = PdfSheet(doc, logo, report, printed)

    sheet.start()
    sheet.drawFirstHeader()
    sheet.drawTableHead()

    // Lines are grouped by their start day (the "yyyy-MM-dd" prefix of
    // startAt); each day gets a subtotal after its last line and the
    // period total follows the last day.
    val days = LinkedHashMap<String, MutableList<TimeCardLine>>()
    // LinkedHashMap keeps days in the order they first appear in report.lines, which are not
    // sorted here; a later line for an earlier day joins that day's group.
    report.lines.forEach { l ->
        days.getOrPut(l.startAt.take(10)) { mutableListOf() }.add(l)
    }
    var dayCount = 0
    days.forEach { (day, lines) ->
        dayCount++
        var dayPaid = 0
        var dayBreak = 0
        lines.forEachIndexed { idx, line ->
            sheet.drawEntry(day, line, idx == 0)
            dayPaid += line.paidMinutes
            dayBreak += line.breakMinutes
        }
        sheet.drawDayTotal(day, dayPaid, dayBreak)
    }
    // Period totals come from the report itself, not from the summed day totals, so the two can
    // differ.
    sheet.drawPeriodTotal(report.paidMinutes, report.breakMinutes, dayCount)

    sheet.finish()

    val out = ByteArrayOutputStream()
    doc.writeTo(out)
    // The logo is recycled only after the document is written out.
    doc.close()
    logo?.recycle()
    return out.toByteArray()
}

// ── Formatting + paint helpers ───────────────────────────────────────

internal fun paint(size: Float, bold: Boolean, color: Int) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    textSize = size
    isFakeBoldText = bold
    this.color = color
}

/** Truncate with an ellipsis so no value can bleed past its cell. */
internal fun fit(text: String, paint: Paint, width: Float): String {
    if (paint.measureText(text) <= width) return text
    var n = text.length
    // Stops at one character, so a very narrow cell still gets "x…" even if that overflows.
    while (n > 1 && paint.measureText(text.take(n) + "…") > width) n--
    return text.take(n) + "…"
}

/**
 * Negative minutes print as "0.00"; 90 minutes gives "1.50".
 */
internal fun pdfHours(minutes: Int): String =
    "%.2f".format(Locale.US, minutes.coerceAtLeast(0) / 60.0)

/** "2026-05-12 14:05:00" → "2:05 PM". */
internal fun pdfClock(value: String): String = runCatching {
    val parsed = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(value)
    SimpleDateFormat("h:mm a", Locale.US).format(parsed!!)
}.getOrDefault(value)

/** "2026-05-12" → "Tue, May 12". */
internal fun pdfDay(day: String): String = runCatching {
    val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(day)
    SimpleDateFormat("EEE, MMM d", Locale.US).format(parsed!!)
}.getOrDefault(day)

/** "2026-05-12" → "May 12, 2026". */
internal fun pdfDate(ymd: String): String = runCatching {
    val parsed = SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(ymd)
    SimpleDateFormat("MMM d, yyyy", Locale.US).format(parsed!!)
}.getOrDefault(ymd)

/** Human label for a line's status; unknown statuses are capitalized as-is. */
internal fun pdfStatus(line: TimeCardLine): String {
    // A running line shows "Clocked in" whatever its status.
    if (line.running) return "Clocked in"
    return when (line.status) {
        "clarification_requested" -> "Needs a change"
        "rejected" -> "Rejected"
        "draft" -> "Draft"
        "submitted" -> "Submitted"
        "approved" -> "Approved"
        else -> line.status.replaceFirstChar { if (it.isLowerCase()) it.titlecase(Locale.US) else it.toString() }
    }
}
