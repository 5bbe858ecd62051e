/*
 * Non-generic subclass that gives Gson a concrete place result type.
 */
package com.mivario.eda.search.controllers.responses

import com.mivario.eda.place.models.Place
import com.mivario.eda.search.models.SearchResult

class SearchPlacesResult : SearchResult<Place>()
