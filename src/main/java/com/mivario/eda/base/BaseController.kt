package com.mivario.eda.base

import android.os.AsyncTask
import android.text.TextUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.google.gson.JsonSyntaxException
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.deserializers.MainPageDeserializer
import com.mivario.eda.deserializers.ModifiersDeserializer
import com.mivario.eda.main.controllers.responses.MainPageResponse
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/*
 * Этот класс отвечает за получение и формирование основных данных,
 * с которыми будет работать приложение
 */
abstract class BaseController<ReturnType, Controller> {
    /**
     * Notifications iterate over a copy-on-write list, so a listener may register or unregister
     * from inside a callback without breaking the loop.
     */
    private val dataLoadListeners = CopyOnWriteArrayList<DataLoadListener>()
    var gson: Gson
    var httpClient: OkHttpClient
    var resultResponse: BaseResponse<*>? = null
    var errorMessage: String? = null
    var isWorking: Boolean = false

    @Suppress("UNCHECKED_CAST")
    fun registerListener(listener: DataLoadListener): Controller {
        // A listener already present is not added twice and gets no extra onStarted.
        if (!dataLoadListeners.contains(listener)) {
            dataLoadListeners.add(listener)
            Log.i(TAG, String.format("%s register listener [%s]",
                                     this.javaClass.name,
                                     listener.javaClass.name))
            // A listener that registers while a request is in flight gets onStarted right away, so
            // it does not miss the start of the current load.
            if (isWorking) listener.onStarted(this)
        }
        return this as Controller
    }

    @Suppress("UNCHECKED_CAST")
    fun unregisteredListener(listener: DataLoadListener): Controller {
        if (dataLoadListeners.contains(listener)) {
            dataLoadListeners.remove(listener)
            Log.i(TAG, String.format("%s unregister listener [%s]",
                                     this.javaClass.name,
                                     listener.javaClass.name))
        }
        return this as Controller
    }

    open fun destroy() {
        Log.i(TAG, String.format("%s is destroyed", this.javaClass.name))
    }

    protected fun notifyStarted() {
        for (listener in dataLoadListeners) {
            listener.onStarted(this)
        }
    }

    protected fun notifySucceeded() {
        for (listener in dataLoadListeners) {
            listener.onSucceeded(this)
        }
    }

    @Synchronized
    protected fun notifyFailed() {
        for (listener in dataLoadListeners) {
            listener.onFailed(this)
        }
    }

    init {
        // Main page responses and modifier lists need custom deserializers. The list is matched
        // through ModifierListTypeToken's generic type, not a raw List.
        gson = GsonBuilder()
                .registerTypeAdapter(MainPageResponse::class.java,
                                     MainPageDeserializer())
                .registerTypeAdapter(ModifierListTypeToken().type,
                                     ModifiersDeserializer())
                .create()

        //клиент, который обрабатывает запросы к серверу
        httpClient = OkHttpClient.Builder()
                .connectTimeout(RESPONSE_TIMEOUT, TimeUnit.SECONDS)
                .writeTimeout(RESPONSE_TIMEOUT, TimeUnit.SECONDS)
                .readTimeout(RESPONSE_TIMEOUT, TimeUnit.SECONDS)
                .build()
        Log.i(TAG, String.format("%s is created", this.javaClass.name))
    }

