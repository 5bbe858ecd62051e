/*
 * Sends the two payment-card requests through the inherited BaseController helpers: a GET of the
 * card list parsed as PaymentCardsResponse, and a POST that removes one card and expects an
 * OkResponse.
 */
package com.mivario.eda.payment.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.base.OkResponse
import com.mivario.eda.payment.controllers.responses.PaymentCardsResponse

class PaymentCardsController : BaseController<Any, PaymentCardsController>() {

    fun getPaymentCards() {
        getRequest(GET_CARDS_ENDPOINT, PaymentCardsResponse::class.java)
    }

    fun removePaymentCard(cardId: String) {
        // The card id is sent as the single pair under key "id".
        val pairs = hashMapOf("id" to cardId)
        postRequest(REMOVE_CARD_ENDPOINT, pairs, OkResponse::class.java)
    }

    companion object {
        private const val GET_CARDS_ENDPOINT = "/payment_cards/list"
        private const val REMOVE_CARD_ENDPOINT = "/payment_cards/remove"
    }
}
