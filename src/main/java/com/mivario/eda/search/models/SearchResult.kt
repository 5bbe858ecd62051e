package com.mivario.eda.search.models

import com.google.gson.annotations.SerializedName

/**
 * Абстрактный класс, описывающий результат поиска и его тип
 */
abstract class SearchResult<SearchType> {
    @SerializedName("results_found")
    var foundItems: Int = 0

    /**
     * Filled by Gson through reflection; the private setter stops other code from changing it.
     */
    @SerializedName("expandable")
    var isExpandable: Boolean = false
        private set

    @SerializedName("title")
    val title: String = ""

    @SerializedName("expandable_text")
    val expandableText: String = ""

    @SerializedName("results")
    var items: ArrayList<SearchType> = ArrayList()

    /**
     * Список результатов, приведённый к типу результата поиска
     */
    @Suppress("UNCHECKED_CAST")
    fun getItemsAsType(): SearchType {
        // This cast is unchecked and returns the list itself, so SearchType must be a list type or
        // callers get a ClassCastException later.
        return items as SearchType
    }
}
