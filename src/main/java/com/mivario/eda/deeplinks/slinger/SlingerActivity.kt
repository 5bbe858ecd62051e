/*
 * Copies three string-array resources into lists on Slinger, then hands the launching intent to
 * Slinger.startActivity and finishes at once, so this activity never shows a screen of its own.
 */
package com.mivario.eda.deeplinks.slinger

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mivario.eda.R

class SlingerActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val exceptionUrlsArray = resources.getStringArray(R.array.exception)
        var arrayList: ArrayList<String> = ArrayList()
        for (s in exceptionUrlsArray) {
            arrayList.add(s)
        }
        Slinger.exceptionUrls = arrayList
        val topics = resources.getStringArray(R.array.topic)
        // A new list is made before each refill, so each Slinger property gets its own list
        // instead of one list shared and mixed across all three arrays.
        arrayList = ArrayList()
        for (s in topics) {
            arrayList.add(s)
        }
        Slinger.topics = arrayList
        val cuisinesArray = resources.getStringArray(R.array.cuisines)
        arrayList = ArrayList()
        for (s in cuisinesArray) {
            arrayList.add(s)
        }
        Slinger.cuisinesList = arrayList
        // All three lists are assigned before this call, so they are already set when Slinger
        // receives the intent.
        Slinger.startActivity(this, intent)
        finish()
    }
}
