package us.dralemex.caregiver.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.util.AttributeSet
import android.util.Base64
import android.view.MotionEvent
import android.view.View

import java.io.ByteArrayOutputStream

import org.json.JSONArray

import kotlin.math.sqrt

/**
 * Native finger-signature canvas.
 *
 * Captures the strokes as the caregiver strokes with their finger and exposes
 * them as a data: URI (PNG).
 */
class SignaturePadView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0,
) : View(context, attrs, defStyle) {

    /** Fired when ink is added or cleared, so gating UI can refresh. */
    var onChanged: (() -> Unit)? = null

    /** Snapshot of the strokes as JSON arrays of [x, y] points. */
    fun snapshot(): JSONArray {
        val arr = JSONArray()
        strokes.forEach { s ->
            val a = JSONArray()
            s.forEach { pt -> a.put(JSONArray().put(pt.x).put(pt.y)) }
            arr.put(a)
        }
        return arr
    }

    /** Restore strokes from a snapshot. */
    fun restore(saved: JSONArray?) {
        if (saved == null) return
        // A null snapshot returns above and keeps the current ink; any non-null snapshot replaces
        // every stroke, and onChanged is not fired.
        strokes.clear()
        for (i in 0 until saved.length()) {
            val s = saved.getJSONArray(i)
            strokes.add((0 until s.length()).map { j ->
                val pt = s.getJSONArray(j)
                // Points are raw touch coordinates in view pixels, so a snapshot restored into a
                // differently sized pad lands in the same pixel positions.
                PointF(pt.getDouble(0).toFloat(), pt.getDouble(1).toFloat())
            }.toMutableList())
        }
        invalidate()
    }

    private val ink = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.BLACK
        style = Paint.Style.STROKE
        strokeWidth = 5f
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val baseline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#B0B0B0")
        style = Paint.Style.STROKE
        strokeWidth = 2f
    }

    private val strokes = mutableListOf<MutableList<PointF>>()
    private var current: MutableList<PointF>? = null


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        canvas.drawColor(Color.WHITE)
        val y = height * 0.78f
        canvas.drawLine(width * 0.06f, y, width * 0.94f, y, baseline)
        for (s in strokes) {
            // A lone tap leaves a one-point stroke. A path needs two points, so it is skipped
            // here, and hasSignature and hasInk ignore it too.
            if (s.size < 2) continue
            val p = Path().apply {
                moveTo(s[0].x, s[0].y)
                for (i in 1 until s.size) lineTo(s[i].x, s[i].y)
            }
            canvas.drawPath(p, ink)
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Returning false lets a disabled pad pass touches on to its parent.
        if (!isEnabled) return false
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                // Keeps a scrolling parent from taking over the gesture mid-stroke, which would
                // cut the stroke short.
                parent?.requestDisallowInterceptTouchEvent(true)
                current = mutableListOf(PointF(event.x, event.y))
                // The same list object sits in strokes and in current, so later MOVE points land
                // directly in the stored stroke.
                strokes.add(current!!)
            }
            MotionEvent.ACTION_MOVE -> {
                current?.add(PointF(event.x, event.y))
                invalidate()
                // MOVE returns early, so onChanged fires only on up, cancel and clear, not on
                // every point.
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                current = null
                onChanged?.invoke()
            }
            else -> return false
        }
        invalidate()
        return true
    }

    /** Drop all ink and reset the pad. */
    fun clear() {
        strokes.clear()
        current = null
        invalidate()
        onChanged?.invoke()
    }

    /** Whether the caregiver actually signed the pad. */
    fun hasSignature(): Boolean {
        val drawnStrokes = strokes.filter { it.size >= 2 }
        val total = drawnStrokes.sumOf { it.size }
        // The total counts points across all strokes with at least two points; 3 strokes of 2
        // points make 6, which is still rejected.
        if (total < MIN_POINTS) return false
        if (drawnStrokes.size >= 2) return true   // two deliberate strokes — a signature
        val stroke = drawnStrokes.firstOrNull() ?: return false

        // Count how much the pen actually moved. A real signature — even a plain
        // up/down check or a single letter — wanders back and forth across itself;
        // it rarely stays on one line. A straight line is a couple of endpoints and
        // barely any net displacement, so require the path to be genuinely travelled
        // relative to the whole signature's size.
        var travelled = 0.0
        for (i in 1 until stroke.size) {
            val dx = (stroke[i].x - stroke[i - 1].x).toDouble()
            val dy = (stroke[i].y - stroke[i - 1].y).toDouble()
            travelled += sqrt(dx * dx + dy * dy)
        }
        val w = (stroke.maxOf { it.x } - stroke.minOf { it.x }).toDouble()
        val h = (stroke.maxOf { it.y } - stroke.minOf { it.y }).toDouble()
        val diagonal = sqrt(w * w + h * h)
        // All points on one spot give a zero diagonal; this also avoids dividing by zero below.
        if (diagonal < 1.0) return false
        // A straight 100 px line travels about 100 over a diagonal of about 100, giving 1.0, which
        // is rejected. Four passes across a 100x20 box travel about 400 over about 102, giving
        // about 3.9, which is accepted.
        return travelled / diagonal >= MIN_WANDER
    }

    /** Whether anything at all is on the pad (used to word the not-a-signature prompt). */
    fun hasInk(): Boolean = strokes.any { it.size >= 2 }

    /**
     * Reason to tell the caregiver, or null when the signature is acceptable. Two
     * different situations: nothing drawn at all, or a stray line that accumulated
     * only because an accidental scroll dragged a finger across the pad.
     */
    fun rejectionReason(): String? {
        if (hasSignature()) return null
        return if (hasInk())
            "That looks like a straight line rather than a signature — it may just be " +
            "where you scrolled. Tap Clear signature and sign again."
        else "Nothing has been signed yet. Sign in the white box."
    }

    /**
     * Export the pad as a PNG data URI. Returns null when there is no acceptable
     * signature; the caller decides what to say then.
     */
    fun toDataUrl(): String? {
        if (!hasSignature()) return null
        // Before layout the width or height can be 0, and createBitmap rejects zero sizes.
        val bmp = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        // draw runs onDraw, so the PNG includes the white background and the grey baseline as well
        // as the ink.
        draw(c)
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out)
        bmp.recycle()
        val bytes = out.toByteArray()
        return "data:image/png;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

    private companion object {
        // Enough points for a deliberate stroke, too few for an accidental graze.
        const val MIN_POINTS = 8
        // A signature loops: the pen covers several times its own length. A straight
        // line covers barely more than its own length. 1.6 sits between the two with
        // room on both sides.
        const val MIN_WANDER = 1.6
    }
}