    /*
     * Этот метод отправляет GET запрос на сервер для получения данных
     *
     * @param url - адрес относительно BASE_URL, по которому будет отправлен запрос
     * @param type - класс, в который будет разобран ответ
     */
    protected fun getRequest(url: String, type: Class<*>) {
        // Only one request runs per controller. A call made while isWorking is true is dropped
        // without queuing. isWorking is set in onPreExecute, which runs on the calling thread
        // before execution returns, so an immediate second call already sees true.
        if (!isWorking) GetDataTask(type).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                                            BASE_URL + url)
    }

    /*
     * Этот метод отправляет GET запрос на сервер для получения данных
     *
     * @param url - полный адрес по которому будет отправлен запрос
     * @param type - класс, в который будет разобран ответ
     */
    protected fun getRequestDirectUrl(url: String, type: Class<*>) {
        if (!isWorking) GetDataTask(type).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url)
    }

    /*
     * Этот метод отправляет POST запрос на сервер для получения данных
     *
     * @param url - адрес по которому будет отправлен запрос
     * @param postParams - параметры для запроса
     * @param type - класс, в который будет разобран ответ
     */
    protected fun postRequest(url: String, postParams: HashMap<String, String>, type: Class<*>) {
        if (!isWorking) PostDataTask(postParams, type).executeOnExecutor(
                AsyncTask.THREAD_POOL_EXECUTOR,
                BASE_URL + url)
    }

    /*
     * Этот метод отправляет POST запрос на сервер для получения данных
     *
     * @param url - полный адрес по которому будет отправлен запрос
     * @param postParams - параметры для запроса
     * @param type - класс, в который будет разобран ответ
     */
    protected fun postRequestDirectUrl(url: String, postParams: HashMap<String, String>, type: Class<*>) {
        if (!isWorking) PostDataTask(postParams, type)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                                   url)
    }

    @Suppress("UNCHECKED_CAST")
    open fun getResult(): ReturnType {
        // Returns null until the first request completes. After a failed request, this returns
        // whatever content the ErrorResponse holds.
        return resultResponse?.content as ReturnType
    }

    // Property form of getResult() for the callers that read controller.result.
    val result: ReturnType
        @JvmName("result") get() = getResult()

    protected fun getRequestWithCookies(param: String): Request.Builder {
        Log.i(TAG,
              String.format("%s. city = %s, request = %s",
                            this.javaClass.name,
                            city,
                            param))
        // With the default companion values the header reads
        // "guid=guid;device_id=unknown;version=0;hc=ys". Changing any of these values affects
        // every later request from every controller.
        return Request.Builder().url(param)
                .addHeader("User-Agent", USER_AGENT)
                .addHeader("Cookie",
                           "guid=$guid;"
                           + "device_id=$deviceId;"
                           + "version=$appVersionCode;"
                           + "hc=$city")
    }

    @Suppress("UNCHECKED_CAST")
    @Throws(IOException::class)
    protected fun <T> validateResponse(response: Response, classType: Class<T>): T {
        // Every failure path returns an ErrorResponse through an unchecked cast to T. This works
        // only because T is erased at runtime, and it is why callers treat the result as
        // BaseResponse.
        return try {
            if (response.code() == 200) {
                val body = response.body()!!
                // The body can be read only once, so the string is kept and parsed twice: first as
                // a generic object to look for "error", then as the target class.
                val strRespond = body.string()
                (if (!TextUtils.isEmpty(strRespond)) {
                    val jsonObject = gson.fromJson(strRespond, JsonObject::class.java)
                    //ошибок нет
                    if (jsonObject.get("error") == null) {
                        gson.fromJson(strRespond, classType)
                    }
                    //сервер вернул ошибку
                    else {
                        ErrorResponse(
                                if (!TextUtils.isEmpty(jsonObject.get("error").asString)) jsonObject.get(
                                        "error")
                                        .asString else UNKNOWN_ERROR_TEXT)
                    }
                } else {
                    //пустой ответ от сервера
                    ErrorResponse(NO_DATA_ERROR_TEXT)
                }) as T
            } else {
                //сервер вернул код ответа, отличный от 200
                ErrorResponse(NO_DATA_ERROR_TEXT) as T
            }
        } catch (e: JsonSyntaxException) {
            e.printStackTrace()
            //ошибка при парсинге данных
            ErrorResponse(OTHER_ERROR_TEXT) as T
        }
    }

    /*
     * Этот класс - асинхронный таск для отправки GET запроса
     */
    private inner class GetDataTask<T>(private val classType: Class<T>) : AsyncTask<String, Void, T>() {

        override fun onPreExecute() {
            isWorking = true
            notifyStarted()
        }

        @Suppress("UNCHECKED_CAST")
        override fun doInBackground(vararg params: String): T {
            Log.i(TAG, String.format("%s is loading data...", this@BaseController.javaClass.name))
            try {
                //формирование запроса с добавление в него передачи cookies
                val request = getRequestWithCookies(params[0]).build()

                //получение ответа
                val response: Response = httpClient.newCall(request).execute()
                return validateResponse(response, classType)
            } catch (e: Exception) {
                e.printStackTrace()
                Analytics.trackError("Ошибка обработки данных", e)
                // On GET, network and other exceptions map to CONTENT_ERROR_TEXT.
                return ErrorResponse(CONTENT_ERROR_TEXT) as T
            }
        }

        override fun onPostExecute(result: T) {
            Log.i(TAG, String.format("%s is finishing load data", this@BaseController.javaClass.name))
            // isWorking is cleared before listeners are notified, so a listener can start a new
            // request from its callback.
            isWorking = false
            // Every parsed type must extend BaseResponse. Otherwise this cast throws on the main
            // thread after the background work has finished.
            this@BaseController.resultResponse = result as BaseResponse<*>
            if (result.isErrorResponse()) {
                errorMessage = result.error
                notifyFailed()
            } else {
                notifySucceeded()
            }
        }
    }

    /*
     * Этот класс - асинхронный таск для отправки POST запроса
     */
    private inner class PostDataTask<T>(private val postParams: HashMap<String, String>,
                                        private val classType: Class<T>) : AsyncTask<String, Void, T>() {

        override fun onPreExecute() {
            isWorking = true
            notifyStarted()
        }

        @Suppress("UNCHECKED_CAST")
        override fun doInBackground(vararg params: String): T {
            Log.i(TAG, String.format("%s is loading data...", this@BaseController.javaClass.name))
            //добавляем параметры в запрос
            val builder = FormBody.Builder()
            // Form fields follow HashMap iteration order, so parameter order in the body is not
            // fixed.
            for ((key, value) in postParams) {
                builder.add(key, value)
            }
            val body = builder.build()
            try {
                //добавляем cookies
                val request = getRequestWithCookies(params[0])
                        .post(body).build()
                val response = httpClient.newCall(request).execute()
                return validateResponse(response, classType)
            } catch (e: Exception) {
                e.printStackTrace()
                Analytics.trackError("Ошибка обработки данных", e)
                // On POST, the same exceptions map to OTHER_ERROR_TEXT.
                return ErrorResponse(OTHER_ERROR_TEXT) as T
            }
        }

        override fun onPostExecute(result: T) {
            Log.i(TAG, String.format("%s is finishing load data", this@BaseController.javaClass.name))
            isWorking = false
            this@BaseController.resultResponse = result as BaseResponse<*>
            if (result.isErrorResponse()) {
                errorMessage = result.error
                notifyFailed()
            } else {
                notifySucceeded()
            }
        }
    }

    companion object {
        const val TAG = "APP_DATA_CONTROLLER"

        //тексты ошибок
        const val CONTENT_ERROR_TEXT = "Не удалось обработать данные. Повторите запрос позже."
        const val NO_DATA_ERROR_TEXT = "Не удалось получить данные. Повторите запрос позже."
        const val OTHER_ERROR_TEXT = "Ой, что-то пошло не так. Повторите запрос позже."
        const val UNKNOWN_ERROR_TEXT = "Неизвестная ошибка. Повторите запрос позже."

        //таймаут на ожидание получение ответа от сервера (в секундах)
        const val RESPONSE_TIMEOUT: Long = 15

        //данные для запросов к серверу
        var guid = "guid"
        /**
         * These request values are shared by all controllers because they live in the companion
         * object.
         */
        var city = "ys"
        var appVersionCode: Int = 0
        const val USER_AGENT = "AndroidEdaApp"
        /**
         * This must be assigned before getRequest or postRequest is called, otherwise reading it
         * throws UninitializedPropertyAccessException.
         */
        lateinit var BASE_URL: String
        var deviceId: String = "unknown"
    }
}
