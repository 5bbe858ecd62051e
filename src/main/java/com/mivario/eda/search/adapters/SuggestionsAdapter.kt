/*
 * Lists suggestion strings, one TextView row each, and reports a tapped row's text to a listener.
 * The holder reads the listener through the getter at click time, so a listener set at any point
 * applies to rows already on screen. items is a public list; after it is replaced or changed,
 * RecyclerView shows the change only once the adapter is notified.
 */
package com.mivario.eda.search.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mivario.eda.R
import com.mivario.eda.base.listeners.OnItemSuggestionClickListener

class SuggestionsAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var suggestionsClickListener: OnItemSuggestionClickListener? = null
    var items: ArrayList<String> = arrayListOf()

    fun getSuggestionsClickListener(): OnItemSuggestionClickListener? {
        return suggestionsClickListener
    }

    /**
     * Accepts null, which clears the listener. The next setter writes the same field.
     */
    fun setSuggestionsClickListener(suggestionsClickListener: OnItemSuggestionClickListener?) {
        this.suggestionsClickListener = suggestionsClickListener
    }

    fun setSuggestionClickListener(listener: OnItemSuggestionClickListener) {
        suggestionsClickListener = listener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view = inflater.inflate(R.layout.item_suggestion, parent, false)
        return SuggestionItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        (viewHolder as SuggestionItemViewHolder).suggestion.text = items[position]
    }

    /**
     * inner so it can reach the adapter's listener getter.
     */
    inner class SuggestionItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView), View.OnClickListener {

        val suggestion: TextView = itemView.findViewById(R.id.suggestion)

        init {
            itemView.setOnClickListener(this)
        }

        override fun onClick(v: View?) {
            // Passes the text last bound to this row, not a value looked up in items.
            getSuggestionsClickListener()?.onClick(
                    suggestion.text.toString())
        }
    }
}
