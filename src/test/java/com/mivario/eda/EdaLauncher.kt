package com.mivario.eda

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.ViewFlipper
import com.mivario.eda.main.MainActivity
import com.mivario.eda.main.MainPageFragment
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * Starts the app as the Android launcher does (EdaApp, then MainActivity) against the stub server,
 * under Robolectric as its host, and prints what the home screen shows. Run by the README's start
 * command (`-Dtest=EdaLauncher`); it is no test, so a plain `mvn test` does not pick it up.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h2400dp")
class EdaLauncher {

    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        var home: MainPageFragment? = null
        Backend.waitUntil {
            home = activity.supportFragmentManager.findFragmentByTag("main")?.childFragmentManager
                ?.fragments?.filterIsInstance<MainPageFragment>()?.firstOrNull()
            home?.view?.findViewById<ViewFlipper>(R.id.flipper)?.displayedChild == 1
        }
        println("Eda against ${Backend.url}")
        print(home!!.requireView(), "")
    }

    private fun print(view: View, indent: String) {
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(indent + view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) print(view.getChildAt(i), "$indent  ")
    }
}
