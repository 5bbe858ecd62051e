/*
 * Common base for main page sections that Gson fills from JSON: expand options, type, title,
 * display mode and typed items. The setters are private, so outside code can read these values but
 * not change them. The display mode is the one exception.
 */
package com.mivario.eda.main.models

import com.google.gson.annotations.SerializedName

abstract class Section<ItemsType> {

    companion object {
        const val NONAME_SECTION = "Неизвестная секция"
    }

    @SerializedName("expandable")
    var expandable = false
        private set
    @SerializedName("expandable_params")
    var expandableParams: String? = null
        private set
    @SerializedName("expandable_text")
    var expandableText: String? = null
        private set

    @SerializedName("type")
    var type: SectionType? = null
        private set

    @SerializedName("title")
    val title: String = ""

    @SerializedName("item_view_type")
    private var rawSectionViewType: SectionViewType? = SectionViewType.ListGrid

    /**
     * A null item_view_type from JSON reads back as ListGrid, so callers never see null.
     */
    var sectionViewType: SectionViewType
        get() = rawSectionViewType ?: SectionViewType.ListGrid
        set(value) { rawSectionViewType = value }

    @SerializedName("items")
    val items: ArrayList<ItemsType> = ArrayList()
}
