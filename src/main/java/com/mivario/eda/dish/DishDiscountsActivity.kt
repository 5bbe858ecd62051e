/*
 * Hosts a dish list limited to discounted dishes, handing DishListFragmentExt a title and the
 * query "discounted_only=1" inside the generic container layout.
 */
package com.mivario.eda.dish

import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.mivario.eda.R

class DishDiscountsActivity : AppCompatActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        theme.applyStyle(R.style.OptOutEdgeToEdgeEnforcement, true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        // Adding the fragment only on first creation avoids stacking a second copy over the one
        // the fragment manager restores.
        if (savedInstanceState == null)
            supportFragmentManager.beginTransaction()
                    .replace(R.id.content_frame, DishListFragmentExt.newInstance("Скидки на блюда", "discounted_only=1"))
                    .commit()
    }

}
