/*
 * Shows saved user addresses in a RecyclerView and lets the user pick one or delete one after
 * confirming. Each view holder fills a row from a UserAddress, passes row taps to the listener,
 * and posts a removal request from the menu button once the dialog is confirmed. The adapter edits
 * the addresses list it was given only when that request succeeds, then tells the RecyclerView
 * which position went away.
 */
package com.mivario.eda.adresses.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.mivario.eda.R
import com.mivario.eda.adresses.controllers.UserAddressesRemoveController
import com.mivario.eda.adresses.models.UserAddress
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.DataLoadListener

/**
 * The addresses list is held by reference, so a successful removal also shrinks the caller's list.
 */
class AddressesAdapter(
    val context: Context,
    private val addresses: ArrayList<UserAddress>,
    private var onAddressItemSelectedListener: OnAddressItemSelectedListener
) :
    RecyclerView.Adapter<AddressesAdapter.AddressItemViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AddressItemViewHolder {
        // attachToRoot is false because the RecyclerView adds the row view to the parent itself.
        val view = LayoutInflater.from(parent.context).inflate(
            R.layout.item_address,
            parent, false
        )
        return AddressItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: AddressItemViewHolder, position: Int) {
        holder.bind(addresses[position])
    }

    override fun getItemCount(): Int {
        return addresses.size
    }

    inner class AddressItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val addressName: TextView = itemView.findViewById(R.id.address_name)
        private val address: TextView = itemView.findViewById(R.id.address)
        private val additionalText: TextView = itemView.findViewById(R.id.addition_text)
        private val addressMenuButton: ImageButton = itemView.findViewById(R.id.address_menu)

        init {
            addressMenuButton.setOnClickListener {
                // Keeps the address object rather than the index, so the success callback can find
                // it even if positions change before the reply.
                val removed = addresses[adapterPosition]
                val builder = AlertDialog.Builder(context)
                builder.setTitle("Внимание")
                builder.setMessage("Вы действительно хотите удалить адрес?")
                // instance builds a new controller on every read, so the listener below is
                // registered on the same controller that sends this request.
                builder.setPositiveButton("Да") { _, _ ->
                    UserAddressesRemoveController.instance.registerListener(object :
                            DataLoadListener {
                            override fun onStarted(controller: BaseController<*, *>) {

                            }

                            // Unregisters itself first so this callback runs once, then drops the
                            // removed address by its current index in the list, since this holder
                            // may have been recycled for another row meanwhile.
                            override fun onSucceeded(controller: BaseController<*, *>) {
                                controller.unregisteredListener(this)
                                val position = addresses.indexOf(removed)
                                addresses.removeAt(position)
                                notifyItemRemoved(position)
                            }

                            // On failure the listener stays registered and the list is left
                            // unchanged; only the controller's error message is shown.
                            override fun onFailed(controller: BaseController<*, *>) {
                                Toast.makeText(context, controller.errorMessage, Toast.LENGTH_SHORT)
                                    .show()
                            }
                        })
                        .removeAddress(removed.id)
                }
                // A null listener means "Нет" only dismisses the dialog.
                builder.setNegativeButton("Нет", null)
                builder.show()
            }
            // Reads the address at the holder's current adapter position when tapped, not the one
            // it was first bound to.
            itemView.setOnClickListener {
                onAddressItemSelectedListener.onAddressItemClick(addresses[adapterPosition])
            }
        }

        fun bind(itemAddress: UserAddress) {
            // For example, name "Home" and subcity "Center" give "Home, Center"; if either is
            // empty, only the name is shown, which may itself be empty.
            var name = if (itemAddress.subcity.isNotEmpty() && itemAddress.name.isNotEmpty()) {
                itemAddress.name + ", " + itemAddress.subcity
            } else {
                itemAddress.name
            }
            addressName.text = name
            address.text = itemAddress.address
            // Both branches set visibility because recycled holders keep the previous row's state;
            // GONE collapses the space when there is no extra text.
            if(itemAddress.additional.isNotEmpty()){
                additionalText.visibility = View.VISIBLE
                additionalText.text = itemAddress.additional
            }else{
                additionalText.visibility = View.GONE
            }
        }
    }

    /**
     * Implemented by the screen that hosts the list to receive the address the user tapped.
     */
    interface OnAddressItemSelectedListener {
        fun onAddressItemClick(address: UserAddress)
    }
}
