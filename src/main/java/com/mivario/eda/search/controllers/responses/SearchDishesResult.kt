/*
 * Non-generic subclass that gives Gson a concrete dish result type.
 */
package com.mivario.eda.search.controllers.responses

import com.mivario.eda.dish.models.Dish
import com.mivario.eda.search.models.SearchResult

class SearchDishesResult : SearchResult<Dish>()
