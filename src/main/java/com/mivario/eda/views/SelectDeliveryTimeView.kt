/*
 * A compound LinearLayout that inflates the delivery-time selector layout and shows the label of
 * the assigned DeliveryTime. Taps on the inner layout are forwarded as clicks of this view, so
 * callers set one click listener on it. `deliveryTimeText` must be bound by the constructors
 * before `deliveryTime` is assigned.
 */
package com.mivario.eda.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.mivario.eda.R
import com.mivario.eda.checkout.models.DeliveryTime

class SelectDeliveryTimeView: LinearLayout {
    private lateinit var layoutInflater : LayoutInflater

    private lateinit var deliveryTimeLayout : View
    private lateinit var deliveryTimeText : TextView

    var deliveryTime : DeliveryTime? = null
        set(value) {
            field = value
            // A null value sets null text, which leaves the label empty.
            deliveryTimeText.text = value?.label
        }

    constructor(context: Context) : super(context) {
        setUpView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setUpView()
    }

    private fun setUpView() {
        layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = layoutInflater.inflate(R.layout.view_delivery_time_selector, this, true)
        initView(view)
        isClickable = true
    }

    private fun initView(rootView : View) {
        deliveryTimeLayout = rootView.findViewById(R.id.delivery_time_layout)
        deliveryTimeText = rootView.findViewById(R.id.delivery_time_text)

        // `callOnClick` hands the inner layout's tap to the listener registered on this view.
        deliveryTimeLayout.setOnClickListener { callOnClick() }
    }
}
