package com.mivario.eda.other

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.mivario.eda.R
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.EdaApp

/**
 * The About screen of the Others menu: the app's name and its version.
 */
class AboutFragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_about, container, false)
        toolbar = view.findViewById(R.id.toolbar)
        toolbar?.title = SectionMenu.Section.About.sectionName

        // getAppVersionName gives "versionName (build versionCode)", or null when the package
        // cannot be read; then only the name is shown.
        val versionName = EdaApp.getAppVersionName(requireContext(), EdaApp::class.java)
        view.findViewById<TextView>(R.id.app_version).text =
                if (versionName == null) getString(R.string.app_name)
                else getString(R.string.app_name) + "\nВерсия " + versionName
        return view
    }

    companion object {
        @JvmStatic
        fun newInstance(): Fragment = AboutFragment()
    }
}
