/*
 * A smooth scroller whose direction comes from the fragment's SpeedyLinearLayoutManager and whose
 * speed is set to 150 ms per inch.
 */
package com.mivario.eda.dish

import android.content.Context
import android.graphics.PointF
import android.util.DisplayMetrics
import androidx.recyclerview.widget.LinearSmoothScroller

internal class SpeedyLinearSmoothScroller(
    /**
     * Лайаут менеджер фрагмента детальной информации о блюде.
     */
    private val layoutManager: DishDetailsFragment.SpeedyLinearLayoutManager, context: Context
) : LinearSmoothScroller(context) {

    override fun computeScrollVectorForPosition(targetPosition: Int): PointF? {
        return layoutManager.computeScrollVectorForPosition(targetPosition)
    }

    override fun calculateSpeedPerPixel(displayMetrics: DisplayMetrics): Float {
        // Returns milliseconds per pixel; at 480 dpi this is 150/480 ≈ 0.31 ms, so 1000 px takes
        // about 312 ms.
        return 150f / displayMetrics.densityDpi
    }
}
