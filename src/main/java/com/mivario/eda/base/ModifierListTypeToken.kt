package com.mivario.eda.base

import com.google.gson.reflect.TypeToken
import com.mivario.eda.dish.models.modifiers.Modifier

/*
 * Этот класс используется совместно с ModifiersDeserializer для парсинга списка модификаторов
 */
class ModifierListTypeToken : TypeToken<List<@JvmSuppressWildcards Modifier>>()
