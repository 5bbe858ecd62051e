package com.mivario.eda.main.models

import com.google.gson.annotations.SerializedName

/**
 * Типы отображения элементов в секции.
 */
enum class SectionViewType {
    /**
     * Отображать элементы секции в ряд.
     */
    @SerializedName("list_horizontal") ListHorizontal,
    /**
     * Отображать элементы секции вертикально друг за другом.
     */
    @SerializedName("list_vertical") ListVertical,
    /**
     * Отображать элементы секции в виде сетки.
     */
    @SerializedName("grid") ListGrid,
    /**
     * New view types need a matching JSON name here, otherwise Gson yields null and ListGrid is
     * used.
     */
    @SerializedName("list_stream") ListStream
}
