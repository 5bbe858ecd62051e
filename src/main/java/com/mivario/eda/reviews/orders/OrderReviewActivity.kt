/*
 * Hosts OrderReviewFragment for the order id passed in the ORDER_ID extra. It also handles the Up
 * button by returning to the declared parent activity and carrying the same order id along.
 */
package com.mivario.eda.reviews.orders

import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NavUtils
import androidx.core.app.TaskStackBuilder
import com.mivario.eda.R

class OrderReviewActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        // Applied before super.onCreate and setContentView, so the style is in place when the
        // content is inflated.
        theme.applyStyle(com.mivario.eda.R.style.OptOutEdgeToEdgeEnforcement, true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        // After recreation, the fragment manager restores the existing fragment. Adding it again
        // here would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.content_frame, OrderReviewFragment.newInstance(intent.getStringExtra(ORDER_ID)), "order_review_fragment")
                    .commit()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            val intent = NavUtils.getParentActivityIntent(this)
            if (intent != null) {
                intent.putExtra(ORDER_ID, this.intent.getStringExtra(ORDER_ID))
            }
            if (intent != null) {
                // CLEAR_TOP with SINGLE_TOP reuses an existing parent instance. When the parent
                // belongs to another task, a fresh back stack is built instead. The event counts
                // as handled even when no parent is declared.
                intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                if (NavUtils.shouldUpRecreateTask(this, intent)) {
                    TaskStackBuilder.create(this)
                            .addNextIntentWithParentStack(intent)
                            .startActivities()
                } else {
                    NavUtils.navigateUpTo(this, intent)
                }
            }
            return true
        }
        return super.onOptionsItemSelected(item)
    }


    companion object {

        /**
         * Intent extra key for the order id, read here and passed on to the parent on Up.
         */
        const val ORDER_ID: String = "order_id"



    }
}
