// Stands in for PhotoView (com.github.chrisbanes:PhotoView 2.x), which no registry serves: the
// gallery page shows its picture in this view. Only what the app uses: the view itself, built
// from a layout, as an image view that fits the whole picture into its bounds.
package com.github.chrisbanes.photoview

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class PhotoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : AppCompatImageView(context, attrs, defStyle) {

    init {
        scaleType = ScaleType.FIT_CENTER
    }
}
