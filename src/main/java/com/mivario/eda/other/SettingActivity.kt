package com.mivario.eda.other

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mivario.eda.R
import com.mivario.eda.auth.account.AccountRemoveFragment

/**
 * Активити настроек. The only setting the app has is deleting the account; AccountRemoveFragment
 * finishes this activity once the account is gone.
 */
class SettingActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // The style is applied before super.onCreate so it affects the window and views created
        // afterwards.
        theme.applyStyle(R.style.OptOutEdgeToEdgeEnforcement, true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)

        // After recreation the fragment manager restores the existing fragment. Adding it again
        // would stack a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.content_frame, AccountRemoveFragment(), "account_remove_fragment")
                    .commit()
        }
    }
}
