/*
 * Provides a RecyclerView adapter base that mixes subclass rows with a loading or error footer in
 * one list. getItemViewType maps the two private footer marker objects to their own view types and
 * everything else to ITEM, so subclasses create and bind only regular rows through
 * onCreateItemViewHolder and onBindItemViewHolder. The add and remove footer methods keep at most
 * one of each marker, append it to the end of items, and notify the adapter of the change.
 * Pressing the error footer's button swaps that footer for the loading footer and then calls the
 * registered try-again listener.
 */
package com.mivario.eda.base

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button

import androidx.recyclerview.widget.RecyclerView

import com.mivario.eda.R

abstract class BaseAdapter(var context: Context?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    companion object {
        const val ITEM = 0
        const val FOOTER_LOAD_ITEM = 1
        const val FOOTER_ERROR_ITEM = 2
    }

    private var tryAgainButtonListener: OnTryAgainButtonListener? = null
    private val footerLoaderItem = FooterLoadItem()
    private val footerErrorItem = FooterErrorItem()

    /**
     * Rows of any type live here, and so do the footer markers, so itemCount counts them too.
     */
    var items = arrayListOf<Any>()

    fun setOnTryAgainListener(listener: OnTryAgainButtonListener) {
        this.tryAgainButtonListener = listener
    }

    override fun getItemCount(): Int = items.size

    override fun getItemViewType(position: Int): Int {
        val item = items[position]
        return when (item) {
            is FooterLoadItem -> FOOTER_LOAD_ITEM
            is FooterErrorItem -> FOOTER_ERROR_ITEM
            else -> ITEM
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            FOOTER_LOAD_ITEM -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.footer_load, parent, false)
                FooterLoadHolder(view)
            }
            FOOTER_ERROR_ITEM -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.footer_load_error, parent, false)
                FooterErrorHolder(view)
            }
            else -> onCreateItemViewHolder(parent, viewType)
        }
    }

    abstract fun onCreateItemViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        when (viewHolder.itemViewType) {
            // Footers have nothing to bind
            FOOTER_LOAD_ITEM -> {
            }
            FOOTER_ERROR_ITEM -> {
            }
            else -> {
                // Only non-footer rows reach the subclass binder.
                onBindItemViewHolder(viewHolder, position, viewHolder.itemViewType)
            }
        }
    }

    abstract fun onBindItemViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int, viewType: Int)

    /**
     * The check finds this adapter's own marker instance, because the marker classes define no
     * equals and so compare by identity.
     */
    fun hasFooterLoad(): Boolean = items.contains(footerLoaderItem)

    fun hasFooterError(): Boolean = items.contains(footerErrorItem)

    fun removeFooterLoad() {
        if (hasFooterLoad()) {
            this.items.remove(footerLoaderItem)
            // Reading itemCount after the removal gives the footer's former position when it sat
            // at the end, where the add methods place it: with 5 entries the footer at index 4
            // leaves a size of 4.
            notifyItemRemoved(itemCount)
        }
    }

    fun addFooterLoad() {
        if (!hasFooterLoad()) {
            this.items.add(footerLoaderItem)
            // After the append, itemCount - 1 is the footer's new index.
            notifyItemInserted(itemCount - 1)
        }
    }

    fun addFooterError() {
        if (!hasFooterError()) {
            // Dropping the loading footer first keeps only one footer visible at a time.
            removeFooterLoad()
            this.items.add(footerErrorItem)
            notifyItemInserted(itemCount - 1)
        }
    }

    fun removeFooterError() {
        if (hasFooterError()) {
            this.items.remove(footerErrorItem)
            notifyItemRemoved(itemCount)
        }
    }


    inner class FooterLoadItem

    inner class FooterErrorItem

    inner class FooterLoadHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    interface OnTryAgainButtonListener {
        fun onTryAgain()
    }

    inner class FooterErrorHolder(itemView: View) : RecyclerView.ViewHolder(itemView),
        View.OnClickListener {

        var repeatLoadButton: Button = itemView.findViewById(R.id.repeatLoadButton)

        init {
            repeatLoadButton.setOnClickListener(this)
        }

        override fun onClick(v: View) {
            // The error row is replaced by the loading row before the listener is notified.
            removeFooterError()
            addFooterLoad()
            tryAgainButtonListener?.onTryAgain()
        }
    }
}
