/*
 * Hosts a single picking fragment inside rl_container, choosing the album or video picker from the
 * "extra_pick" extra. Activity results and permission results arrive at the activity and are
 * forwarded to every attached fragment. This is how a fragment that started a camera or permission
 * request receives its answer.
 */
package com.dalneno.android.wefun.module.upload

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import com.dalneno.android.common.BaseActivity
import com.dalneno.android.common.mvp.BaseFragment
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.module.upload.fragment.AlbumPickFragment
import com.dalneno.android.wefun.module.upload.fragment.VideoPickFragment

class MaterialPickActivity : BaseActivity(){

    companion object {

    }

    override fun getStatusBarColor(): Int {
        return Color.parseColor("#ffffff")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_meterial_pick)

        // 1 picks from the album, anything else picks a video
        val type = intent.getIntExtra("extra_pick", 1)
        val fragment = if (type == 1) {
            BaseFragment.newInstance(AlbumPickFragment::class, Bundle())
        } else {
            BaseFragment.newInstance(VideoPickFragment::class, Bundle())
        }

        // The fragment is only added on first creation; after recreation the fragment manager has
        // already restored one under the "album" tag.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.rl_container, fragment, "album")
                    .commit()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Forwarded to all attached fragments whatever the request code.
        supportFragmentManager.fragments.forEach { fragment ->
            fragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        supportFragmentManager.fragments.forEach { fragment ->
            fragment.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }
}
