/*
 * A main page section whose items list holds Dish objects.
 */
package com.mivario.eda.main.models

import com.mivario.eda.dish.models.Dish

class DishesSection: Section<Dish>()
