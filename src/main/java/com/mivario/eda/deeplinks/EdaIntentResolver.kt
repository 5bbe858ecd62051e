/*
 * Turns an incoming link into the Intent that opens the matching screen. enrichIntent tests the
 * URI string against the companion patterns in a fixed order, and the first branch that matches
 * wins. Most branches pass a fresh Intent for the target activity through the parent's
 * enrichIntent and then add extras such as dish_id, place_id, a cuisine id or order_id. For review
 * links and long or short place links, verifyLink checks the parsed parts against lists held by
 * Slinger, and a true result hands back the resolver's own resolvedIntent without extras. The
 * order of the branches matters because the patterns overlap, and PATTERN_MAIN is contained in
 * nearly every link.
 */
package com.mivario.eda.deeplinks

import android.content.Intent
import android.net.Uri

import androidx.appcompat.app.AppCompatActivity

import com.mivario.eda.base.Log
import com.mivario.eda.deeplinks.slinger.IntentResolver
import com.mivario.eda.deeplinks.slinger.RedirectRule
import com.mivario.eda.deeplinks.slinger.Slinger
import com.mivario.eda.dish.DishDetailsActivity
import com.mivario.eda.dish.DishDiscountsActivity
import com.mivario.eda.main.MainActivity
import com.mivario.eda.orders.OrderActivity
import com.mivario.eda.place.PlaceDetailsActivity
import com.mivario.eda.place.PlacesNewActivity
import com.mivario.eda.reviews.places.PlaceReviewsActivity

class EdaIntentResolver(activity: AppCompatActivity?) : IntentResolver(activity) {
    private val rules: List<RedirectRule> = listOf()

    /**
     * Each of these builders pairs an explicit Intent for one activity with a URL pattern into a
     * RedirectRule.
     */
    private fun getRedirectRuleForDishDetails(activity: AppCompatActivity): RedirectRule {
        return RedirectRule.builder().intent(
            Intent(activity, DishDetailsActivity::class.java)
        ).pattern(PATTERN_FOR_DISH_DETAILS_ACTIVITY).build()
    }

    private fun getRedirectRuleForPlaceDetails(activity: AppCompatActivity): RedirectRule {
        return RedirectRule.builder().intent(
            Intent(activity, PlaceDetailsActivity::class.java)
        ).pattern(PATTERN_FOR_PLACE_ACTIVITY).build()
    }

    private fun getRedirectRuleForMainPage(activity: AppCompatActivity): RedirectRule {
        return RedirectRule.builder().intent(
            Intent(activity, MainActivity::class.java)
        ).pattern(PATTERN_MAIN).build()
    }

    private fun getRedirectRuleForDishDiscounts(activity: AppCompatActivity): RedirectRule {
        return RedirectRule.builder().intent(
            Intent(activity, DishDiscountsActivity::class.java)
        ).pattern(PATTERN_DISCOUNTS).build()
    }

    override fun getRules(): Iterable<RedirectRule> {
        return rules
    }

