/*
 * Feeds a ViewPager one fragment per list entry: getCount reports the list size, and getItem
 * builds a new fragment from the entry's class through BaseFragment.newInstance, with the entry's
 * type, cast to Parcelable, passed as the "post_type" argument.
 */
package com.dalneno.android.wefun.module.pager

import android.os.Bundle
import android.os.Parcelable
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.dalneno.android.common.mvp.BaseFragment
import com.dalneno.android.wefun.module.home.fragment.ChildFragmentItem
import com.dalneno.android.wefun.module.home.fragment.PostListFragment

class PostFragmentAdapter(private var fragments: List<ChildFragmentItem<PostListFragment>>, fm: FragmentManager) : FragmentPagerAdapter(fm) {

  override fun getCount(): Int {
    return fragments.size
  }

  override fun getItem(position: Int): Fragment {
    return BaseFragment.newInstance(fragments[position].kClass, Bundle().apply {
      putParcelable("post_type", fragments[position].type as Parcelable)
    })
  }
}
