package com.mivario.eda.base.dividers

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Draws a thin solid line between the rows of a vertical list (none after the last row).
 * insetLeft (in dp) starts the line further right than the list's own padding.
 */
open class SimpleDividerItemDecoration(context: Context?, insetLeft: Int = 0) : RecyclerView.ItemDecoration() {

    protected val density = context?.resources?.displayMetrics?.density ?: 1f
    private val inset = insetLeft * density
    private val path = Path()
    protected val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        color = Color.parseColor("#1F000000")
        strokeWidth = density
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        val isLast = position == RecyclerView.NO_POSITION || position == state.itemCount - 1
        outRect.set(0, 0, 0, if (isLast) 0 else Math.ceil(paint.strokeWidth.toDouble()).toInt())
    }

    override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        val left = parent.paddingLeft + inset
        val right = (parent.width - parent.paddingRight).toFloat()
        for (i in 0 until parent.childCount) {
            val child = parent.getChildAt(i)
            val position = parent.getChildAdapterPosition(child)
            if (position == RecyclerView.NO_POSITION || position == state.itemCount - 1) continue
            val params = child.layoutParams as RecyclerView.LayoutParams
            val y = child.bottom + params.bottomMargin + child.translationY + paint.strokeWidth / 2
            // A path rather than drawLine, so a dash effect is drawn on hardware canvases too.
            path.reset()
            path.moveTo(left, y)
            path.lineTo(right, y)
            c.drawPath(path, paint)
        }
    }
}
