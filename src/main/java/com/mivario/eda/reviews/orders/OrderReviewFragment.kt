/*
 * Loads one order's review through a controller and uses a view flipper to show loading (child 0),
 * the review forms (child 1) or an error (child 2). Photos can be attached to a dish review from
 * the camera or the gallery, and the finished review is posted through a second controller.
 * onCreate reads the order id and restores the chosen dish and the camera URI. onActivityCreated
 * registers this fragment and starts the load, and onSucceeded fills a new adapter with divider,
 * place and dish items. An attach click stores dishId, then the permission checks end in a chooser
 * launch. Its result resizes each image and adds it to the adapter under that dishId.
 */
package com.mivario.eda.reviews.orders

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.mivario.eda.R
import com.mivario.eda.analytics.Analytics
import com.mivario.eda.base.BaseController
import com.mivario.eda.base.BaseFragment
import com.mivario.eda.base.DataLoadListener
import com.mivario.eda.base.DialogProgressFragment
import com.mivario.eda.base.FileUtils
import com.mivario.eda.reviews.orders.adapters.ReviewsFormsAdapter
import com.mivario.eda.reviews.orders.controllers.OrderReviewController
import com.mivario.eda.reviews.orders.models.DishReviewItem
import com.mivario.eda.reviews.orders.models.OrderReview
import com.mivario.eda.reviews.orders.models.ReviewImage
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The DataLoadListener callbacks come from reviewController and switch the flipper between its
 * three children.
 */
class OrderReviewFragment : BaseFragment(), DataLoadListener {

    /**
     * Used only for loading; every send creates its own controller, so post callbacks never reach
     * this fragment's listener methods.
     */
    private var reviewController: OrderReviewController = OrderReviewController()
    private var orderId: String? = null
    private lateinit var flipper: ViewFlipper
    private lateinit var retryButton: Button
    private lateinit var errorMessage: TextView
    private lateinit var reviewsFormsList: RecyclerView
    private lateinit var reviewsRules: TextView
    private lateinit var sendReviewButton: Button
    private lateinit var orderReview: OrderReview
    private lateinit var reviewsFormsAdapter: ReviewsFormsAdapter
    /**
     * The dish whose attach button was last pressed; every image in the next chooser result is
     * attached to it. It stays empty until the first click.
     */
    private var dishId: String = ""
    /**
     * Set by createCameraIntent before the chooser opens. A non-null value is what lets an OK
     * result with no data URI count as a camera shot.
     */
    private var cameraImageUri: Uri? = null
    private var cameraImageFile: File? = null
    /**
     * Holds at most one result that arrived before the adapter existed; onSucceeded replays it and
     * clears it.
     */
    private var pendingChooserResult: ActivityResult? = null

