/*
 * A Place section kept as its own class, apart from PlacesSection.
 */
package com.mivario.eda.main.models

import com.mivario.eda.place.models.Place

class PlacesListByRatingSection: Section<Place>()
