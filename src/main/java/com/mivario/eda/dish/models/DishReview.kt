/*
 * Gson model of a dish's review page: the dish itself, image urls with a total kept as text,
 * offset and total counters, and the list of review items.
 */
package com.mivario.eda.dish.models

import com.google.gson.annotations.SerializedName

class DishReview {

  @SerializedName("dish")
  var dish: DishDetails? = null
    private set

  @SerializedName("images_total")
  val imagesTotalCount: String = ""

  @SerializedName("images_urls")
  val imagesUrls = ArrayList<String>()

  @SerializedName("offset")
  var offset : Int = 0
    private set

  @SerializedName("total")
  var total : Int = 0
    private set

  @SerializedName("reviews")
  val dishReviewsList = ArrayList<DishReviewItem>()
}
