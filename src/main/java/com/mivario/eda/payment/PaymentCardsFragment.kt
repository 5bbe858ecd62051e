/*
 * Shows the payment-card list in a RecyclerView inside a ViewFlipper, whose shown child is picked
 * by callbacks handed to PaymentCardListAdapter. onCreateView inflates the layout, titles the
 * toolbar, binds the views, builds the adapter and then attaches it to the list with a divider and
 * a vertical layout. The retry button only forwards to the adapter's retry.
 */
package com.mivario.eda.payment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.ViewFlipper
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivario.eda.R
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.payment.adapters.PaymentCardListAdapter

/**
 * Фрагмент со списком карт оплаты
 */
class PaymentCardsFragment: BaseFragment() {
    
    /**
     * These are assigned only in onCreateView, so reading any of them before that throws.
     */
    private lateinit var paymentCardsList: RecyclerView
    private lateinit var flipper: ViewFlipper
    private lateinit var errorRequestText: TextView
    private lateinit var retryRequestButton: Button

    /**
     * Nullable because it is created after the retry listener is set. Its four callbacks set the
     * flipper to children 2, 3, 1 and 0, in argument order.
     */
    private var paymentCardListAdapter: PaymentCardListAdapter? = null

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_payment_cards, container, false)
        toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar?.title = "Карты оплаты"
        paymentCardsList = view.findViewById(R.id.payment_cards_list)
        flipper = view.findViewById(R.id.flipper)
        errorRequestText = view.findViewById(R.id.error_text)
        retryRequestButton = view.findViewById(R.id.retry_button)
        retryRequestButton.setOnClickListener {
            // If the adapter is still null, the click does nothing.
            paymentCardListAdapter?.retry()
        }

        // подготавливаем адаптер вывода списка карт
        paymentCardListAdapter = PaymentCardListAdapter(
            false,
            false,
            { flipper.displayedChild = 2},
            { flipper.displayedChild = 3},
            { flipper.displayedChild = 1},
            { flipper.displayedChild = 0}
        )
        paymentCardsList.addItemDecoration(DividerItemDecoration(paymentCardsList.context, DividerItemDecoration.VERTICAL))
        paymentCardsList.layoutManager = LinearLayoutManager(paymentCardsList.context)
        paymentCardsList.adapter = paymentCardListAdapter

        return view
    }
    
    companion object {

        /**
         * Lets Java callers use PaymentCardsFragment.newInstance() without going through
         * Companion.
         */
        @JvmStatic
        fun newInstance(): PaymentCardsFragment {
            return PaymentCardsFragment()
        }
    }
}
