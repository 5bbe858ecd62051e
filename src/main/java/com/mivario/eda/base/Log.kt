/*
 * Wraps android.util.Log behind one compile-time switch: each of the five level methods forwards
 * its tag and message only when LOG is true, so with LOG false every call does nothing.
 */
package com.mivario.eda.base

class Log {
    companion object {

        /**
         * Must be set to true before any message reaches logcat.
         */
        private const val LOG = false

        fun i(tag: String, string: String) {
            if (LOG) {
                android.util.Log.i(tag, string)
            }
        }

        fun e(tag: String, string: String) {
            if (LOG) {
                android.util.Log.e(tag, string)
            }
        }

        fun d(tag: String, string: String) {
            if (LOG) {
                android.util.Log.d(tag, string);
            }
        }

        fun v(tag: String, string: String) {
            if (LOG) {
                android.util.Log.v(tag, string);
            }
        }

        fun w(tag: String, string: String) {
            if (LOG) {
                android.util.Log.w(tag, string);
            }
        }
    }
}
