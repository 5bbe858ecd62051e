/*
 * Button that, when tapped while online, asks AntiBanController for a replacement API host, adopts
 * that host if it answers HTTP 200, and then clicks itself again. The listener disables the button
 * during the request and unregisters itself on success or failure. The URL probe and preference
 * writes run on a new thread. Re-enabling and the repeat click are posted back to the main looper.
 */
package com.mivario.eda.views

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.Button
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.utils.AntiBan
import com.mivario.eda.utils.antiban.controllers.AntiBanController
import com.mivario.eda.utils.antiban.models.AntiBanNewUrlsData

/**
 * Кнопка "Повторить", которая перепроверит адрес API запросов и повторно запустит загрузку данных
 */
class RetryButton : Button {
    private val mAntiBanController = AntiBanController()

    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    /**
     * A registered OnClickListener runs only through callOnClick once the lookup ends, not on the
     * tap itself; when offline a tap does nothing, and false is returned in both cases.
     */
    override fun performClick(): Boolean {
        val online = AntiBan.isOnline(context)
        if (online) {
            mAntiBanController.registerListener(object : DataLoadListener {
                override fun onStarted(controller: BaseController<*, *>) {
                    isEnabled = false
                }

                override fun onSucceeded(controller: BaseController<*, *>){
                    controller.unregisteredListener(this)
                    val thread = Thread(Runnable {
                        val newUrls = mAntiBanController.result as AntiBanNewUrlsData
                        val mainUrl = newUrls.mainUrl
                        // Если новый адрес получен, проверяем его доступность
                        if (mainUrl != null) {
                            // The host is probed at its /android/ path; only a 200 response there
                            // makes it the new base, otherwise the old addresses stay.
                            if (AntiBan.checkUrl("$mainUrl/android/")) {
                                // Сохраняем новый базовый адрес, если он доступен
                                AntiBan.setNewBaseEndpoint(mainUrl, context)
                            }
                        }
                        // Views must be touched on the main thread, so the button is re-enabled
                        // and the click repeated there whether or not the host changed.
                        Handler(Looper.getMainLooper()).post{
                            isEnabled = true
                            callOnClick()
                        }
                    })
                    thread.start()
                }

                override fun onFailed(controller: BaseController<*, *>) {
                    controller.unregisteredListener(this)
                    isEnabled = true
                    callOnClick()
                }
            })
            mAntiBanController.getNewEndpoint()
        }
        return false
    }
}