    override fun enrichIntent(
        parentActivity: AppCompatActivity?,
        resolvedIntent: Intent?,
        originatingUri: Uri?,
    ): Intent {

        Log.d("EdaIntentResolver", originatingUri.toString())

        // A "#dish=" fragment anywhere in the link takes precedence over every other pattern. For
        // example, a place link ending in "#dish=42" gives dish_id "42", while a link ending in a
        // non-digit gives null.
        return if (PATTERN_FOR_DISH_DETAILS_ACTIVITY.toRegex()
                .containsMatchIn(originatingUri.toString())
        ) {
            Log.d("EdaIntentResolver", "Dish found")
            // The dish id is the trailing number of the link
            var dishId = "(\\d+)\$".toRegex().find(
                originatingUri.toString()
            )?.value

            super.enrichIntent(
                parentActivity,
                Intent(parentActivity, DishDetailsActivity::class.java),
                originatingUri
            )
                .putExtra("dish_id", dishId)
        } else if (PATTERN_DISCOUNTS.toRegex().containsMatchIn(originatingUri.toString())) {
            Log.d("EdaIntentResolver", "Discounts link found")

            super.enrichIntent(
                parentActivity,
                Intent(parentActivity, DishDiscountsActivity::class.java),
                originatingUri
            )
        } else if (PATTERN_NEW_PLACES.toRegex().containsMatchIn(originatingUri.toString())) {
            Log.d("EdaIntentResolver", "NewPlaces link found")

            super.enrichIntent(
                parentActivity,
                Intent(parentActivity, PlacesNewActivity::class.java),
                originatingUri
            )
        } else if (PATTERN_PAYMENT_SUCCESS.toRegex()
                .containsMatchIn(originatingUri.toString())) {
            Log.d("EdaIntentResolver", "Payment success found")

            // Success and fail links both open OrderActivity with MNT_TRANSACTION_ID as order_id,
            // and getQueryParameter yields null when that parameter is missing.
            val value = originatingUri?.getQueryParameter("MNT_TRANSACTION_ID")

            super.enrichIntent(
                parentActivity,
                Intent(parentActivity, OrderActivity::class.java),
                originatingUri
            )
                .putExtra("order_id", value)
        } else if (PATTERN_PAYMENT_FAIL.toRegex().containsMatchIn(originatingUri.toString())) {
            Log.d("EdaIntentResolver", "Payment fail found")

            val value = originatingUri?.getQueryParameter("MNT_TRANSACTION_ID")

            super.enrichIntent(
                parentActivity,
                Intent(parentActivity, OrderActivity::class.java),
                originatingUri
            )
                .putExtra("order_id", value)
        } else if (PATTERN_FOR_PLACE_DETAILS_WITH_CUISINE_ACTIVITY.toRegex()
                .containsMatchIn(originatingUri.toString())
        ) {
            Log.d("EdaIntentResolver", "Place with Cuisine found")

            // This branch's pattern requires the link to end in "cuisine=<digits>", so for
            // ".../pizza-place/?cuisine=7" this finds "7". The name below splits the whole link on
            // "/" into five parts: scheme, empty, host, slug and query. It then takes index 5 - 2
            // = 3, which is "pizza-place".
            val cuisineId = "(\\d+)\$".toRegex().find(
                originatingUri.toString()
            )?.value

            // The place name is the path segment before the cuisine part, if any
            val name = "^.+delivery.example/(\\S+)".toRegex().find(
                originatingUri.toString()
            )?.value?.split("/")?.get(
                "^.+delivery.example/(\\S+)".toRegex()
                    .find(
                        originatingUri.toString()
                    )?.value?.split("/")?.size?.minus(
                        if (cuisineId.isNullOrEmpty()) 1 else 2
                    ) ?: 0
            )

            super.enrichIntent(
                parentActivity,
                Intent(parentActivity, PlaceDetailsActivity::class.java),
                originatingUri
            )
                .putExtra("place_id", name)
                .putExtra(PlaceDetailsActivity.CUISINE_ID, cuisineId)

        } else if (PATTERN_FOR_PLACE_REVIEWS_ACTIVITY.toRegex()
                .containsMatchIn(originatingUri.toString())
        ) {
            Log.d("EdaIntentResolver", "Reviews for place found")

            // find returns a match here because the same pattern has just matched. Group 1 is the
            // place path, and group 3 is the order value, which is empty when there is no ?order=.
            // For ".../pizza-place/reviews?order=new" this gives "pizza-place" and "new".
            val linkMatch = Regex(PATTERN_FOR_PLACE_REVIEWS_ACTIVITY)
                .find(originatingUri.toString())!!

            val srcUrl = linkMatch.groupValues[1]
            val sortType = linkMatch.groupValues[3]

            // Unlike the link branches below, this passes the whole URI as the url argument and
            // the place path as the item. A true result keeps resolvedIntent.
            if (verifyLink(originatingUri.toString(), srcUrl)) {
                return super.enrichIntent(
                    parentActivity,
                    resolvedIntent,
                    originatingUri
                )
            }

            super.enrichIntent(
                parentActivity,
                Intent(parentActivity, PlaceReviewsActivity::class.java),
                originatingUri
            )
                .putExtra("place_id", srcUrl)
                .putExtra("sort_type", sortType)
        } else if (PATTERN_FOR_PLACE_ABOUT.toRegex().containsMatchIn(originatingUri.toString())) {
            Log.d("EdaIntentResolver", "Place about link found")

            // Group 1 is the place slug, which is sent with show_info_flag set to true.
            val linkMatch = Regex(PATTERN_FOR_PLACE_ABOUT)
                .find(originatingUri.toString())!!

            var srcUrl = linkMatch.groupValues[1]

            super.enrichIntent(
                parentActivity,
                Intent(parentActivity, PlaceDetailsActivity::class.java),
                originatingUri
            )
                .putExtra("place_id", srcUrl)
                .putExtra("show_info_flag", true)
        } else if (PATTERN_FOR_LONG_LINK.toRegex().containsMatchIn(originatingUri.toString())) {
            Log.d("EdaIntentResolver", "Long link found")

            // Reached when a slash follows the place slug, as in ".../pizza-place/"; links ending
            // in "/?cuisine=<digits>" were already taken by the earlier cuisine branch. Group 1 is
            // the base up to the slug and group 2 is the slug "pizza-place". Group 6 holds the
            // cuisine digits, which are empty here, so only place_id is sent.
            val linkMatch = Regex(PATTERN_FOR_LONG_LINK)
                .find(originatingUri.toString())!!

            val srcUrl = linkMatch.groupValues[1]
            val name = linkMatch.groupValues[2]
            val cuisineId = linkMatch.groupValues[6]

            // Verified slugs, such as listed cuisines, or any topic URL keep resolvedIntent
            // instead of opening a place.
            if (verifyLink(srcUrl, name)) {
                return super.enrichIntent(
                    parentActivity,
                    resolvedIntent,
                    originatingUri
                )
            }

            // groupValues gives "" for a group that took no part in the match, so this test only
            // ever sees empty strings, never null.
            if (cuisineId.isNullOrEmpty()) {
                Log.i("EdaIntentResolver", "Cuisine id isNullOrEmpty")

                super.enrichIntent(
                    parentActivity,
                    Intent(parentActivity, PlaceDetailsActivity::class.java),
                    originatingUri
                )
                    .putExtra("place_id", name)
            } else {
                Log.i("EdaIntentResolver", "Cuisine id not NullOrEmpty")

                super.enrichIntent(
                    parentActivity,
                    Intent(parentActivity, PlaceDetailsActivity::class.java),
                    originatingUri
                )
                    .putExtra("place_id", name)
                    .putExtra(PlaceDetailsActivity.CUISINE_ID, cuisineId)
            }
        } else if (PATTERN_FOR_SHORT_LINK.toRegex().containsMatchIn(originatingUri.toString())) {
            Log.d("EdaIntentResolver", "Short link found")

            // Reached for a slug with no trailing slash, such as ".../pizza-place". The fallback
            // values apply only if find returns null.
            val linkMatch = Regex(PATTERN_FOR_SHORT_LINK)
                .find(originatingUri.toString())

            val srcUrl = linkMatch?.groupValues?.get(1) ?: "https://delivery.example/search"
            val name = linkMatch?.groupValues?.get(2) ?: ""

            Log.d("EdaIntentResolver", "url = $srcUrl, item = $name")

            if (verifyLink(srcUrl, name)) {
                return super.enrichIntent(
                    parentActivity,
                    resolvedIntent,
                    originatingUri
                )
            }

            // place_id comes from the encoded path with every slash removed, so "/pizza-place"
            // becomes "pizza-place", rather than from group 2.
            val cleanName = originatingUri?.encodedPath.orEmpty()
                .replace("/", "")

            Log.d("EdaIntentResolver", "Name: $cleanName")

            super.enrichIntent(
                parentActivity,
                Intent(parentActivity, PlaceDetailsActivity::class.java),
                originatingUri
            )
                .putExtra("place_id", cleanName)
        } else if (PATTERN_MAIN.toRegex().containsMatchIn(originatingUri.toString())) {
            // Only links that no earlier pattern took arrive here, such as the bare site root with
            // a trailing slash, because the short-link pattern needs at least one slug character.
            Log.d("EdaIntentResolver", "Main link found")

            super.enrichIntent(
                parentActivity,
                Intent(parentActivity, MainActivity::class.java),
                originatingUri
            )
        } else {
            // Any other URI keeps the intent the resolver was given.
            super.enrichIntent(parentActivity, resolvedIntent, originatingUri)
        }
    }

