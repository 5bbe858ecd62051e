package com.mivario.eda.common.gallery.models

/**
 * The photos of place, dish and own reviews are the same model as the order review's photos (same
 * JSON keys, plus the comment shown in the gallery).
 */
typealias ReviewImage = com.mivario.eda.reviews.orders.models.ReviewImage
