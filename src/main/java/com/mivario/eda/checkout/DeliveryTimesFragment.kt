/*
 * Shows the delivery times passed in its arguments as a divided vertical list, and turns a tap
 * into the host activity's result. The chosen DeliveryTime is put under DELIVERY_TIME_SELECTED
 * with RESULT_OK, then the activity finishes, so the caller reads the choice from the result
 * intent. It must be created through newInstance, because the list is only read from the arguments
 * bundle.
 */
package com.mivario.eda.checkout

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivario.eda.R
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.dividers.SimpleDividerItemDecoration
import com.mivario.eda.checkout.adapters.DeliveryTimesAdapter
import com.mivario.eda.checkout.models.DeliveryTime

class DeliveryTimesFragment : BaseFragment() {
    companion object {
        /**
         * These keys have the same values as the activity's, so either constant reads the same
         * extras.
         */
        internal const val DELIVERY_TIMES = "delivery_times"
        internal const val DELIVERY_TIME_SELECTED = "delivery_time_selected"
        fun newInstance(deliveryTimes: List<DeliveryTime>): DeliveryTimesFragment {
            return DeliveryTimesFragment().apply {
                arguments = Bundle().apply {
                    // The list is copied into an ArrayList because the bundle only stores
                    // parcelable lists in that form.
                    putParcelableArrayList(DELIVERY_TIMES, ArrayList(deliveryTimes))
                }
            }
        }
    }

    private lateinit var deliveryTimesList: RecyclerView
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val root = inflater.inflate(R.layout.fragment_delivery_times, container, false)
        toolbar = root.findViewById(R.id.toolbar)
        toolbar?.title = "Выберите время доставки"
        deliveryTimesList = root.findViewById(R.id.delivery_times_list)
        deliveryTimesList.layoutManager = LinearLayoutManager(requireContext())
        deliveryTimesList.addItemDecoration(SimpleDividerItemDecoration(requireContext()))
        // Missing arguments or a missing key give an empty list, which shows an empty screen
        // rather than failing.
        @Suppress("DEPRECATION")
        val deliveryTimes: List<DeliveryTime> =
            arguments?.getParcelableArrayList<DeliveryTime>(DELIVERY_TIMES) ?: emptyList()
        // The lambda becomes the adapter's single-method listener.
        deliveryTimesList.adapter = DeliveryTimesAdapter(deliveryTimes) { deliveryTime ->
            activity?.setResult(
                Activity.RESULT_OK, Intent()
                    .putExtra(DELIVERY_TIME_SELECTED, deliveryTime)
            )
            // setResult must come before finish for the result to be returned. If the fragment is
            // already detached, activity is null and the tap does nothing.
            activity?.finish()
        }
        return root
    }
}
