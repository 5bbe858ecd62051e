/*
 * Deletes a review image through the shared POST helper. It also uploads a new image as a
 * multipart form and reports progress while the upload runs. The upload skips postRequest and
 * enqueues its own OkHttp call. It writes resultResponse and errorMessage on the network thread.
 * It then posts notifyFailed or notifySucceeded to mainThreadHandler, so listeners are notified on
 * the thread that created the controller.
 */
package com.mivario.eda.reviews.orders.controllers

import android.os.Handler
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.BaseResponse
import com.mivario.eda.base.ErrorResponse
import com.mivario.eda.base.OkResponse
import com.mivario.eda.reviews.orders.controllers.responses.UploadPhotoResponse
import com.mivario.eda.reviews.orders.models.ReviewImage
import io.github.lizhangqu.coreprogress.ProgressHelper
import io.github.lizhangqu.coreprogress.ProgressUIListener
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.Response

class ReviewImagesController : BaseController<Any, ReviewImagesController>() {

    companion object {
        private const val REMOVE_IMAGE_END_POINT = "/review_images/delete_one"
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs this controller.
     * That thread must have one, and the upload callbacks post back to it.
     */
    val mainThreadHandler = Handler()

    fun removeImage(imageId: String) {
        val params = hashMapOf<String, String>()
        params["image_id"] = imageId
        postRequest(REMOVE_IMAGE_END_POINT, params, OkResponse::class.java)
    }

    fun uploadImage(reviewImage: ReviewImage, progressListener: ProgressUIListener) {
        // imageFile is nullable. The image part takes the file's name, and the file itself as its
        // content with a wildcard media type.
        val requestBody = MultipartBody.Builder()
            .setType(MultipartBody.FORM)
            .addFormDataPart("image", reviewImage.imageFile?.name, RequestBody.create(MediaType.parse("*/*"), reviewImage.imageFile))
            .addFormDataPart("order_id", reviewImage.orderId)
            .addFormDataPart("dish_id", reviewImage.dishId)
            .build()

        // Wraps the body so progressListener receives byte-count updates as OkHttp writes it.
        val progressRequestBody = ProgressHelper.withProgress(requestBody, progressListener)

        // Runs synchronously on the caller's thread before the call is queued, so the start notice
        // always precedes any result.
        notifyStarted()

        // getRequestWithCookies supplies the base request builder, and only the POST body is added
        // here.
        val call = httpClient.newCall(
            getRequestWithCookies(BASE_URL + "/review_images/upload_one")
                .post(progressRequestBody)
                .build()
        )
        // OkHttp invokes these callbacks on a background thread, never on the caller's.
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // A transport failure stores a fixed user-facing message instead of the
                // IOException text.
                errorMessage = "Ой, что-то пошло не так. Повторите запрос позже."
                resultResponse = ErrorResponse(errorMessage!!)
                mainThreadHandler.post { notifyFailed() }
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                // An error reply comes back as an ErrorResponse, so the result is typed as BaseResponse.
                @Suppress("UNCHECKED_CAST")
                val result = validateResponse(response, UploadPhotoResponse::class.java as Class<BaseResponse<*>>)
                // Set before posting, so resultResponse is already in place when a listener reacts
                // to the notification.
                resultResponse = result
                mainThreadHandler.post {
                    // The reply decides the outcome: an ErrorResponse leads to failure with its
                    // error text, and any other reply leads to success.
                    if (result.isErrorResponse) {
                        errorMessage = result.error
                        notifyFailed()
                    } else {
                        notifySucceeded()
                    }
                }
            }
        })
    }
}
