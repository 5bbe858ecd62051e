package com.mivario.eda.deeplinks.slinger

import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatActivity

/**
 * Picks the intent a link opens. The app names its subclass in the manifest meta-data
 * "IntentResolver" of the Slinger activity; Slinger builds it with the (AppCompatActivity)
 * constructor.
 */
abstract class IntentResolver(@Suppress("UNUSED_PARAMETER") activity: AppCompatActivity?) {

    abstract fun getRules(): Iterable<RedirectRule>

    /**
     * A copy of the intent of the first rule whose pattern is found in the link; with no such rule,
     * a plain VIEW of the link.
     */
    fun resolveIntent(uri: Uri?): Intent {
        val link = uri.toString()
        val rule = getRules().firstOrNull { it.pattern.containsMatchIn(link) }
        return if (rule != null) Intent(rule.intent) else Intent(Intent.ACTION_VIEW, uri)
    }

    /**
     * Shapes the resolved intent before it is started; the base version gives it the link as its
     * data.
     */
    open fun enrichIntent(parentActivity: AppCompatActivity?, resolvedIntent: Intent?, originatingUri: Uri?): Intent {
        return (resolvedIntent ?: Intent(Intent.ACTION_VIEW)).setData(originatingUri)
    }
}
