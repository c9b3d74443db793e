/*
 * Custom View that draws one Sil kind in a single colour, scaled to fit its current size and
 * centred.
 */
package com.galnebex.app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.util.AttributeSet
import android.view.View

/** A reusable silhouette view showing one reference figure/object. */
class SilhouetteView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : View(context, attrs, defStyle) {

    /**
     * Each setter calls invalidate(), so onDraw runs again with the new value.
     */
    var kind: Sil = Sil.FRONTAL_RELAXED
        set(value) { field = value; invalidate() }
    var silColor: Int = Color.parseColor("#3FD0C9")
        set(value) { field = value; invalidate() }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        drawSilInto(canvas, kind, silColor, width.toFloat(), height.toFloat())
    }
}
