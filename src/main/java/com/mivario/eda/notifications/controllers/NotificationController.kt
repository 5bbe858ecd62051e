/*
 * Singleton that sends a map of arguments to the notification-id endpoint through the inherited
 * postRequest and parses the reply as a NotificationTokenResponse.
 */
package com.mivario.eda.notifications.controllers

import com.mivario.eda.base.BaseController
import com.mivario.eda.notifications.controllers.responses.NotificationTokenResponse
import java.util.HashMap

object NotificationController : BaseController<Any, NotificationController>(){
    private const val NOTIFICATION_END_POINT = "/users/set_notification_id"
    fun registerNewToken(args : HashMap<String, String>){
        postRequest(NOTIFICATION_END_POINT, args, NotificationTokenResponse::class.java)
    }

}
