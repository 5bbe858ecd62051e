/*
 * Multi-choice modifier whose selected items' prices are summed to give its extra cost.
 */
package com.mivario.eda.dish.models.modifiers

import com.google.gson.annotations.SerializedName

class ModifierMulti : Modifier(ModifierType.Multi) {

    @SerializedName("max")
    var max: Int = 0
        private set

    @SerializedName("items")
    val items: List<ModifierMultiItem> = ArrayList()

    /**
     * Only flagged items count. For example, selected prices 50 and 30 give 80, and no selection
     * gives 0.
     */
    fun getSelectedModifiersSum(): Int {
        return items.filter {
            it.isSelected
        }.sumBy {
            it.price
        }
    }
}
