/*
 * Sends analytics events and errors to AppMetrica through the YandexMetrica SDK. The object keeps
 * no state beyond its string constants, so callers can use it from anywhere in any order.
 * trackEvent takes one of the category strings as the event name and a map of details, writes both
 * to the app log, then reports them. trackError reports a throwable under a name without logging
 * it locally.
 */
package com.mivario.eda.analytics

import com.mivario.eda.base.Log
import com.yandex.metrica.YandexMetrica

object Analytics {
    const val YANDEX_API_KEY = "YOUR_APPMETRICA_API_KEY"

    /**
     * These values are the labels that appear in the AppMetrica reports, so changing one makes
     * later events arrive under a different name from earlier ones.
     */
    const val EVENT_MAIN_PAGE = "Главная"
    const val EVENT_DISCOUNTS = "Скидки и акции"
    const val EVENT_CATEGORIES_PAGE = "Кухни и категории"
    const val EVENT_DISH_LIST = "Список блюд"
    const val EVENT_DISH_DETAILS = "Детали блюда"
    const val EVENT_PLACES_LIST = "Список заведений"
    const val EVENT_PLACE_DETAILS = "Детали заведения"
    const val EVENT_CART = "Корзина"
    const val EVENT_ORDERS_PAGE = "Список заказов"
    const val EVENT_ORDER_DETAILS = "Детали заказа"
    const val EVENT_ORDER_REVIEW = "Отзыв о заказе"
    const val EVENT_OTHER = "Другое"
    const val EVENT_SEARCH_PAGE = "Поиск"
    const val EVENT_APP_COMPONENT = "Компоненты приложения"
    const val EVENT_REVIEW = "Отзыв"
    const val EVENT_ANNOUNCE = "Анонс"

    const val EVENT_MY_ORDER_REVIEWS = "Мои отзывы"
    const val EVENT_DISH_REVIEWS = "Отзывы о блюде"
    const val EVENT_PLACE_REVIEWS = "Отзывы о заведении"

    /**
     * The EVENT_PARAM_ strings are kept apart from the category names above so they can serve as
     * keys or values inside an event's content map.
     */
    const val EVENT_PARAM_SELECT_PLACE = "Переход к заведению"
    const val EVENT_PARAM_SELECT_DISH = "Переход к блюду"
    const val EVENT_PARAM_DISH_ADD = "Добавить блюдо"
    const val EVENT_PARAM_DISH_REMOVE = "Удалить блюдо"
    const val EVENT_PARAM_GO_FROM = "Переход из"
    const val EVENT_PARAM_SELECT_PLACE_CUISINE = "Выбор кухни"
    const val EVENT_PARAM_SELECT_CUISINE = "Переход к кухне"
    const val EVENT_PARAM_SELECT_SORT = "Выбор сортировки"
    const val EVENT_PARAM_SELECT_ORDER = "Переход к заказу"
    const val EVENT_PARAM_SELECT_CITY = "Выбор города"
    const val EVENT_PARAM_CHANGE_DISH_PAGE = "Блюдо перелистнуто"
    const val EVENT_PARAM_GO_TO_GALLERY = "Переход в галерею"
    const val EVENT_PARAM_LOG_IN = "Авторизация"

    const val EVENT_PARAM_SHARE = "Шаринг"
    const val EVENT_PARAM_SOCIAL_CLICK = "Социальные сети"
    const val EVENT_PARAM_BUTTON_CLICK = "Нажатие кнопки"

    const val EVENT_PARAM_SELECT_ADVERT = "Переход из новости"
    const val EVENT_PARAM_SEARCH_SUGGESTION = "Выбор подсказки"
    const val EVENT_PARAM_ORDER_REVIEW_SENT = "Отзыв отправлен"
    const val EVENT_PARAM_SELECT_ITEMS_VIEW_TYPE = "Выбор вида списка"
    const val EVENT_PARAM_SELECT_REVIEW = "Переход к отзыву"
    const val EVENT_PARAM_SEARCH = "Начать поиск"
    const val EVENT_PARAM_SEARCH_RESULTS = "Результаты поиска"
    const val EVENT_PARAM_IMAGES_LIST_SHOW_ALL = "Смотреть все фото"
    const val EVENT_IMAGES_LIST = "Лента фотографий"
    const val EVENT_PARAM_BROWSING = "Просмотр"
    const val EVENT_PARAM_ITEM_LIST = "Элемент списка"

    /**
     * Map values may be null because the type is Any?. The log line uses the map's toString, so it
     * shows the same pairs that are handed to reportEvent.
     */
    fun trackEvent(eventCategory: String, eventContent: Map<String, Any?>) {
        Log.i("YANDEX_METRICA", "$eventCategory -> $eventContent")
        YandexMetrica.reportEvent(eventCategory, eventContent)
    }

    /**
     * Unlike trackEvent, this writes nothing to the local log, so these errors are visible only in
     * AppMetrica.
     */
    fun trackError(errorName: String, errorParams: Throwable) {
        YandexMetrica.reportError(errorName, errorParams)
    }
}
