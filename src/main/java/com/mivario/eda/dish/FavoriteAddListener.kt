/*
 * Drives the add-to-favourites button. onStarted disables it, and either outcome unregisters the
 * listener and re-enables the button while the fragment is still added. A true result marks the
 * dish as favourited and shows the filled icon; false leaves the state unchanged. A failure shows
 * the controller's error message as a toast.
 */
package com.mivario.eda.dish

import android.widget.Toast
import com.mivario.eda.R
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.DataLoadListener

/**
 * Обработчик добавления блюда в избранное.
 */
class FavoriteAddListener(private val fragment: DishDetailsFragment) : DataLoadListener {

    override fun onStarted(controller: BaseController<*, *>) {
        // Disabling the button blocks repeated taps while the request is in flight.
        fragment.addToFavorites.isEnabled = false
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        controller.unregisteredListener(this)
        if (fragment.isAdded) {
            fragment.addToFavorites.isEnabled = true

            // The result must be a Boolean, otherwise the cast throws.
            if (controller.result as Boolean) {
                fragment.dishDetails.isFavorited = true
                fragment.addToFavorites.setImageResource(R.drawable.ic_add_favorites_filled)
            }
        }
    }

    override fun onFailed(controller: BaseController<*, *>) {
        controller.unregisteredListener(this)
        if (fragment.isAdded) {
            fragment.addToFavorites.isEnabled = true
            Toast.makeText(fragment.requireContext(), controller.errorMessage, Toast.LENGTH_SHORT).show()
        }
    }
}
