package com.mivario.eda.base

import android.content.Context
import com.mivario.eda.base.dividers.SimpleDividerItemDecoration

/**
 * The divider of the city list: a solid line between rows, indented 16 dp like the row text.
 */
class CustomDividerItemDecoration(context: Context) : SimpleDividerItemDecoration(context, 16)
