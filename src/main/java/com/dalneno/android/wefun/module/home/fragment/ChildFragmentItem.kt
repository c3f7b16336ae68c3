/*
 * Pairs a Fragment class with the feed type its page should show.
 */
package com.dalneno.android.wefun.module.home.fragment

import com.dalneno.android.wefun.comment.FeedType
import kotlin.reflect.KClass

data class ChildFragmentItem<T : androidx.fragment.app.Fragment>(val kClass: KClass<T>, val type: FeedType)
