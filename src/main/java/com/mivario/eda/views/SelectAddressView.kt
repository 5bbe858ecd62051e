/*
 * A compound LinearLayout for choosing an address that shows either a filled address block or an
 * "add address" button, depending on whether `address` is set. Setting `address` fills three text
 * rows through private setters that hide any empty row, clears the button's error, and swaps which
 * of the two blocks is visible. Setting `error` shows or hides a red alert line. Both constructors
 * inflate the layout and bind the lateinit child views, which both property setters depend on.
 */
package com.mivario.eda.views

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.mivario.eda.R
import com.mivario.eda.adresses.models.UserAddress

class SelectAddressView: LinearLayout {
    private lateinit var layoutInflater : LayoutInflater
    private var addressName : String = ""
    private var addressText : String = ""
    private var addressComment : String = ""

    private lateinit var addressLayoutView : View
    private lateinit var addressNameView : TextView
    private lateinit var addressView : TextView
    private lateinit var addressCommentView : TextView
    private lateinit var addressAlert : TextView
    private lateinit var addAddressButton : Button

    var address : UserAddress? = null
        set(value) {
            field = value

            var addressNameTmp = ""
            // Name and subcity are joined only when both are non-empty: "Home" and "Center" give
            // "Home, Center". With an empty subcity the name is used alone, and an empty name is
            // kept as is, so the name row is hidden.
            if (value != null && !value.subcity.isNullOrEmpty() && value.name.isNotEmpty()) {
                addressNameTmp = value.name + ", " + value.subcity
            } else if (value != null) {
                addressNameTmp = value.name
            }
            setAddressName(addressNameTmp)

            var addressTmp = value?.address
            if (addressTmp == null) {
                addressTmp = ""
            }

            setAddressText(addressTmp)

            var additionalTmp = value?.additional
            if (additionalTmp == null) {
                additionalTmp = ""
            }

            setAddressComment(additionalTmp)

            // Only the button's own error is cleared here; the alert set through `error` stays as
            // it was.
            addAddressButton.error = null

            if (value == null) {
                addressLayoutView.visibility = View.GONE
                addAddressButton.visibility = View.VISIBLE
            } else {
                addressLayoutView.visibility = View.VISIBLE
                addAddressButton.visibility = View.GONE
            }
        }

    /**
     * An empty string hides the alert; any other text is shown in red.
     */
    var error : String = ""
        set(value) {
            field = value
            if (value.isNotEmpty()) {
                addressAlert.setTextColor(Color.RED)
                addressAlert.text = value
                addressAlert.visibility = View.VISIBLE
            } else {
                addressAlert.visibility = View.GONE
            }
        }

    constructor(context: Context) : super(context) {
        setUpView()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        setUpView()
    }

    private fun setUpView() {
        layoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Passing true attaches the inflated children directly to this LinearLayout.
        val view = layoutInflater.inflate(R.layout.view_address_selector, this, true)
        initView(view)
        isClickable = true
    }

    private fun setAddressName(address : String) {
        addressName = address
        addressNameView.text = address
        addressNameView.visibility = if (address.isNotEmpty()) View.VISIBLE else View.GONE
    }

    private fun setAddressText(address : String) {
        addressText = address
        addressView.text = address

        addressView.visibility = if (address.isNotEmpty()) View.VISIBLE else View.GONE
    }

    private fun setAddressComment(comment : String) {
        addressComment = comment
        addressCommentView.text = comment
        addressCommentView.visibility = if (comment.isNotEmpty()) View.VISIBLE else View.GONE
    }

    private fun initView(rootView : View) {
        addressLayoutView = rootView.findViewById(R.id.address_layout)
        addressNameView = rootView.findViewById(R.id.address_name)
        addressView = rootView.findViewById(R.id.address_text)
        addressCommentView = rootView.findViewById(R.id.address_comment)
        addAddressButton = rootView.findViewById(R.id.add_address_button)
        addressAlert = rootView.findViewById(R.id.address_alert)

        // `callOnClick` runs this view's own OnClickListener, so a tap on the add button reaches
        // whoever listens on the SelectAddressView.
        addAddressButton.setOnClickListener { callOnClick() }

        // During construction `address` is still null, so this branch shows the add button and
        // hides the address block until a value is assigned.
        if (address == null) {
            addressLayoutView.visibility = View.GONE
            addAddressButton.visibility = View.VISIBLE
        } else {
            addressLayoutView.visibility = View.VISIBLE
            addAddressButton.visibility = View.GONE
        }
    }
}
