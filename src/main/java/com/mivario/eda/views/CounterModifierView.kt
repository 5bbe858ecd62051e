/*
 * Compound row view showing a name, a price and a counter kept between 0 and maxCount, inflated
 * from view_counter_modifier by both constructors. The plus and minus buttons change count through
 * its setter. The setter rejects out-of-range values, updates the label, enables or disables the
 * buttons and notifies the single registered listener. maxCount starts at 0, so it must be set
 * before any increment can take effect.
 */
package com.mivario.eda.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.mivario.eda.R

/**
 * Вью с изменяемым счетчиком и возможностью выбора, а также названием и ценой
 */
class CounterModifierView : LinearLayout {
    private lateinit var layoutInflater: LayoutInflater

    private lateinit var nameView: TextView
    private lateinit var priceView: TextView
    private lateinit var countView: TextView
    private lateinit var incrementButton: ImageButton
    private lateinit var decrementButton: ImageButton

    var maxCount: Int = 0
    var count = 0
        set(newCount) {
            // Out-of-range values are dropped with no callback; with maxCount 3 and count 3, an
            // increment asks for 4 and nothing changes. A later change to maxCount does not
            // recheck count or the button states.
            if (newCount in 0..maxCount) {
                field = newCount
                countView.text = newCount.toString()

                // Дизейблим счетчики, если достигнут минимум или максимум
                incrementButton.isEnabled = newCount < maxCount
                decrementButton.isEnabled = newCount > 0

                // The listener is also called when the new value equals the old one, as long as it
                // is in range.
                onCounterChangedListener?.onCountChanged(count)
            }
        }

    var name = ""
        set(name) {
            field = name
            nameView.text = name
        }
    var price = 0
        set(price) {
            field = price
            // Shown with a leading plus and the ruble sign, so a price of 150 becomes "+150 ₽".
            priceView.text = "+$price \u20BD"
        }

    interface OnCounterChangedListener{
        fun onCountChanged(count: Int)
    }

    private var onCounterChangedListener: OnCounterChangedListener? = null

    fun setOnCounterChangedListener(listener: OnCounterChangedListener){
        this.onCounterChangedListener = listener
    }

    constructor(context: Context) : super(context) {
        // Inflating with attachToRoot true adds the layout's children to this LinearLayout and
        // returns this view, so initView finds the ids on it.
        layoutInflater = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        initView(layoutInflater.inflate(R.layout.view_counter_modifier, this, true))
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs){
        layoutInflater = getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        initView(layoutInflater.inflate(R.layout.view_counter_modifier, this, true))
    }

    /**
     * Инициализация view, биндинг кнопок
     */
    private fun initView(rootView: View){
        nameView = rootView.findViewById(R.id.name)
        nameView.text = name

        countView = rootView.findViewById(R.id.count)
        countView.text = count.toString()

        priceView = rootView.findViewById(R.id.price)

        incrementButton = rootView.findViewById(R.id.increment_button)
        incrementButton.setOnClickListener{
            this@CounterModifierView.count++
        }

        decrementButton = rootView.findViewById(R.id.decrement_button)
        // Only the decrement button gets an initial enabled state; the increment button stays
        // enabled until the count setter first runs.
        decrementButton.isEnabled = count > 0

        decrementButton.setOnClickListener{
            if (count > 0) {
                count--
            }
        }
    }
}
