package com.mivario.eda.notifications

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.media.RingtoneManager
import androidx.core.app.NotificationCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.PreferenceManager
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.mivario.eda.R
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.EdaApp
import com.mivario.eda.base.Log
import com.mivario.eda.orders.OrdersListFragment
import com.mivario.eda.utils.AntiBan
import java.util.Random

class NotificationPushService : FirebaseMessagingService() {
    private var notifyBuilder: NotificationCompat.Builder? = null
    private var notificationManager: NotificationManager? = null
    private val TAG = "NotificationPushService"
    companion object {
        const val PlaceHandlerAction = "PlaceHandlerAction"
        const val DishHandlerAction = "DishHandlerAction"
        const val DishDiscountsHandlerAction = "DishDiscountsHandlerAction"
        const val OrderHandlerAction = "OrderHandlerAction"
        const val AnnouncementHandlerAction = "AnnouncementHandlerAction"

    }

    /*
    Этот метод вызывается FirebaseMessagingService при обновлении токена
    */
    override fun onNewToken(token: String) {
        Log.i(TAG, "Новый токен получен $token")
        //Тут отсылаем на сервак наш новенький токен
        EdaApp.sendTokenOnServer(token)
    }


    /*
   Разберем пришедший пуш:

   Если в пуше нет notification, выполняем заложенное действие
   В противном случае обработаем ветку с уведомлениями (ид берем из data)
    */

    private fun setNewBaseEndpoint(newEndpoint : String){
        BaseController.BASE_URL = "$newEndpoint/eda/200"
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString("api_address_61", BaseController.BASE_URL).commit()
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        if (remoteMessage.notification == null) {
            //Эта ветка предназначена для обработки скрытых пушей, для выполнения какой-либо логики на сервере
            //Intent где складируем входящие данные.
            val dataMessage = Intent()
            //Достаем из объекта data данные, при помощи entries мы можем их получить в виде пар ключ-значение
            for ((dataKey, dataValue) in remoteMessage.data.entries) {
                dataMessage.putExtra(dataKey, dataValue)
            }
            when (dataMessage.getStringExtra("type")) {
                "Endpoint" -> {
                    AntiBan.setNewBaseEndpoint(dataMessage.getStringExtra("base_endpoint") ?: return, this)
                }
            }

        } else {
            /*
            Эта ветка с обычными пушами для пользователя
            */
            //Приведем это безобразие к нормальному виду
            //destinationId будет использовать в качестве id для уведомления. Возможно не лучшее решение, но пока сойдет.
            var destinationId = Random().nextInt(60000)
            //Интент, что пошлем через LocalBroadcastManager. Чтобы заставить двигаться, к тому, кто его поймает.
            val intentLocalBroadcast = Intent()

            //А этий интент используем для ответа при клике на уведомление в статус баре
            //Мы прикрепим к нему перечень данных из remoteMessage.data
            val intentActivity = Intent()

            //Если нужно сделать переход в определенный фрагмент по клику на пуш
            val clickAction = remoteMessage.notification?.clickAction

            if (clickAction != null)
                when (clickAction) {
                    PlaceHandlerAction -> {
                        destinationId = remoteMessage.data["place_id"]?.toIntOrNull() ?: destinationId
                        //Ключ в массиве data всегда с точка и подставляем нужное значение
                        intentActivity.putExtra("place_id", remoteMessage.data["place_id"])

                    }
                    DishHandlerAction -> {
                        destinationId = remoteMessage.data["dish_id"]?.toIntOrNull() ?: destinationId
                        intentActivity.putExtra("dish_id", remoteMessage.data["dish_id"])
                    }
                    OrderHandlerAction -> {
                        destinationId = remoteMessage.data["order_id"]?.toIntOrNull() ?: destinationId
                        intentActivity.putExtra("order_id", remoteMessage.data["order_id"])
                        /*Если есть изменения статуса нужно перезаказать список*/
                        intentLocalBroadcast.action = "change_status"
                        intentLocalBroadcast.putExtra("order_id", remoteMessage.data["order_id"])
                        OrdersListFragment.isNeedRefresh = true
                    }
                    AnnouncementHandlerAction -> {
                        destinationId = remoteMessage.data["push_announcement_id"]?.toIntOrNull() ?: destinationId
                        intentActivity.flags = Intent.FLAG_ACTIVITY_NO_HISTORY
                        intentActivity.putExtra("push_announcement_id", remoteMessage.data["push_announcement_id"])

                    }

                }

            intentActivity.action = remoteMessage.notification?.clickAction

            //Готовимися создавать уведомление
            notifyBuilder = NotificationCompat.Builder(this, "default")

            notifyBuilder?.setContentTitle(remoteMessage.notification?.title) //Заголовок
            notifyBuilder?.setContentText(remoteMessage.notification?.body) //Текст пуша
            notifyBuilder?.setSmallIcon(R.drawable.ic_notification) //Маленькая иконка
            notifyBuilder?.setLargeIcon(BitmapFactory.decodeResource(this.resources, R.drawable.ic_launcher))
            notifyBuilder?.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
            //Определяем что мы должны будем делать при клике по пушу, например запустить активити

            //РАЗОБРАТЬСЯ С ФЛАГАМИ PendingIntent!
            notifyBuilder?.setContentIntent(PendingIntent.getActivity(this, destinationId, intentActivity, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))

            val notify = notifyBuilder?.build()
            if (notify != null) notify.flags = notify.flags or Notification.FLAG_AUTO_CANCEL

            //Отправим уведомление
            //Идентификатор канала для api 26+
            notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            val idChannel = "default"
            val nameChanel = resources.getString(R.string.app_name)
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel = NotificationChannel(idChannel, nameChanel, importance)
            notificationManager?.createNotificationChannel(notificationChannel)
            notificationManager?.notify(destinationId, notify)


            //Отлавливаем изменения в статусе
            LocalBroadcastManager.getInstance(this).sendBroadcast(intentLocalBroadcast)
        }
    }


}
