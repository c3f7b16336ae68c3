/*
 * Builds the home screen: a ViewPager of three post-list pages, a tab strip kept in step with it,
 * and a refresh button. The same ChildFragmentItem list feeds the pager adapter and the refresh
 * listener, so the pager's current index maps back to a FeedType. A click on refresh reaches the
 * visible page only through an RxBus event carrying that type. Each PostListFragment subscribes to
 * it and compares the type with its own.
 */
package com.dalneno.android.wefun.module.home.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout.SHOW_DIVIDER_MIDDLE
import androidx.viewpager.widget.ViewPager
import com.dalneno.android.common.message.RxBus
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.comment.FeedType
import com.dalneno.android.wefun.module.pager.PostFragmentAdapter
import net.lucode.hackware.magicindicator.MagicIndicator
import net.lucode.hackware.magicindicator.ViewPagerHelper
import net.lucode.hackware.magicindicator.buildins.UIUtil
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.ColorTransitionPagerTitleView
import org.jetbrains.anko.dip


class HomeFragment : androidx.fragment.app.Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Inflated with attachToRoot false; the fragment hands the view back to the system to
        // attach.
        val rootView: ViewGroup = inflater.inflate(R.layout.home_fragment, container, false) as ViewGroup
        setupViews(rootView)
        return rootView
    }


    private fun setupViews(rootView: ViewGroup) {
        val viewPager: ViewPager = rootView.findViewById(R.id.home_viewpager)

        // All three pages use the same fragment class and differ only in FeedType; list order is
        // page order, which RefreshClickListener relies on.
        val fragments: List<ChildFragmentItem<PostListFragment>> = listOf(
                ChildFragmentItem(PostListFragment::class, FeedType.TYPE_RECOMMEND),
                ChildFragmentItem(PostListFragment::class, FeedType.TYPE_VIDEO),
                ChildFragmentItem(PostListFragment::class, FeedType.TYPE_PIC)
        )
        // The pages belong to this fragment, so they hang on its child FragmentManager.
        viewPager.adapter = PostFragmentAdapter(fragments, childFragmentManager)
        // With three pages, a limit of 3 keeps every page alive, so swiping never destroys a page
        // and its loaded list.
        viewPager.offscreenPageLimit = 3

        // The tab count comes from this array, not from the fragment list, so home_tabs must list
        // three titles in the same order as the pages.
        val tabTitles: Array<String> = resources.getStringArray(R.array.home_tabs)
        val magicIndicator: MagicIndicator = rootView.findViewById(R.id.magic_indicator) as MagicIndicator
        val commonNavigator = CommonNavigator(context)
        commonNavigator.adapter = TabAdapter(tabTitles, viewPager)
        magicIndicator.navigator = commonNavigator


        // Transparent divider that only adds spacing between the tab titles
        commonNavigator.titleContainer.showDividers = SHOW_DIVIDER_MIDDLE
        commonNavigator.titleContainer.dividerDrawable = object : ColorDrawable() {
            // A ColorDrawable with no colour set draws nothing; only this width matters, e.g. 20dp
            // becomes 60px at density 3.
            override fun getIntrinsicWidth(): Int {
                return UIUtil.dip2px(context, (20).toDouble())
            }
        }

        // Forwards pager scroll and selection to the indicator so the highlight and line follow
        // swipes as well as tab clicks.
        ViewPagerHelper.bind(magicIndicator, viewPager)

        val refreshBtn: ImageView = rootView.findViewById(R.id.post_list_refresh_btn)

        refreshBtn.setOnClickListener(RefreshClickListener(fragments, viewPager))
    }

    /**
     * Supplies the navigator with one title view per title and a single line indicator.
     */
    class TabAdapter constructor(private val titles: Array<String>, private val pager: ViewPager) : CommonNavigatorAdapter() {

        override fun getCount(): Int {
            return titles.size
        }

        override fun getTitleView(context: Context, index: Int): IPagerTitleView {
            val colorTransitionPagerTitleView = ColorTransitionPagerTitleView(context)
            // The title fades between this colour and black as the pager scrolls between pages.
            colorTransitionPagerTitleView.normalColor = context.resources.getColor(R.color.tab_normal_color)
            colorTransitionPagerTitleView.selectedColor = Color.BLACK
            colorTransitionPagerTitleView.textSize = 18f
            colorTransitionPagerTitleView.paint.isFakeBoldText = true
            colorTransitionPagerTitleView.text = titles[index]
            // Each listener captures its own index, so tapping the second title selects page 1.
            colorTransitionPagerTitleView.setOnClickListener({ pager.currentItem = index })
            colorTransitionPagerTitleView.includeFontPadding = false
            return colorTransitionPagerTitleView
        }

        override fun getIndicator(context: Context): IPagerIndicator {
            val indicator = LinePagerIndicator(context)
            // MODE_EXACTLY draws the line at the fixed lineWidth below instead of matching the
            // title's width.
            indicator.mode = LinePagerIndicator.MODE_EXACTLY
            indicator.lineWidth = context.dip(15).toFloat()
            indicator.lineHeight = context.dip(3).toFloat()
            indicator.yOffset = UIUtil.dip2px(context, (5).toDouble()).toFloat()
            return indicator
        }
    }

    /**
     * The list arrives untyped, so the current item is cast back to ChildFragmentItem to read its
     * type; e.g. on page 1 it sends TYPE_VIDEO and only the video page refreshes.
     */
    class RefreshClickListener constructor(private val list: List<*>, private val pager: ViewPager) : View.OnClickListener {
        override fun onClick(v: View?) {
            RxBus.getInstance().send(PostListFragment.RefreshHomePostList(
                    (list[pager.currentItem] as ChildFragmentItem<*>).type))
        }
    }
}
