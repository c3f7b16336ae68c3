/*
 * Hosts MyMessageFragment in the shared container and defines the extras key and type values that
 * choose which message list it shows. The fragment gets the launching intent's extras as arguments
 * and is added only on a fresh start. Back presses go first to the fragment on screen, which can
 * consume them.
 */
package com.dalneno.android.wefun.module.my.activity

import android.graphics.Color
import android.os.Bundle
import com.dalneno.android.common.BaseActivity
import com.dalneno.android.wefun.AppApplication
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.module.my.fragment.MyMessageFragment

class MyMessageActivity : BaseActivity() {
    companion object{
        // Extras key and values selecting which message list is shown
        private var messageTypeKey = "message_type"
        private var typeCentre = 1
        private var typeOfficial = 2
        private var typeLikes = 3

        /**
         * The getter functions and the upper-case properties read the same fields, so
         * getTypeOfficial(), MESSAGE_TYPE_OFFICIAL and officialMessageBoardId all return 2.
         */
        fun getMessageTypeKey() = messageTypeKey

        fun getTypeCentre() = typeCentre
        fun getTypeOfficial() = typeOfficial
        fun getTypeLikes() = typeLikes

        // MessageItemBinder's entries open the centre's two sub-lists (official, likes), and
        // MessageAdapter lays out the official list as the official board.
        val MESSAGE_TYPE_KEY get() = messageTypeKey
        val MESSAGE_TYPE_OFFICIAL get() = typeOfficial
        val MESSAGE_TYPE_LIKES get() = typeLikes
        val officialMessageBoardId get() = typeOfficial
    }
    private val messageFragment = MyMessageFragment()
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common)
        if (savedInstanceState == null) {
            val fragmentTransaction = supportFragmentManager.beginTransaction()
            messageFragment.arguments = intent.extras
            fragmentTransaction.add(R.id.common_fragment_container, messageFragment, "my_message")
            fragmentTransaction.commit()
        }

        AppApplication.instance.logEvent(10000007, "");
    }

    override fun getStatusBarColor(): Int {
        return Color.parseColor("#ffffff")
    }

    override fun onBackPressed() {
        // After recreation this field holds a new instance that was never added. The shown
        // fragment is therefore looked up by its tag, and the field is used only as a fallback.
        val shownFragment = supportFragmentManager.findFragmentByTag("my_message") as? MyMessageFragment ?: messageFragment
        // A true result means the fragment used the press, so the activity stays open; otherwise
        // the default back handling runs.
        if (shownFragment.dismissDeleteLayout()){
            return
        }

        super.onBackPressed()
    }
}
