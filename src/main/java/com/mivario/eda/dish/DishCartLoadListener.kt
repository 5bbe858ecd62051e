/*
 * Tracks the request that puts a dish into the cart. onStarted disables the add-to-cart button and
 * shows the loader (flipper child 1). onSucceeded and onFailed unregister the listener and restore
 * the button and the content view (child 0). Every UI change is skipped once the fragment is no
 * longer added.
 */
package com.mivario.eda.dish

import android.widget.Toast
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.cart.models.CartEditData

/**
 * Обработчик загрузки информации о том,
 * что блюдо было добавлено в корзину.
 */
class DishCartLoadListener(private val fragment: DishDetailsFragment) : DataLoadListener {

    override fun onStarted(controller: BaseController<*, *>) {
        if (fragment.isAdded) {
            fragment.dishToCartButton.isEnabled = false
            fragment.loaderFlipper.displayedChild = 1
        }
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        // Unregistering first makes the listener one-shot, so later results from the same
        // controller are not handled here.
        controller.unregisteredListener(this)
        if (fragment.isAdded) {
            // The result must be CartEditData; for example, quantity 3 becomes the dish count and
            // shows as "3 шт.".
            fragment.dishDetails.count = (controller.result as CartEditData).quantity
            fragment.dishCount.text = "${fragment.dishDetails.count} шт."
            fragment.dishToCartButton.isEnabled = true
            fragment.refreshCartState()
            fragment.loaderFlipper.displayedChild = 0
        }
    }

    override fun onFailed(controller: BaseController<*, *>) {
        controller.unregisteredListener(this)
        if (fragment.isAdded) {
            fragment.dishToCartButton.isEnabled = true
            fragment.loaderFlipper.displayedChild = 0
            Toast.makeText(fragment.context,
                    controller.errorMessage, Toast.LENGTH_SHORT).show()
        }
    }
}
