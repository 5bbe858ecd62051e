package com.mivario.eda.dish

import com.mivario.eda.dish.models.modifiers.ModifierCounter
import com.mivario.eda.views.CounterModifierView

/**
 * Обработчик изменения значения счётного модификатора блюда.
 *
 * @param modifier модификатор.
 */
class ModifierCountListener(private val modifier: ModifierCounter,
                            /**
                             * Ссылка на родительский фрагмент.
                             */
                            private val fragment: DishDetailsFragment) : CounterModifierView.OnCounterChangedListener {

    /**
     * Stores the new count on the modifier first, so the dish sum is recalculated with the updated
     * value.
     */
    override fun onCountChanged(count: Int) {
        modifier.count = count
        fragment.calculateDishSumWithModifiers()
    }
}
