/*
 * Callback that receives the query text of a clicked suggestion.
 */
package com.mivario.eda.base.listeners

interface OnItemSuggestionClickListener {
    fun onClick(query: String)
}
