/*
 * Shows a city picker in an alert dialog, loading the list through CitySelectorController, which
 * reports back through DataLoadListener callbacks. The fragment registers as listener in onCreate,
 * starts the load in onActivityCreated, and unregisters in onDismiss. A ViewFlipper switches
 * between a waiting view and the list. Tapping a city posts the choice to the controller, notifies
 * the listener, sends a local CITY_CHANGED broadcast and dismisses.
 */
package com.mivario.eda.geoposition

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivario.eda.R
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.CustomDividerItemDecoration
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.geoposition.controllers.CitySelectorController
import com.mivario.eda.geoposition.controllers.responses.CityListResponse
import com.mivario.eda.geoposition.models.City

class CityDialogFragment : DialogFragment(), DataLoadListener {
    /**
     * The fragment and the inner adapter's click handler share this controller.
     */
    private val citySelectorController = CitySelectorController()
    private lateinit var preferences: SharedPreferences
    /**
     * This is set only through the setter and not stored in arguments, so after recreation it can
     * be null and the callback is skipped.
     */
    private var listener: OnCitySelectedListener? = null
    private var cityList: RecyclerView? = null
    private var viewFlipper: ViewFlipper? = null

    fun setOnCitySelectedListener(listener: OnCitySelectedListener): CityDialogFragment {
        this.listener = listener
        return this
    }

    interface OnCitySelectedListener {
        fun onCitySelected(city: City)
    }

    companion object {
        /**
         * These are used as displayedChild indices, so they follow the child order of the flipper
         * in the layout.
         */
        const val PLEASE_WAIT_LAYOUT = 0
        const val CONTENT_LAYOUT = 1
        /**
         * This is the action of the local broadcast from notifyCityChanged.
         */
        const val CITY_CHANGED = "city_changed"

        @JvmStatic
        fun newInstance(listener: OnCitySelectedListener): CityDialogFragment {
            return CityDialogFragment().setOnCitySelectedListener(listener)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registering here comes before the request in onActivityCreated, so no callback is lost.
        citySelectorController.registerListener(this)
        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext())
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        citySelectorController.unregisteredListener(this)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The dialog views from onCreateDialog already exist, so onStarted can flip to the waiting
        // view.
        citySelectorController.getCityList()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The root is null because the AlertDialog supplies the parent through setView.
        val layout = activity?.layoutInflater?.inflate(R.layout.dialog_city_list, null)
        viewFlipper = layout?.findViewById(R.id.flipper)
        cityList = layout?.findViewById(R.id.city_list)
        cityList?.layoutManager = LinearLayoutManager(context)
        cityList?.addItemDecoration(CustomDividerItemDecoration(requireContext()))
        return AlertDialog.Builder(requireContext())
                .setTitle("Выберите город")
                .setView(layout)
                .create()
    }

    // DataLoadListener
    override fun onStarted(controller: BaseController<*, *>) {
        // Callbacks may arrive after the fragment is detached, and this check skips them then.
        if (isAdded) {
            viewFlipper?.displayedChild = PLEASE_WAIT_LAYOUT
        }
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        if (isAdded) {
            // Only a CityListResponse fills the adapter, and any success still shows the content
            // view.
            when (controller.resultResponse) {
                is CityListResponse -> {
                    // This is an unchecked cast, and a different list type would throw here.
                    cityList?.adapter = CityListAdapter(citySelectorController.result as ArrayList<City>)
                }
            }
            viewFlipper?.displayedChild = CONTENT_LAYOUT
        }
    }

    override fun onFailed(controller: BaseController<*, *>) {
        if (isAdded) {
            Toast.makeText(context, controller.errorMessage, Toast.LENGTH_SHORT).show()
            // The state-loss variant tolerates failures that arrive after the instance state is
            // saved.
            dismissAllowingStateLoss()
        }
    }

    /**
     * It is inner so that holders can reach preferences, listener and the controller.
     */
    inner class CityListAdapter(var cityList: ArrayList<City>) : RecyclerView.Adapter<CityListAdapter.CityItemViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                CityItemViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_city, parent, false))

        override fun getItemCount() = cityList.size

        override fun onBindViewHolder(holder: CityItemViewHolder, position: Int) {
            cityList[position].let {
                holder.bind(it)
            }
        }

        inner class CityItemViewHolder(view: View) : RecyclerView.ViewHolder(view), View.OnClickListener {
            init {
                view.setOnClickListener(this)
            }

            private val cityName: TextView = view.findViewById(R.id.city_name)

            fun bind(city: City) {
                cityName.text = city.name
                // A city with no stored choice is compared against "ys", so that key shows bold by
                // default. A reused holder goes back to normal for any other city.
                cityName.setTypeface(null, if (preferences.getString("city", "ys") == city.key) Typeface.BOLD else Typeface.NORMAL)
            }

            override fun onClick(v: View?) {
                // Inside this holder, cityList is the adapter's list, not the fragment's
                // RecyclerView. adapterPosition is read at click time.
                citySelectorController.postSelectCity(cityList[adapterPosition].key)
                listener?.onCitySelected(cityList[adapterPosition])
                // The broadcast goes out after the listener call and before dismiss, while
                // requireContext still has a context.
                notifyCityChanged()
                dismiss()
            }
        }
    }

    /**
     * The intent carries only the action, so receivers learn that the city changed but not which
     * city.
     */
    fun notifyCityChanged() {
        LocalBroadcastManager.getInstance(requireContext()).sendBroadcast(
                Intent().apply {
                    action = CITY_CHANGED
                }
        )
    }
}
