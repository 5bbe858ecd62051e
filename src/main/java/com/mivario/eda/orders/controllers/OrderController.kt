/*
 * Sends the order screen's requests through BaseController: a GET for the details and POSTs to
 * cancel, finish, claim and repeat an order, each body keyed by order_id. Because one controller
 * serves all five, a caller must know which request it started before casting getResult.
 */
package com.mivario.eda.orders.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.base.OkResponse
import com.mivario.eda.orders.controllers.responses.OrderDetailsResponse
import com.mivario.eda.orders.controllers.responses.OrderResponse

/**
 * The result depends on the last call: OrderDetails for getOrder, Order for cancelOrder and
 * doneOrder, Boolean for claimOrder and repeatOrder.
 */
class OrderController : BaseController<Any, OrderController>() {

    companion object {
        /**
         * With id 42 this builds "/orders/get/?id=42".
         */
        private const val GET_END_POINT = "/orders/get/?id=%s"
        private const val CANCEL_END_POINT = "/orders/cancel"
        private const val DONE_END_POINT = "/orders/done"
        private const val CLAIM_END_POINT = "/orders/claim"
        private const val REPEAT_END_POINT = "/orders/repeat"
    }

    fun getOrder(orderId: String) {
        getRequest(String.format(GET_END_POINT, orderId), OrderDetailsResponse::class.java)
    }

    /**
     * The reason travels under the key comment, the same key claimOrder uses for its text.
     */
    fun cancelOrder(orderId: String, reason: String) {
        postRequest(
            CANCEL_END_POINT,
            hashMapOf("order_id" to orderId, "comment" to reason),
            OrderResponse::class.java
        )
    }

    /**
     * Sends only the id; the reply is the changed order, as for cancelOrder.
     */
    fun doneOrder(orderId: String) {
        postRequest(
            DONE_END_POINT,
            hashMapOf("order_id" to orderId),
            OrderResponse::class.java
        )
    }

    fun claimOrder(orderId: String, text: String) {
        postRequest(
            CLAIM_END_POINT,
            hashMapOf("order_id" to orderId, "comment" to text),
            OkResponse::class.java
        )
    }

    /**
     * The server puts the order's dishes into the cart.
     */
    fun repeatOrder(orderId: String) {
        postRequest(
            REPEAT_END_POINT,
            hashMapOf("order_id" to orderId),
            OkResponse::class.java
        )
    }
}
