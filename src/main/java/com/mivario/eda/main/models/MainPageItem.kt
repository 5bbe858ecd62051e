package com.mivario.eda.main.models

/**
 * A section of a page built like the main page (the search start page shows the same sections).
 */
typealias MainPageItem = Section<*>
