/*
 * Gson model of one review; every value, including rating, likes, dislikes and my_vote, is kept as
 * a string with an empty default.
 */
package com.mivario.eda.dish.models

import com.google.gson.annotations.SerializedName

class DishReviewItem {

  @SerializedName("id")
  val id: String = ""

  @SerializedName("rating")
  val rating: String = ""

  @SerializedName("name")
  val name: String = ""

  @SerializedName("comment")
  val comment: String = ""

  @SerializedName("answer")
  val answer: String = ""

  @SerializedName("updated_at")
  val updatedAt: String = ""

  @SerializedName("likes")
  val likes: String = ""

  @SerializedName("dislikes")
  val dislikes: String = ""

  @SerializedName("my_vote")
  val myVote: String = ""

  /**
   * Read from images_url, unlike the images_urls key used in DishReview.
   */
  @SerializedName("images_url")
  val imagesUrls = ArrayList<String>()
}
