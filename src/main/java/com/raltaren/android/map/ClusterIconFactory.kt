package com.raltaren.android.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import app.common.dpToPx
import app.common.formatNumber
import kotlin.math.PI
import kotlin.math.min

class ClusterIconFactory {

    companion object IconFactoryCompanion {

        private const val TILE_DIP_SIZE = 65
    }
    enum class IconColor {
        Blue,Black;

        val color
            get() = when(this) {
                Blue -> Color.parseColor("#336799")
                Black -> Color.BLACK
            }

    }

    fun createIcon(count: Int, name: String, asCluster: Boolean, backgroundColor: IconColor): Bitmap {
        // A square icon, 65 dp on each side.
        val dp = TILE_DIP_SIZE.dpToPx()
        val dpHeight = TILE_DIP_SIZE.dpToPx()
        val bitmap = Bitmap.createBitmap(dp, dpHeight, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)

        val paint = Paint().apply {
            flags = Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
            color = backgroundColor.color
        }

        paint.style = Paint.Style.STROKE
        val d = dp.toFloat()
        // An inset of 9% of the width, for example 5.85 px on a 65 px icon.
        val ex = d * .09f


        if (asCluster) {
            paint.strokeWidth = 1.5f
            var expected = Path().apply {
                // The radius is reduced by the stroke width, so the outline stays inside the
                // bitmap edge.
                addCircle(dp / 2f, dpHeight / 2f, dp / 2f - paint.strokeWidth ,Path.Direction.CCW)
            }
            canvas.drawPath(expected, paint)

            paint.strokeWidth = 3f

            expected = Path().apply {
                addCircle(dp/ 2f, dpHeight/ 2f, dp/ 2f - 2 - ex / 2, Path.Direction.CCW)
            }
            canvas.drawPath(expected, paint)

        }

        val p = Path().apply {
            addCircle(dp / 2f, dpHeight / 2f, dp / 2f - ex, Path.Direction.CCW)
        }

        val r2 = dp/ 2f - ex

        paint.style = Paint.Style.FILL

        canvas.drawPath(p, paint)

        // The white core leaves a coloured ring of this width.
        val ringWidth = r2 * .45f
        paint.color = Color.WHITE
        val p2 = Path().apply {
            addCircle(dp/ 2f, dpHeight/ 2f, r2 - ringWidth, Path.Direction.CCW)
        }

        canvas.drawPath(p2, paint)


        // Counts of 1000 or more show as "999+".
        val label = if (count >= 1000) "999+" else formatNumber(count)

        val textSize = d * .18f
        val bold = Paint().apply {
            color = Color.BLACK
            typeface = Typeface.create("Roboto", Typeface.BOLD)
            this.textSize = textSize
            textAlign = Paint.Align.LEFT
            flags = Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
        }

        val bbox = Rect()
        bold.getTextBounds(label, 0, label.length, bbox)
        // Subtracting the text bounds' left and bottom centres the visible glyphs rather than the
        // text origin.
        canvas.drawText(
            label,
            dp * .5f - bbox.width() * .5f - bbox.left,
            dpHeight * .5f + bbox.height() * .5f - bbox.bottom,
            bold
        )

        // The name is white because it is drawn over the coloured ring.
        val r = Paint().apply {
            color = Color.WHITE
            typeface = Typeface.create("Roboto", Typeface.NORMAL)
            this.textSize = (d * .15f)
            textAlign = Paint.Align.LEFT
            flags = Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
        }

        val nameBox = Rect()
        r.getTextBounds(name, 0, name.length, nameBox)
        val width = nameBox.width()

        // The name is drawn along an arc centred on the top of the ring, capped at 90% of a full circle.
        val nameLinePath = Path()
        val ring = ((ringWidth * .9f) + (nameBox.height() / 2))
        val inset = d - ring
        val newestBounds = RectF(ring, ring, inset, inset)
        // The sweep is in radians. The cap of 0.9 * 2π is about 5.65 rad, or roughly 324°.
        val permittedSweep = min(width / (inset.toDouble() / 3.0), 0.9f * 2 * PI)

        // addArc takes degrees.
        val permittedSweepD = (permittedSweep * (180 / PI)).toFloat()
        // Android measures arc angles clockwise from 3 o'clock, so 270° is 12 o'clock.
        nameLinePath.addArc(newestBounds, 270f - permittedSweepD / 2, permittedSweepD)
        canvas.drawTextOnPath(name, nameLinePath, 0f, 0f, r)

        return bitmap
    }
}
