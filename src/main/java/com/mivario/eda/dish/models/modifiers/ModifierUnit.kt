/*
 * Plain modifier that adds only its fixed Unit type.
 */
package com.mivario.eda.dish.models.modifiers

class ModifierUnit : Modifier(ModifierType.Unit)
