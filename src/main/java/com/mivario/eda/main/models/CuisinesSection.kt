/*
 * A main page section whose items list holds Cuisine objects.
 */
package com.mivario.eda.main.models

import com.mivario.eda.cuisines.models.Cuisine

class CuisinesSection: Section<Cuisine>()
