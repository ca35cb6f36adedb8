/*
 * Renders a time-card report onto pages of an Android PdfDocument, keeping a vertical cursor y on
 * the current page's canvas. start opens a page and finish stamps the footer and closes it, and
 * each draw method moves y down by the height it paints. Row methods call ensure first, which
 * breaks to a new page with a running header and a repeated table head when the block would pass
 * CONTENT_BOTTOM. Text goes into column slots bounded by COLS and is shortened by fit to the slot
 * width.
 */
package obtaria.com.clock.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfDocument

internal class PdfSheet(
    val doc: PdfDocument,
    val logo: Bitmap?,
    val report: TimeCardReport,
    val generated: String
) {
    /**
     * Incremented before each page is created, so the first page gets number 1.
     */
    var pageNo = 0
    /**
     * Lets finish run more than once without closing the same page twice.
     */
    var open = false
    lateinit var page: PdfDocument.Page
    lateinit var canvas: Canvas
    /**
     * Top-to-bottom drawing cursor in points; start resets it to 36.
     */
    var y = 40f

    val navy = paint(9f, true, 0xFF122033.toInt())
    val body = paint(8f, false, 0xFF122033.toInt())
    val small = paint(7.5f, false, 0xFF667085.toInt())
    val white = paint(8f, true, 0xFFFFFFFF.toInt())
    val whiteBody = paint(8.5f, true, 0xFFFFFFFF.toInt())
    val teal = paint(8f, true, 0xFF0F9D91.toInt())
    val title = paint(18f, true, 0xFF122033.toInt())
    val fillNavy = paint(1f, false, 0xFF122033.toInt())
    val fillMint = paint(1f, false, 0xFFE7F7F5.toInt())
    val fillDay = paint(1f, false, 0xFFF4F7F8.toInt())
    val fillTeal = paint(1f, false, 0xFF0F9D91.toInt())
    val hair = paint(1f, false, 0xFFE4E7EC.toInt())
    val rule = paint(1f, false, 0xFF0F9D91.toInt()).apply { strokeWidth = 1.5f }

    fun start() {
        pageNo++
        page = doc.startPage(PdfDocument.PageInfo.Builder(PAGE_W, PAGE_H, pageNo).create())
        canvas = page.canvas
        open = true
        y = 36f
    }

    fun finish() {
        if (!open) return
        drawFooter()
        doc.finishPage(page)
        open = false
    }

    fun drawFirstHeader() {
        if (logo != null) canvas.drawBitmap(logo, null, Rect(36, 36, 74, 74), null)
        canvas.drawText("HEXAHUB", 84f, 50f, teal)
        canvas.drawText("Time card", 84f, 70f, title)
        if (report.companyName.isNotBlank()) canvas.drawText(report.companyName, 84f, 88f, body)
        canvas.drawLine(LEFT, 100f, RIGHT, 100f, rule)

        // Worked layout: the info rows sit at 118 and 132, the mint band spans 148 to 184, and y
        // ends at 196, leaving a 12 pt gap.
        y = 118f
        val label = paint(8.5f, false, 0xFF667085.toInt())
        canvas.drawText("Employee", LEFT, y, label)
        canvas.drawText(report.userName.ifBlank { "HexaHub" }, 100f, y, navy)
        canvas.drawText("Period", 300f, y, label)
        canvas.drawText("${pdfDate(report.dateFrom)} – ${pdfDate(report.dateTo)}", 352f, y, body)
        y += 14f
        canvas.drawText("Prepared", LEFT, y, label)
        canvas.drawText(generated, 100f, y, body)
        canvas.drawText("Entries", 300f, y, label)
        canvas.drawText(report.lines.size.toString(), 352f, y, body)

        y += 16f
        canvas.drawRect(LEFT, y, RIGHT, y + 36f, fillMint)
        // Days counts distinct ten-character prefixes of startAt, so entries sharing that prefix
        // count once.
        val cells = listOf(
            "Paid hours" to pdfHours(report.paidMinutes),
            "Unpaid breaks" to pdfHours(report.breakMinutes),
            "Days" to report.lines.map { it.startAt.take(10) }.distinct().size.toString()
        )
        cells.forEachIndexed { i, (key, value) ->
            val cx = i * 180f + 46f
            canvas.drawText(key, cx, y + 13f, small)
            canvas.drawText(value, cx, y + 28f, paint(12f, true, 0xFF122033.toInt()))
        }
        y += 48f
    }

    fun drawTableHead() {
        // Reserves the 18 pt band plus 4 pt of slack.
        ensure(22f)
        val top = y
        val bottom = y + 18f
        canvas.drawRect(LEFT, top, RIGHT, bottom, fillNavy)
        val heads = listOf("Date", "In", "Out", "Paid", "Break", "Job", "Project", "Client", "Branch", "Status")
        // Columns 3 and 4 (Paid, Break) are right-aligned so the headings line up with the
        // right-aligned hour values in every row.
        heads.forEachIndexed { i, text -> cell(i, text, white, top + 12.5f, right = i == 3 || i == 4) }
        y = bottom
    }

    fun drawEntry(day: String, line: TimeCardLine, showDate: Boolean) {
        val subline = line.notes.trim()
        // A row with notes is 26 pt tall so the note can sit on a second baseline at top + 21
        // under the job name.
        val h = if (subline.isEmpty()) 16f else 26f
        ensure(h + 4f)
        val top = y
        // With showDate false the date cell stays empty, so a caller can print the day only once
        // per group.
        if (showDate) cell(0, pdfDay(day), body, top + 11f, false)
        cell(1, pdfClock(line.startAt), body, top + 11f, false)
        // A running entry or one with a blank end time shows "now" in place of a clock value.
        cell(2, if (line.running || line.endAt.isBlank()) "now" else pdfClock(line.endAt), body, top + 11f, false)
        cell(3, pdfHours(line.paidMinutes), navy, top + 11f, true)
        cell(4, pdfHours(line.breakMinutes), body, top + 11f, true)
        cell(5, line.jobName, body, top + 11f, false)
        if (subline.isNotEmpty()) cell(5, subline, small, top + 21f, false)
        cell(6, line.projectName, body, top + 11f, false)
        cell(7, line.clientName, body, top + 11f, false)
        cell(8, line.branchName, body, top + 11f, false)
        cell(9, pdfStatus(line), body, top + 11f, false)
        canvas.drawLine(LEFT, top + h, RIGHT, top + h, hair)
        y = top + h
    }

    fun drawDayTotal(day: String, paid: Int, breaks: Int) {
        ensure(18f)
        val top = y
        canvas.drawRect(LEFT, top, RIGHT, top + 16f, fillDay)
        // Spans columns 0 to 2 (Date, In, Out) so the label can use their combined width.
        span(0, 3, "${pdfDay(day)} total", navy, top + 11f)
        cell(3, pdfHours(paid), navy, top + 11f, true)
        cell(4, pdfHours(breaks), navy, top + 11f, true)
        y = top + 16f
    }

    fun drawPeriodTotal(paid: Int, breaks: Int, days: Int) {
        ensure(22f)
        // Leaves a 4 pt gap above the teal band.
        val top = y + 4f
        canvas.drawRect(LEFT, top, RIGHT, top + 18f, fillTeal)
        span(0, 3, "Period total", whiteBody, top + 12.5f)
        cell(3, pdfHours(paid), whiteBody, top + 12.5f, true)
        cell(4, pdfHours(breaks), whiteBody, top + 12.5f, true)
        span(5, 10, "Paid hours do not include breaks", white, top + 12.5f)
        y = top + 18f
        // With no days, a message is added 16 pt below the band.
        if (days == 0) {
            y += 16f
            canvas.drawText("No time in those dates.", LEFT, y, body)
        }
    }

    // Starts a new page with a running header and table head when the next block would overlap the footer
    private fun ensure(needed: Float) {
        if (y + needed <= CONTENT_BOTTOM) return
        finish()
        // After start, y is 36, so the running header baseline is at 48 and y becomes 58 before
        // the table head.
        start()
        canvas.drawText(
            "Time card  ·  ${report.userName.ifBlank { "HexaHub" }}  ·  ${pdfDate(report.dateFrom)} – ${pdfDate(report.dateTo)}",
            LEFT, y + 12f, navy
        )
        y += 22f
        // On the fresh page the head's own ensure check sees y = 58, so it fits as long as
        // CONTENT_BOTTOM is at least 80.
        drawTableHead()
    }

    private fun drawFooter() {
        canvas.drawLine(LEFT, 746f, RIGHT, 746f, rule)
        if (logo != null) canvas.drawBitmap(logo, null, Rect(36, 754, 50, 768), null)
        val strong = paint(8f, true, 0xFF122033.toInt())
        val soft = paint(8f, false, 0xFF667085.toInt())
        canvas.drawText("ObtaRia", 54f, 765f, strong)
        val left = "Generated $generated"
        var right = report.userName.ifBlank { "HexaHub" }
        val email = report.userEmail.trim()
        val full = if (email.isEmpty()) right else "$right  ·  $email"
        // The generated stamp starts 12 pt after the bold brand text that begins at x 54.
        val leftStart = strong.measureText("ObtaRia") + 54f + 12f
        val leftWidth = soft.measureText(left)
        var rightWidth = soft.measureText(full)
        // Drop the e-mail when name and address together would run into the generated stamp
        if (email.isNotEmpty() && leftStart + leftWidth + 12f + rightWidth > RIGHT) {
            rightWidth = soft.measureText(right)
        } else {
            right = full
        }
        canvas.drawText(left, leftStart, 765f, soft)
        val rightStart = RIGHT - rightWidth
        // When even the bare name would come within 8 pt of the stamp, nothing is drawn on the
        // right.
        if (rightStart >= leftStart + leftWidth + 8f) canvas.drawText(right, rightStart, 765f, soft)
    }

    private fun span(from: Int, to: Int, text: String, paint: Paint, baseline: Float) {
        if (text.isBlank()) return
        // Covers columns from through to - 1 with a 3 pt inset on both sides.
        val cellX = COLS[from] + 3f
        val cellR = COLS[to] - 3f
        canvas.drawText(fit(text, paint, cellR - cellX), cellX, baseline, paint)
    }

    private fun cell(index: Int, text: String, paint: Paint, baseline: Float, right: Boolean) {
        // Blank text is neither measured nor drawn.
        if (text.isBlank()) return
        val cellX = COLS[index] + 3f
        val cellR = COLS[index + 1] - 3f
        val shown = fit(text, paint, cellR - cellX)
        // Right-aligned text ends exactly at the inset right edge, measured after fit has
        // shortened it.
        val x = if (right) cellR - paint.measureText(shown) else cellX
        canvas.drawText(shown, x, baseline, paint)
    }
}
