/*
 * When the dish reviews request succeeds, builds a DishReviewsAdapter from the reviews
 * controller's result and installs it on the fragment's reviews list. A failure only unregisters
 * the listener, and onStarted does nothing.
 */
package com.mivario.eda.dish

import com.mivario.eda.base.BaseController
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.dish.adapters.DishReviewsAdapter
import com.mivario.eda.reviews.dishes.controllers.DishReviewsController

class DishReviewsLoadListener(
        private val dishReviewController: DishReviewsController,
        private val fragment: DishDetailsFragment) : DataLoadListener {

    override fun onStarted(controller: BaseController<*, *>) {
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        controller.unregisteredListener(this)
        // Reads the result from the controller passed to the constructor, not from the callback's
        // controller argument.
        val reviewItems = dishReviewController.result

        val reviewsAdapter = DishReviewsAdapter(
                fragment.context, reviewItems, fragment)

        fragment.dishReviewsList.setAdapter(reviewsAdapter)
    }

    override fun onFailed(controller: BaseController<*, *>) {
        controller.unregisteredListener(this)
    }
}
