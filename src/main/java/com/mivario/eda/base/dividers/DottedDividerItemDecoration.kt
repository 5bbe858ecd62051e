package com.mivario.eda.base.dividers

import android.content.Context
import android.graphics.Color
import android.graphics.DashPathEffect

/**
 * Draws a dashed line between the rows of a list, e.g. between the dishes of one order or cart.
 */
class DottedDividerItemDecoration(context: Context?) : SimpleDividerItemDecoration(context) {

    init {
        paint.color = Color.parseColor("#BDBDBD")
        paint.pathEffect = DashPathEffect(floatArrayOf(3 * density, 3 * density), 0f)
    }
}
