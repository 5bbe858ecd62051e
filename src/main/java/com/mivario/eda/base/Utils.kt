/*
 * Small UI and formatting helpers: setting margins given in dp, converting dp to pixels,
 * reformatting dates and running a one-shot vibration.
 */
package com.mivario.eda.base

import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup

import java.text.SimpleDateFormat

object Utils {

    fun setMargins(context: Context, v: View, left: Int, top: Int, right: Int, bottom: Int) {
        // Views whose layout params carry no margins are left unchanged and no layout pass is
        // requested.
        if (v.layoutParams is ViewGroup.MarginLayoutParams) {
            val p = v.layoutParams as ViewGroup.MarginLayoutParams
            p.setMargins(toDpi(context, left), toDpi(context, top), toDpi(context, right), toDpi(context, bottom))
            v.requestLayout()
        }
    }

    fun toDpi(context: Context, value: Int): Int {
        // Adding 0.5 before truncation rounds to the nearest pixel: 10 dp at density 2.75 gives
        // 27.5 + 0.5 = 28 px.
        return (value * (context.resources.displayMetrics.density) + 0.5f).toInt()
    }

    /**
     * Reformats year-month-day digits to day, full month name and year in the default locale; if
     * parsing fails, the input string comes back unchanged.
     */
    fun formatDate(date: String): String {
        var result = date
        try {
            var inDate = SimpleDateFormat("yyyy-MM-dd")
            val date = inDate.parse(date)
            inDate = SimpleDateFormat("dd MMMM, yyyy")
            result = inDate.format(date)
        } catch (e: Exception) {
            Log.e("Utils", "Не удалось отпарсить дату")
            e.printStackTrace()
        }
        return result
    }

    fun vibrate(context: Context?, millis: Long) {
        val vibrator = context?.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        vibrator.vibrate(VibrationEffect.createOneShot(millis, VibrationEffect.DEFAULT_AMPLITUDE))
    }

}