    private val mediaChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        // When the screen was made again while the picker was open, the result can come before
        // the review is loaded again; it is then handled in onSucceeded.
        if (::reviewsFormsAdapter.isInitialized) handleFileChooserResult(result.resultCode, result.data)
        else pendingChooserResult = result
    }

    /**
     * Non-OK results such as a cancel are ignored and leave cameraImageUri as it is. The gallery
     * branch wins whenever the intent carries a URI or clip data. The camera branch needs a saved
     * URI and no data URI. For example, a camera app that returns a null intent with a saved URI
     * takes the camera branch. Every branch clears cameraImageUri, so a later gallery pick is not
     * mistaken for a camera shot.
     */
    private fun handleFileChooserResult(resultCode: Int, result: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            val isGalleryResult = result?.data != null || result?.clipData != null
            val isCameraResult = cameraImageUri != null && (result?.data == null)

            when {
                isGalleryResult -> {
                    handleGalleryResult(result)
                    cameraImageUri = null
                }
                isCameraResult -> {
                    handleCameraResult()
                    cameraImageUri = null
                }
                else -> {
                    // Reached on an OK result with no data, no clip data and no saved camera URI.
                    // This happens, for example, after the gallery-only chooser.
                    Toast.makeText(requireContext(), "Не удалось определить источник изображения", Toast.LENGTH_SHORT).show()
                    cameraImageUri = null
                }
            }
        }
    }

    /**
     * The camera wrote the photo into the file behind the saved FileProvider URI. That URI is
     * resized through FileUtils and turned into a path, then wrapped with the current dish and
     * order ids. Does nothing when no URI is saved.
     */
    private fun handleCameraResult() {
        cameraImageUri?.let { uri ->
            val outputUri = FileUtils.getResizedImageUri(requireContext(), uri, 1920, 80)
            val imagePath = FileUtils.getImagePath(requireContext(), outputUri)
            reviewsFormsAdapter.
                addPhotoToDishReview(ReviewImage(dishId, orderReview.orderId, File(imagePath)))
        }
    }


    /**
     * A multiple selection arrives as clipData and a single pick as data, and clipData is checked
     * first. The elvis branch runs only when clipData is null, because the loop block yields Unit.
     * Three selected photos give three ReviewImage objects, in clip order, all for the same
     * dishId.
     */
    private fun handleGalleryResult(result: Intent?) {
        result?.let { intent ->
            intent.clipData?.let { clipData ->
                val count = clipData.itemCount
                for (i in 0 until count) {
                    val imageUri = clipData.getItemAt(i).uri!!
                    val outputUri = FileUtils.getResizedImageUri(requireContext(), imageUri, 1920, 80)
                    val imagePath = FileUtils.getImagePath(requireContext(), outputUri)
                    reviewsFormsAdapter.addPhotoToDishReview(
                        ReviewImage(
                            dishId,
                            orderReview.orderId,
                            File(imagePath)
                        )
                    )
                }
            }
                ?: intent.data?.let { imageUri ->
                    val outputUri = FileUtils.getResizedImageUri(requireContext(), imageUri, 1920, 80)

                    val imagePath = FileUtils.getImagePath(requireContext(), outputUri)
                    reviewsFormsAdapter.addPhotoToDishReview(
                        ReviewImage(
                            dishId,
                            orderReview.orderId,
                            File(imagePath)
                        )
                    )
                }
        }
    }

    /**
     * After a grant it goes straight to the chooser with camera, with no further storage request.
     * After a denial the chooser still opens without the camera entry, and a toast explains why.
     */
    private val requestCameraPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            launchMediaChooserWithCamera()
        } else {
            launchMediaChooserWithoutCamera()
            Toast.makeText(requireContext(), "Доступ к камере запрещен", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * On denial no chooser opens at all; only the toast is shown.
     */
    private val requestStoragePermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        if (isGranted) {
            // Storage is asked for only when camera permission is already held.
            launchMediaChooserWithCamera()
        } else {
            Toast.makeText(requireContext(), "Доступ к галерее запрещен", Toast.LENGTH_SHORT).show()
        }
    }

    // Функция запуска диалога выбора изображения
    private fun launchMediaChooser() {
        // Without this reset, a URI from an earlier attempt could be read as a camera shot when
        // this launch builds no camera intent.
        cameraImageUri = null // Сброс предыдущего URI
        // From API 29 only the camera permission is checked before the chooser; storage is never
        // requested there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10+ - сразу проверяем камеру
            checkCameraPermission()
        } else {
            // Старые версии - проверяем разрешения на камеру и хранилище
            checkCameraAndStoragePermissions();
        }
    }

    /**
     * Both permissions held opens the chooser at once. Camera alone asks for storage. Storage
     * alone, or neither, asks for camera, and a camera grant then opens the chooser without asking
     * for storage.
     */
    private fun checkCameraAndStoragePermissions() {
        // Проверяем разрешение на камеру
        val cameraGranted = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED

        // Проверяем разрешение на чтение хранилища (для старых версий)
        val storageGranted = ContextCompat.checkSelfPermission(requireContext(),
            Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED


        when {
            cameraGranted && storageGranted -> {
                // Все разрешения есть - показываем диалог выбора
                launchMediaChooserWithCamera()
            }
            cameraGranted -> {
                // Только камера есть
                requestStoragePermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            storageGranted -> {
                // Только хранилище есть
                requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
            else -> {
                // Нет обоих разрешений
                requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }

    /**
     * The gallery pick is the chooser's main target, and camera capture is added as an extra
     * initial entry. Building the camera intent sets cameraImageUri as a side effect, before the
     * chooser is shown.
     */
    private fun launchMediaChooserWithCamera() {
        // Создаем intent для галереи/файлового менеджера
        val galleryIntent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }

        // Создаем intent для камеры (если на устройстве есть камера)
        val cameraIntent = if (requireContext().packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY)) {
            createCameraIntent()
        } else {
            null
        }

        // Создаем общий chooser
        val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, galleryIntent)
            putExtra(Intent.EXTRA_TITLE, "Выберите источник изображения")

            // Добавляем камеру в начальные интенты
            if (cameraIntent != null) {
                // The camera intent is listed next to the apps that answer the gallery intent.
                putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
            }
        }

        mediaChooserLauncher.launch(chooserIntent)
    }

    /**
     * Used only after the camera permission was denied. No camera URI is saved, so an OK result
     * must carry data to be used.
     */
    private fun launchMediaChooserWithoutCamera() {
        // Простой интент для выбора из галереи/файлов
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "image/*"
            putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }

        val chooserIntent = Intent(Intent.ACTION_CHOOSER).apply {
            putExtra(Intent.EXTRA_INTENT, intent)
            putExtra(Intent.EXTRA_TITLE, "Выберите изображение")
        }

        mediaChooserLauncher.launch(chooserIntent)
    }

    private fun checkCameraPermission() {
        when {
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED -> {
                // Разрешение уже есть - запускаем выбор с камерой
                launchMediaChooserWithCamera()
            }
            else -> {
                // Запрашиваем разрешение
                requestCameraPermissionLauncher.launch(Manifest.permission.CAMERA)
            }
        }
    }

    /**
     * If no activity resolves ACTION_IMAGE_CAPTURE, the intent is still returned but gets no
     * output extra and no saved URI. An IOException from createImageFile yields null, and the
     * chooser then shows no camera entry. The authority must match a declared FileProvider, or
     * getUriForFile throws IllegalArgumentException, which this catch does not handle.
     */
    private fun createCameraIntent(): Intent? {
        return try {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            // Создаем файл для сохранения фото
            takePictureIntent.resolveActivity(requireContext().packageManager)?.also {
                val photoFile = createImageFile()

                val photoURI = FileProvider.getUriForFile(
                    requireContext(),
                    "${requireContext().packageName}.provider",
                    photoFile
                )

                // Сохраняем URI для последующего использования
                cameraImageUri = photoURI
                cameraImageFile = photoFile

                // With EXTRA_OUTPUT the camera writes the image into photoFile, so the picture is
                // read back through cameraImageUri and not from the returned intent. The grant
                // flags let the camera app write to this provider URI.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
                takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            }

            takePictureIntent
        } catch (ex: IOException) {
            null
        }
    }

    /**
     * Names look like JPEG_ plus a yyyyMMdd_HHmmss stamp plus an underscore, then the random part
     * added by createTempFile and .jpg. They are placed in the app's external pictures directory.
     * If getExternalFilesDir returns null, createTempFile falls back to the default temporary
     * directory.
     */
    @Throws(IOException::class)
    private fun createImageFile(): File {
        val timeStamp: String = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(Date())
        val storageDir: File? = requireContext().getExternalFilesDir(Environment.DIRECTORY_PICTURES)
        return File.createTempFile(
            "JPEG_${timeStamp}_",
            ".jpg",
            storageDir
        )
    }

    /**
     * Registration here pairs with the removal in onDestroy. The load starts again each time this
     * callback runs. The cast requires an AppCompatActivity host, and toolbar was already assigned
     * in onCreateView.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        reviewController.registerListener(this)
        reviewController.getReview(orderId)
        (activity as AppCompatActivity).setSupportActionBar(toolbar)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Tracked on every onCreate, including recreation.
        Analytics.trackEvent("Отзыв о заказе", mapOf("Просмотр" to ""))

        // Comes from newInstance and may be null; it is passed unchanged to getReview and shown in
        // the title.
        orderId = arguments?.getString(ORDER_ID)
        // On a fresh start there is no saved state, so dishId is empty and no camera URI is
        // expected.
        dishId = savedInstanceState?.getString(DISH_ID) ?: ""
        cameraImageUri = savedInstanceState?.getParcelable(CAMERA_IMAGE_URI)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The picker may answer a new instance of this screen, which needs the dish and the
        // camera file.
        outState.putString(DISH_ID, dishId)
        outState.putParcelable(CAMERA_IMAGE_URI, cameraImageUri)
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends load callbacks on this fragment; the isAdded checks cover callbacks that arrive
        // before this.
        reviewController.unregisteredListener(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_review, container, false)
        toolbar = view.findViewById(R.id.toolbar)

        // Tapping the toolbar scrolls the form list back to the top.
        toolbar?.setOnClickListener {
            reviewsFormsList.smoothScrollToPosition(0)
        }

        flipper = view.findViewById(R.id.flipper)
        retryButton = view.findViewById(R.id.retry_button)
        errorMessage = view.findViewById(R.id.error_text)
        // A retry repeats the load, and its onStarted switches back to the loading child.
        retryButton.setOnClickListener {
            reviewController.getReview(orderId)
        }

        reviewsFormsList = view.findViewById(R.id.reviews_forms_list)
        reviewsFormsList.layoutManager = LinearLayoutManager(context)

        // The rules text is wrapped in a link, and LinkMovementMethod makes it clickable in the
        // TextView.
        val rulesContent = "<a href=\"https://reviews-portal.example/terms/reviews/\">" + getString(R.string.reviews_rules) + "</a>"
        reviewsRules = view.findViewById(R.id.reviews_rules)
        reviewsRules.text = HtmlCompat.fromHtml(rulesContent, HtmlCompat.FROM_HTML_MODE_COMPACT)
        reviewsRules.movementMethod = LinkMovementMethod.getInstance()

        sendReviewButton = view.findViewById(R.id.send_review_Button)
        // Only a form that passes checkForm is posted. The anonymous listener removes itself on
        // success and on failure. isAdded guards the UI because the fragment may already be
        // detached when the post finishes.
        sendReviewButton.setOnClickListener {

            Analytics.trackEvent("Отзыв о заказе", mapOf("Нажатие кнопки" to sendReviewButton.text))

            if (checkForm()) {
                OrderReviewController()
                    .registerListener(
                        object : DataLoadListener {
                            override fun onStarted(controller: BaseController<*, *>) {
                                if (isAdded) {
                                    showSendReviewProgress()
                                }
                            }

                            override fun onSucceeded(controller: BaseController<*, *>) {
                                controller.unregisteredListener(this)

                                Analytics.trackEvent("Отзыв о заказе", mapOf("Отзыв отправлен" to ""))

                                if (isAdded) {
                                    hideSendReviewProgress()
                                    Toast.makeText(
                                        activity,
                                        "Спасибо за отзыв",
                                        Toast.LENGTH_LONG
                                    )
                                        .show()
                                    // Closing the screen after success relies on the host's back
                                    // handling.
                                    activity?.onBackPressed()
                                }
                            }

                            override fun onFailed(controller: BaseController<*, *>) {
                                controller.unregisteredListener(this)
                                if (isAdded) {
                                    hideSendReviewProgress()
                                    Toast.makeText(
                                        context,
                                        controller.errorMessage,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                        })
                    .postReview(orderReview)
            }
        }

        return view
    }

    /**
     * The tag links this dialog to hideSendReviewProgress, which looks it up in the same child
     * fragment manager.
     */
    fun showSendReviewProgress() {
        val fragment = DialogProgressFragment.newInstance("Отправка отзыва", "Пожалуйста подождите", false)
        fragment.show(childFragmentManager, "send_review_progress")
    }

    // Скрыть индикатор загрузки
    fun hideSendReviewProgress() {
        val fragment = childFragmentManager.findFragmentByTag("send_review_progress") as? DialogFragment
        fragment?.dismiss()
    }

    /**
     * Only the place review is validated: first a rating above zero, then a comment that is not
     * blank after trim. Dish reviews are not checked. Rating 4 with a comment of spaces shows the
     * second alert and returns false.
     */
    private fun checkForm(): Boolean {
        val placeReviewItem = reviewsFormsAdapter.getPlaceReview()

        if (placeReviewItem.yourRating <= 0)
            showAlert("Необходимо оценить заведение", "Внимание", context)
        else if (placeReviewItem.yourComment.trim().isEmpty())
            showAlert("Вы должны написать мнение о заведении", "Внимание", context)
        else
            return true

        return false
    }

    /**
     * Child 0 is the loading view, shown for the first load and for each retry.
     */
    override fun onStarted(controller: BaseController<*, *>) {
        if (isAdded) {
            flipper.displayedChild = 0
        }
    }

    override fun onSucceeded(controller: BaseController<*, *>) {
        // reviewsFormsAdapter and orderReview are lateinit and first set here; sending before a
        // successful load would throw, and a picker result that comes earlier waits for it.
        if (isAdded && controller.result is OrderReview) {
            // This fragment registers itself only on reviewController, so its result matches the
            // controller that was checked.
            orderReview = reviewController.result as OrderReview

            // Priority order: a review that can still be written, then the user's own review, then
            // someone else's.
            toolbar?.title = if (orderReview.isCanBeReviewed)
                "Оценить заказ #" + orderId
            else if (orderReview.isReviewOwner) {
                "Мой отзыв"
            } else {
                "Отзыв пользователя"
            }

            sendReviewButton.visibility = if (orderReview.isCanBeReviewed) View.VISIBLE else View.GONE
            reviewsRules.visibility = if (orderReview.isCanBeReviewed) View.VISIBLE else View.GONE
            // A new adapter is built on each successful load, so a reload fills the list from
            // scratch.
            reviewsFormsAdapter = ReviewsFormsAdapter(context, orderReview.isCanBeReviewed)
            reviewsFormsList.adapter = reviewsFormsAdapter

            val placeReviewDividerText = if (orderReview.isCanBeReviewed) "Оценить заведение" else "Отзыв о заведении"
            // The list order is the place divider, the place review, and then the dish divider
            // followed by every dish review.
            reviewsFormsAdapter.items.add(ReviewsFormsAdapter.DividerTextItem(placeReviewDividerText))
            reviewsFormsAdapter.items.add(orderReview.placeReview)

            // More than one dish gives the plural text. Exactly one gives the singular. With zero
            // dishes the text is computed but never added, because the block below is skipped.
            val dishesReviewsDividerText = if (orderReview.dishesReviews.size > 1) {
                if (!orderReview.isCanBeReviewed) {
                    "Отзывы о блюдах"
                }
                else {
                    "Оценить блюда"
                }
            }
            else {
                if (!orderReview.isCanBeReviewed) {
                    "Отзыв о блюде"
                }
                else {
                    "Оценить блюдо"
                }
            }

            if (!orderReview.dishesReviews.isEmpty()) {
                reviewsFormsAdapter.items.add(ReviewsFormsAdapter.DividerTextItem(dishesReviewsDividerText))
                reviewsFormsAdapter.items.addAll(orderReview.dishesReviews)
            }

            // An attach click records the dish first, because the chooser result reads dishId when
            // it arrives later.
            reviewsFormsAdapter.reviewsAdapterEventsListener = (object : ReviewsFormsAdapter.ReviewsAdapterEventsListener {
                override fun onAttachImageClick(dishReviewItem: DishReviewItem) {
                    dishId = dishReviewItem.id
                    launchMediaChooser()
                }
            })
            // Replayed only now that orderReview and the adapter exist. dishId and cameraImageUri
            // have already come back from saved state.
            pendingChooserResult?.let { handleFileChooserResult(it.resultCode, it.data) }
            pendingChooserResult = null
            // Child 1 is the form list.
            flipper.displayedChild = 1
        }
    }

    /**
     * While the form (child 1) is shown, a failure leaves it as it is. From loading or error, it
     * switches to child 2 with the controller's message.
     */
    override fun onFailed(controller: BaseController<*, *>) {
        if (isAdded) {
            if (flipper.displayedChild != 1) {
                flipper.displayedChild = 2
                errorMessage.text = controller.errorMessage
            }
        }
    }

    companion object {

        /**
         * Keys for the arguments bundle and for saved instance state.
         */
        private const val ORDER_ID = "order_id"
        private const val DISH_ID = "dish_id"
        private const val CAMERA_IMAGE_URI = "camera_image_uri"

        /**
         * The order id goes into the arguments, so it survives recreation and onCreate can read it
         * again.
         */
        @JvmStatic fun newInstance(orderId: String?): OrderReviewFragment {
            val fragment = OrderReviewFragment()
            val bundle = Bundle()
            bundle.putString(ORDER_ID, orderId)
            fragment.arguments = bundle
            return fragment
        }
    }
}
