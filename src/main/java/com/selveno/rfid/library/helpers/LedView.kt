/*
 * Draws a round status light as a small always-on-top overlay window. create builds the view,
 * gives it its paint, enables drawing and adds it to the window manager. Setting ledColor triggers
 * a redraw that fills the circle with that color and outlines it in light gray.
 */
package com.selveno.rfid.library.helpers

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PixelFormat
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager

class LedView(context: Context) : ViewGroup(context) {
    /**
     * Starts transparent, so the overlay shows only the gray ring until a color is set.
     */
    var ledColor = Color.TRANSPARENT
        set(ledColor) {
            field = ledColor
            invalidate()
        }
    /**
     * Set only in create; drawing a LedView built any other way throws because this is
     * uninitialized.
     */
    lateinit var paint: Paint
    public override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val cx = (width / 2).toFloat()
        val cy = (height / 2).toFloat()
        // Radius comes from the width alone, so the circle is round only in a square view, which
        // create provides.
        val radius = (width / 2).toFloat()
        paint.color = ledColor
        paint.style = Paint.Style.FILL
        canvas.drawCircle(cx, cy, radius, paint)
        paint.color = Color.LTGRAY
        paint.style = Paint.Style.STROKE
        paint.strokeJoin = Paint.Join.ROUND
        paint.strokeMiter = 1.0f
        // One density-independent pixel truncated to whole pixels: density 2.0 gives 2 px, 1.5
        // gives 1 px.
        paint.strokeWidth = (1 * Resources.getSystem().displayMetrics.density).toInt().toFloat()
        // The ring sits just inside the fill; at 48 px wide the fill radius is 24 and the ring
        // radius 22.8.
        canvas.drawCircle(cx, cy, radius * 0.95f, paint)
    }

    /**
     * The view has no children, so there is nothing to lay out.
     */
    public override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
    }

    companion object {
        /**
         * Builds the LED and shows it as a small overlay at the top end of the screen. The caller
         * removes it from the window manager.
         */
        fun create(context: Context): LedView {
            val ledView = LedView(context)
            ledView.paint = Paint(Paint.ANTI_ALIAS_FLAG)
            // A ViewGroup skips onDraw unless told otherwise.
            ledView.setWillNotDraw(false)
            // 24 dp in pixels, for example 48 px at density 2.0, used for both width and height.
            val size = (24 * context.resources.displayMetrics.density).toInt()
            val params = WindowManager.LayoutParams(
                size,
                size,
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT
            )
            // TYPE_APPLICATION_OVERLAY requires the draw-over-other-apps permission, otherwise
            // addView throws.
            params.gravity = Gravity.TOP or Gravity.END
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).addView(ledView, params)
            return ledView
        }
    }
}
