/*
 * Sends cart changes to the server as form fields: adding a dish with its chosen modifiers,
 * removing a dish, clearing a place's cart and validating it. Each method builds a string map and
 * hands it to postRequest along with the response class to parse, either CartEditResponse or
 * OkResponse. In add, modifier types decide which keys are written, and each key is indexed by the
 * modifier's position in the caller's list.
 */
package com.mivario.eda.cart.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.base.OkResponse
import com.mivario.eda.cart.controllers.responses.CartEditResponse
import com.mivario.eda.dish.models.modifiers.Modifier
import com.mivario.eda.dish.models.modifiers.ModifierCounter
import com.mivario.eda.dish.models.modifiers.ModifierGroup
import com.mivario.eda.dish.models.modifiers.ModifierMulti
import com.mivario.eda.dish.models.modifiers.ModifierUnit

class CartEditController : BaseController<Any, CartEditController>() {

    companion object {
        private const val ADD_TO_CART_END_POINT = "/cart/add/"
        private const val REMOVE_FROM_CART_END_POINT = "/cart/remove/"
        private const val CLEAR_CART_END_POINT = "/cart/clear/"
        private const val VALIDATE_CART_END_POINT = "/cart/validate/"
    }

    /**
     * Modifiers that send nothing leave gaps in the indices. For [unit, counter with count 0,
     * group with a selection], the keys are modifiers[0][id], then modifiers[2][parent_id] and
     * modifiers[2][id].
     */
    fun add(dishId: String, modifiers: List<Modifier> = emptyList()) {
        val data = HashMap<String, String>()
        data["dish_id"] = dishId
        for (modifier in modifiers) {
            if (modifier is ModifierGroup) {
                if (modifier.items.isNullOrEmpty()) continue
                for (innerModifier in modifier.items) {
                    // The first selected item triggers one write. The id sent comes from
                    // getSelectedModifier, not from this item, and break stops the same keys being
                    // written again.
                    if (innerModifier.isSelected) {
                        data["modifiers[${modifiers.indexOf(modifier)}][parent_id]"] = modifier.id
                        data["modifiers[${modifiers.indexOf(modifier)}][id]"] =
                            modifier.getSelectedModifier().id
                        break
                    }
                }
                continue
            }
            if (modifier is ModifierUnit) {
                data["modifiers[${modifiers.indexOf(modifier)}][id]"] = modifier.id
                continue
            }
            if (modifier is ModifierCounter) {
                // A counter at zero sends nothing. Otherwise its id and its count as a string go
                // out as quantity.
                if (modifier.count > 0) {
                    data["modifiers[${modifiers.indexOf(modifier)}][id]"] =
                        modifier.id
                    data["modifiers[${modifiers.indexOf(modifier)}][quantity]"] =
                        modifier.count.toString()
                    continue
                }
                continue
            }
            if (modifier is ModifierMulti) {
                if (modifier.items.isNullOrEmpty()) continue
                for (innerModifier in modifier.items) {
                    if (innerModifier.isSelected) {
                        data["modifiers[${modifiers.indexOf(modifier)}][parent_id]"] = modifier.id

                        // Every selected item gets its own numbered id. With A selected, B not and
                        // C selected, the fields are [id][0]=A's id and [id][1]=C's id.
                        val selectedModifiers = modifier.items.filter {
                            it.isSelected
                        }
                        for ((index, selected) in selectedModifiers.withIndex()) {
                            data["modifiers[${modifiers.indexOf(modifier)}][id][$index]"] =
                                selected.id
                        }
                        break
                    }
                }
            }
        }
        postRequest(
            ADD_TO_CART_END_POINT,
            data,
            CartEditResponse::class.java
        )
    }

    fun remove(dishId: String) {
        val data = HashMap<String, String>()
        data["dish_id"] = dishId
        postRequest(
            REMOVE_FROM_CART_END_POINT,
            data,
            CartEditResponse::class.java
        )
    }

    /**
     * When no place is given, place_id is sent as "-1".
     */
    fun cancel(placeId: String = "-1") {
        val data = HashMap<String, String>()
        data["place_id"] = placeId
        postRequest(
            CLEAR_CART_END_POINT,
            data,
            OkResponse::class.java
        )
    }

    fun validate(placeId: String) {
        val data = HashMap<String, String>()
        data["place_id"] = placeId
        postRequest(
            VALIDATE_CART_END_POINT,
            data,
            OkResponse::class.java
        )
    }
}
