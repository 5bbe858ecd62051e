/*
 * Bottom sheet that shows a place's discounts text. newInstance stores the text in the fragment
 * arguments, and setupDialog reads it back when it builds the sheet.
 */
package com.mivario.eda.place

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.mivario.eda.R

class PlaceDiscountsFragmentDialog : BottomSheetDialogFragment() {
    override fun setupDialog(dialog: Dialog, style: Int) {
        val contentView = View.inflate(context, R.layout.dialog_place_discounts, null)
        val text: TextView = contentView.findViewById(R.id.text)
        // The fallback text is used only when the key is absent or null. newInstance always stores
        // a non-null value, so a sheet it built shows the given text, even an empty one.
        text.text = arguments?.getString(DISCOUNTS_TEXT, "Нет скидок и акций.")
        dialog.setContentView(contentView)
    }

    companion object {
        private const val DISCOUNTS_TEXT = "discounts_text"

        @JvmStatic
        fun newInstance(discountsText: String): PlaceDiscountsFragmentDialog {
            val fragment = PlaceDiscountsFragmentDialog()
            val args = Bundle()
            args.putString(DISCOUNTS_TEXT, discountsText)
            fragment.arguments = args
            return fragment
        }
    }
}