    /**
     * Returns true when a link should keep resolvedIntent. That happens for a url in
     * Slinger.exceptionUrls, or for any url in Slinger.topics whatever the item, since every when
     * branch and the fallthrough return true. It also happens for an item in Slinger.cuisinesList;
     * every other case returns false.
     */
    private fun verifyLink(url: String, item: String): Boolean {
        if (url in Slinger.exceptionUrls) {
            Log.i("EdaIntentResolver", "exception -> валим")
            return true
        }

        if (url in Slinger.topics) {
            Log.i("EdaIntentResolver", "topic -> идем в раздел")
            when (item) {
                "recommendations" -> return item == "recommendations"
                "politics" -> return item == "politics"
                "reviews" -> return item == "reviews"
                "orders" -> return item == "orders"
                "cart" -> return item == "cart"
            }
            return true
        }

        if (item in Slinger.cuisinesList) {
            Log.i("EdaIntentResolver", "cuisine -> идем в кузину")
            return true
        }

        return false
    }

    /**
     * The patterns are matched with containsMatchIn, so each can match anywhere in the link unless
     * it is anchored with ^ or $.
     */
    companion object {
        const val PATTERN_FOR_DISH_DETAILS_ACTIVITY = "#dish=[0-9]+"

        const val PATTERN_FOR_PLACE_ACTIVITY = "(https://delivery.example/([-a-z0-9]+))"

        const val PATTERN_MAIN = "https://delivery.example"

        const val PATTERN_FOR_PLACE_DETAILS_WITH_CUISINE_ACTIVITY =
            "^.+delivery.example/(\\S+)/[?&]cuisine=(\\d+)\$"

        const val PATTERN_FOR_PLACE_REVIEWS_ACTIVITY =
            "^.+delivery.example/(\\S+)/reviews/?(\\?order=([a-z]*))?"

        const val PATTERN_FOR_PLACE_ABOUT =
            "https://delivery.example/([-a-z0-9]+)/about/?"

        const val PATTERN_NEW_PLACES = "https://delivery.example/new"

        const val PATTERN_DISCOUNTS = "https://delivery.example/discounts"

        const val PATTERN_PAYMENT_SUCCESS = "https://delivery.example/p/success"

        const val PATTERN_PAYMENT_FAIL = "https://delivery.example/p/fail"

        /**
         * The query part repeats any mix of cuisine=<digits> and word=word pairs, each starting
         * with ? or &.
         */
        const val PATTERN_FOR_LONG_LINK =
            "(https://delivery.example/([-a-z0-9]+))/((([?&]cuisine=(\\d+))|([?&]\\w+=\\w+))*)?"

        /**
         * The trailing slash is optional here, unlike in PATTERN_FOR_LONG_LINK.
         */
        const val PATTERN_FOR_SHORT_LINK = "(https://delivery.example/([-a-z0-9]+))/?"

        const val CUISINE = "[?&]cuisine=(\\d+)"
    }
}
