package com.mivario.eda.other

import androidx.annotation.DrawableRes

/**
 * One row of the Others menu. sectionName is the row title and the analytics value; for PlacesList
 * it is also the title of the places-by-rating screen.
 */
class SectionMenu(val section: Section, @DrawableRes val icon: Int) {

    enum class Section(val sectionName: String) {
        Profile("Профиль"),
        PlacesList("Рейтинг заведений"),
        Discount("Скидки и акции"),
        Settings("Настройки"),
        About("О приложении"),
        MyReviews("Мои отзывы")
    }
}
