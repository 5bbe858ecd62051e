/*
 * Pairs a compiled Regex with the intent it leads to; IntentResolver.resolveIntent takes the first
 * rule whose pattern is found anywhere in the link.
 */
package com.mivario.eda.deeplinks.slinger

import android.content.Intent

/**
 * Sends links whose text contains a match of pattern to intent. Built with builder().
 */
class RedirectRule private constructor(val intent: Intent, val pattern: Regex) {

    class Builder {
        private var intent: Intent? = null
        private var pattern: String? = null

        fun intent(intent: Intent) = apply { this.intent = intent }

        fun pattern(pattern: String) = apply { this.pattern = pattern }

        /**
         * Throws IllegalStateException if intent or pattern was never set, so a half-built rule
         * never exists.
         */
        fun build() = RedirectRule(
            checkNotNull(intent) { "RedirectRule needs an intent" },
            Regex(checkNotNull(pattern) { "RedirectRule needs a pattern" })
        )
    }

    companion object {
        @JvmStatic
        fun builder() = Builder()
    }
}
