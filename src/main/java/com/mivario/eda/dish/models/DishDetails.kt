/*
 * Gson model of a dish's full detail view with images, modifiers, energy entries and sharing data;
 * an absent key keeps its empty, zero or false default, and sharing stays null.
 */
package com.mivario.eda.dish.models

import com.google.gson.annotations.SerializedName
import com.mivario.eda.base.SharingData
import com.mivario.eda.dish.models.modifiers.Modifier

class DishDetails {

  @SerializedName("id")
  val id: String = ""

  @SerializedName("name")
  val name: String = ""

  @SerializedName("description")
  val description: String = ""

  @SerializedName("place_id")
  val placeId: String = ""

  @SerializedName("place_name")
  val placeName: String = ""

  @SerializedName("weight")
  val weight: String = ""

  @SerializedName("images_urls")
  val dishImagesUrls: ArrayList<String> = ArrayList()

  @SerializedName("rating")
  val rating: String = ""

  /**
   * price and discountedPrice have private setters, so outside code can only read them and only
   * Gson writes them, through reflection.
   */
  @SerializedName("price")
  var price: Int = 0
    private set

  @SerializedName("discounted_price")
  var discountedPrice: Int = 0
    private set

  /**
   * isFavorited, count, isAvailable and isSpicy are public vars, so callers may change them after
   * parsing.
   */
  @SerializedName("is_favorited")
  var isFavorited: Boolean = false

  @SerializedName("discount_text")
  val discountText: String = ""

  /**
   * Named count here but read from count_in_cart.
   */
  @SerializedName("count_in_cart")
  var count: Int = 0

  @SerializedName("modifiers")
  val modifiers: List<Modifier> = listOf()

  @SerializedName("energy")
  val energy: List<DishEnergy> = listOf()

  @SerializedName("is_available")
  var isAvailable: Boolean = false

  @SerializedName("sharing")
  var sharing: SharingData? = null

  @SerializedName("spicy")
  var isSpicy: Boolean = false

  @SerializedName("warning_text")
  val warningText: String = ""

  @SerializedName("inform_text")
  val informText: String = ""
}
