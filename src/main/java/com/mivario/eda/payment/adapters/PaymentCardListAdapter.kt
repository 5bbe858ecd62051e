/*
 * Shows the user's saved payment cards in a RecyclerView, loaded through a PaymentCardsController
 * as soon as the adapter is built and again on retry(). Each load fills the shared list, which
 * backs item count, binding, selection and removal. When cards exist and addOtherCardItem is set,
 * an entry with paymentSystem OTHER_CARD is added at the end. Rows show the card's icon and
 * number, become the selection on tap by flipping primary flags, and can be removed after a
 * confirm dialog. The owner learns the load state through onStarted, onSuccess, onEmpty and
 * onError, and onEmpty also fires when removal leaves no cards.
 */
package com.mivario.eda.payment.adapters

import android.app.AlertDialog
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.RecyclerView

import com.mivario.eda.R
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.payment.controllers.PaymentCardsController
import com.mivario.eda.payment.models.PaymentCard
import com.mivario.eda.payment.models.PaymentSystem

class PaymentCardListAdapter(
    val addOtherCardItem: Boolean = true,
    val selectDefaultCard: Boolean = true,
    val onError: () -> Unit = {},
    val onEmpty: () -> Unit = {},
    val onSuccess: () -> Unit = {},
    val onStarted: () -> Unit = {},
) : RecyclerView.Adapter<PaymentCardListAdapter.CardViewHolder>() {

    // Holds the real cards in controller order, with the OTHER_CARD entry last when one was added;
    // every adapter position indexes straight into it.
    val list = mutableListOf<PaymentCard>()

    init {
        // The load starts during construction, so the callback lambdas must be passed to the
        // constructor rather than set afterwards.
        loadPaymentCards()
    }

    fun retry() {
        loadPaymentCards()
    }

    private fun loadPaymentCards() {
        // A new controller and listener are made per load; the listener unregisters itself on
        // success or failure, but not in onStarted.
        PaymentCardsController().registerListener(object : DataLoadListener {
            override fun onStarted(controller: BaseController<*, *>) {
                onStarted()
            }

            override fun onSucceeded(controller: BaseController<*, *>) {
                controller.unregisteredListener(this)
                val data = controller.result as ArrayList<PaymentCard>
                list.clear()
                list.addAll(data)

                // With two cards from the controller the list becomes three rows, the extra one
                // last; with none, nothing is added, so the empty case still reaches onEmpty.
                if (addOtherCardItem && list.isNotEmpty()) {
                    list.add(
                        PaymentCard(
                            id = "-1",
                            cardNumber = "Другая карта или СБП",
                            paymentSystem = PaymentSystem.OTHER_CARD,
                            primary = false
                        )
                    )
                }

                // The list is only filled here and each load replaces it, so retry() after a
                // success shows the cards once.
                notifyDataSetChanged()
                if (list.isEmpty()) onEmpty() else onSuccess()
            }

            override fun onFailed(controller: BaseController<*, *>) {
                controller.unregisteredListener(this)
                // On failure the list and rows are left as they were.
                onError()
            }
        }).getPaymentCards()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CardViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_payment_card, parent, false)
        return CardViewHolder(view)
    }

    override fun onBindViewHolder(holder: CardViewHolder, position: Int) {
        holder.bind(list[position])
    }

    override fun getItemCount() = list.size

    // Skips the OTHER_CARD entry, so after the user taps that row (which clears every other
    // primary flag) this returns null.
    fun getSelectedCard(): PaymentCard? {
        return list.firstOrNull {
            it.primary && it.paymentSystem != PaymentSystem.OTHER_CARD
        }
    }

    inner class CardViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardType: ImageView = itemView.findViewById(R.id.card_type)
        val cardNumber: TextView = itemView.findViewById(R.id.card_number)
        val cardRemove: ImageView = itemView.findViewById(R.id.card_remove)

        fun bind(card: PaymentCard) {
            when (card.paymentSystem) {
                PaymentSystem.VISA -> cardType.setImageResource(R.drawable.ic_card_visa)
                PaymentSystem.MASTERCARD -> cardType.setImageResource(R.drawable.ic_card_mastercard)
                PaymentSystem.MIR -> cardType.setImageResource(R.drawable.ic_card_mir)
                PaymentSystem.OTHER_CARD, PaymentSystem.UNKNOWN -> cardType.setImageResource(R.drawable.ic_card)
            }

            // Rows are recycled, so the background is reset to none for unselected cards; with
            // selectDefaultCard false the primary flag still changes but no row is highlighted.
            if (card.primary && selectDefaultCard) {
                itemView.setBackgroundResource(R.drawable.select_address_selected)
            } else {
                itemView.setBackgroundResource(0)
            }
            cardNumber.text = card.cardNumber
            // INVISIBLE rather than GONE keeps the row layout the same width for the OTHER_CARD
            // entry.
            cardRemove.visibility = if (card.paymentSystem == PaymentSystem.OTHER_CARD) {
                View.INVISIBLE
            } else {
                View.VISIBLE
            }
            cardRemove.setOnClickListener {
                AlertDialog.Builder(itemView.context)
                    .setTitle("Внимание")
                    .setMessage("Вы действительно хотите удалить карту?")
                    .setPositiveButton("Да") { _, _ ->
                        PaymentCardsController().registerListener(object : DataLoadListener {
                            override fun onSucceeded(controller: BaseController<*, *>) {
                                controller.unregisteredListener(this)
                                // The index is taken before removal so the notified position
                                // matches the row that disappears.
                                val position = list.indexOf(card)
                                list.remove(card)
                                notifyItemRemoved(position)
                                // If only the OTHER_CARD entry remains, e.g. after deleting the
                                // last of one real card, it is cleared too and row 0 is removed,
                                // so onEmpty fires below.
                                if (list.singleOrNull()?.paymentSystem == PaymentSystem.OTHER_CARD) {
                                    list.clear()
                                    notifyItemRemoved(0)
                                }
                                if (list.isEmpty()) onEmpty()
                            }

                            override fun onFailed(controller: BaseController<*, *>) {
                                controller.unregisteredListener(this)
                                Toast.makeText(
                                    itemView.context,
                                    "Ошибка при удалении карты",
                                    Toast.LENGTH_SHORT
                                )
                                    .show()
                            }

                            override fun onStarted(controller: BaseController<*, *>) {
                            }
                        })
                            .removePaymentCard(card.id)
                    }
                    .setNegativeButton("Нет", null)
                    .create()
                    .show()
            }

            // Every row's flag is cleared and redrawn first, then only the tapped card is marked
            // primary, so exactly one entry stays selected.
            itemView.setOnClickListener {
                list.forEach {
                    it.primary = false
                    notifyItemChanged(list.indexOf(it))
                }
                card.primary = true
                notifyItemChanged(list.indexOf(card))
            }
        }
    }
}
