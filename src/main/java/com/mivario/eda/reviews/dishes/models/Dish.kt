/*
 * Describes the dish that a review list belongs to, filled by Gson from the JSON keys in the
 * annotations. Any key missing from the reply keeps its default, such as the placeholder name or
 * place id 12.
 */
package com.mivario.eda.reviews.dishes.models

import com.google.gson.annotations.SerializedName

class Dish {

    @SerializedName("discounted_price")
    var discountedPrice: Int = 0

    @SerializedName("review_count")
    var reviewCount: Int = 0

    @SerializedName("id")
    var id: String = ""

    @SerializedName("name")
    var name: String = "Название блюда"

    @SerializedName("sharing")
    var sharing: Sharing = Sharing()

    @SerializedName("place_id")
    var placeId: Int = 12

    @SerializedName("place_name")
    var placeName: String = ""

    @SerializedName("weight")
    var weight: String = ""

    @SerializedName("image_url")
    var imageUrl: String = ""

    @SerializedName("rating")
    var rating: String = ""

    @SerializedName("price")
    var price: String = ""

    @SerializedName("category_id")
    var categoryId: String = ""

    @SerializedName("category_name")
    var categoryName: String = ""


    /**
     * Holds the text and url of the dish's nested sharing object.
     */
    inner class Sharing {

        @SerializedName("text")
        var text: String = ""

        @SerializedName("url")
        var url: String = ""

    }

}
