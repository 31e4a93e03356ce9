/*
 * Draws a new 256-pixel square bitmap on every call, with a solid background and a bold white "F"
 * for a channel logo.
 */
package com.welrador.forknewbeta.tv

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect

object TvPreviewLogo {
    fun channelLogoBitmap(): Bitmap {
        val size = 256
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.parseColor("#1A237E"))
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.WHITE
            textSize = 120f
            textAlign = Paint.Align.CENTER
            isFakeBoldText = true
        }
        val bounds = Rect()
        paint.getTextBounds("F", 0, 1, bounds)
        // Subtracting the glyph bounds' vertical centre moves the baseline so the letter's visual
        // middle lands at the bitmap's centre.
        canvas.drawText("F", size / 2f, size / 2f - bounds.exactCenterY(), paint)
        return bmp
    }
}
