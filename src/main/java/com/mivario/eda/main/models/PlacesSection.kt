/*
 * A main page section whose items list holds Place objects.
 */
package com.mivario.eda.main.models

import com.mivario.eda.place.models.Place

class PlacesSection: Section<Place>()
