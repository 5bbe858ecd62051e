/*
 * Single-choice modifier group that holds items whose isSelected flag marks the chosen option.
 */
package com.mivario.eda.dish.models.modifiers

import com.google.gson.annotations.SerializedName

class ModifierGroup : Modifier(ModifierType.Group) {

    @SerializedName("items")
    val items: List<ModifierGroupItem> = ArrayList()

    /**
     * This clears every item so that exactly one can be marked afterwards.
     */
    fun resetSelected() { items.forEach { it.isSelected = false } }

    /**
     * The first selected item wins. At least one item must be selected, because with none,
     * indexing [0] throws.
     */
    fun getSelectedModifier(): ModifierGroupItem { return items.filter { it.isSelected }[0] }
}
