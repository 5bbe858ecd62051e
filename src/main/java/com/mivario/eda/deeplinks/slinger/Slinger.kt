package com.mivario.eda.deeplinks.slinger

import android.content.Intent
import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity

/**
 * Opens the screen for a link that reached the Slinger activity. The three lists are filled by
 * SlingerActivity from the string arrays and read by the app's resolver.
 */
object Slinger {
    private const val INTENT_RESOLVER = "IntentResolver"

    var exceptionUrls: List<String> = ArrayList()
    var topics: List<String> = ArrayList()
    var cuisinesList: List<String> = ArrayList()

    fun startActivity(activity: AppCompatActivity, intent: Intent) {
        val uri = intent.data
        val resolver = getResolver(activity)
        val target = resolver.enrichIntent(activity, resolver.resolveIntent(uri), uri)

        // A link left as a plain VIEW would come back to this activity (it handles the site's
        // links) and loop; such a link goes to the device's browser instead.
        if (target.component == null) {
            val handlers = activity.packageManager.queryIntentActivities(target, 0)
            if (handlers.any { it.activityInfo.name == activity.componentName.className }) {
                target.selector = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_APP_BROWSER)
            }
        }
        activity.startActivity(target)
    }

    /**
     * Builds the resolver class named by the activity's meta-data "IntentResolver".
     */
    private fun getResolver(activity: AppCompatActivity): IntentResolver {
        val activityInfo = activity.packageManager.getActivityInfo(activity.componentName, PackageManager.GET_META_DATA)
        val className = activityInfo.metaData?.getString(INTENT_RESOLVER)
            ?: throw IllegalStateException("No meta-data $INTENT_RESOLVER for ${activity.componentName.className}")
        return Class.forName(className)
            .getConstructor(AppCompatActivity::class.java)
            .newInstance(activity) as IntentResolver
    }
}
