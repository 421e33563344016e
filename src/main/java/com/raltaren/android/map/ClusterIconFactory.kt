/*
 * Draws one cluster marker bitmap per call, a square 65 dp on each side. It has optional outline
 * rings, a coloured disc with a white core, the count centred in bold black, and the name in white
 * curved over the top. No state is kept between calls, and each call makes new paints, paths and a
 * new bitmap.
 */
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

    fun createIcon(count: Int, name: String, drawRings: Boolean, backgroundColor: IconColor): Bitmap {
        val iconWidth = TILE_DIP_SIZE.dpToPx()
        val iconHeight = TILE_DIP_SIZE.dpToPx()
        val bitmap = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888)

        val canvas = Canvas(bitmap)

        val paint = Paint().apply {
            flags = Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
            color = backgroundColor.color
        }

        paint.style = Paint.Style.STROKE
        val iconSize = iconWidth.toFloat()
        // All insets scale with the bitmap width, 9% per side; a 130 px icon has an 11.7 px inset.
        val edgeInset = iconSize * .09f


        // The outer ring's radius is reduced by its stroke width so the stroke stays inside the
        // bitmap; the thicker inner ring sits between it and the disc.
        if (drawRings) {
            paint.strokeWidth = 1.5f
            var ringPath = Path().apply {
                addCircle(iconWidth / 2f, iconHeight / 2f, iconWidth / 2f - paint.strokeWidth ,Path.Direction.CCW)
            }
            canvas.drawPath(ringPath, paint)

            paint.strokeWidth = 3f

            ringPath = Path().apply {
                addCircle(iconWidth/ 2f, iconHeight/ 2f, iconWidth/ 2f - 2 - edgeInset / 2, Path.Direction.CCW)
            }
            canvas.drawPath(ringPath, paint)

        }

        val discPath = Path().apply {
            addCircle(iconWidth / 2f, iconHeight / 2f, iconWidth / 2f - edgeInset, Path.Direction.CCW)
        }

        val discRadius = iconWidth/ 2f - edgeInset

        paint.style = Paint.Style.FILL

        canvas.drawPath(discPath, paint)

        // The white core leaves a coloured ring of this width.
        val ringWidth = discRadius * .45f
        paint.color = Color.WHITE
        val corePath = Path().apply {
            addCircle(iconWidth/ 2f, iconHeight/ 2f, discRadius - ringWidth, Path.Direction.CCW)
        }

        canvas.drawPath(corePath, paint)


        // Any count of 1000 or more shows as 999+, so the label never grows past four characters.
        val label = if (count >= 1000) "999+" else formatNumber(count)

        val textSize = iconSize * .18f
        val countPaint = Paint().apply {
            color = Color.BLACK
            typeface = Typeface.create("Roboto", Typeface.BOLD)
            this.textSize = textSize
            textAlign = Paint.Align.LEFT
            flags = Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
        }

        val countBounds = Rect()
        countPaint.getTextBounds(label, 0, label.length, countBounds)
        // Subtracting the bounds' left and bottom offsets centres the label's measured glyph box
        // on the bitmap centre, not its origin or baseline.
        canvas.drawText(
            label,
            iconWidth * .5f - countBounds.width() * .5f - countBounds.left,
            iconHeight * .5f + countBounds.height() * .5f - countBounds.bottom,
            countPaint
        )

        val namePaint = Paint().apply {
            color = Color.WHITE
            typeface = Typeface.create("Roboto", Typeface.NORMAL)
            this.textSize = (iconSize * .15f)
            textAlign = Paint.Align.LEFT
            flags = Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG
        }

        val nameBox = Rect()
        namePaint.getTextBounds(name, 0, name.length, nameBox)
        val width = nameBox.width()

        // The name is drawn along an arc centred on the top of the ring, capped at 90% of a full circle.
        val nameLinePath = Path()
        // The arc is inset from the edge by 90% of the ring width plus half the name's height.
        val arcInset = ((ringWidth * .9f) + (nameBox.height() / 2))
        val arcEnd = iconSize - arcInset
        val arcBounds = RectF(arcInset, arcInset, arcEnd, arcEnd)
        // The sweep in radians is the text width over a third of arcEnd, capped at about 5.65. A
        // 60 px name with arcEnd 120 gives 1.5 radians, about 86°.
        val permittedSweep = min(width / (arcEnd.toDouble() / 3.0), 0.9f * 2 * PI)

        val permittedSweepDegrees = (permittedSweep * (180 / PI)).toFloat()
        // Android measures angles clockwise from 3 o'clock, so 270° is the top; starting half the
        // sweep earlier centres the name there.
        nameLinePath.addArc(arcBounds, 270f - permittedSweepDegrees / 2, permittedSweepDegrees)
        canvas.drawTextOnPath(name, nameLinePath, 0f, 0f, namePaint)

        return bitmap
    }
}
