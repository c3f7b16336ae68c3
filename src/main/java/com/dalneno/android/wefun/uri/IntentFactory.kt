/*
 * Builds intents for the router's three targets: the app's launcher intent, and MainActivity
 * intents that carry a numeric post or comment id. Each builder returns null rather than throwing
 * when it cannot make a usable intent.
 */
package com.dalneno.android.wefun.uri

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import com.dalneno.android.wefun.MainActivity

object IntentFactory {

    /**
     * Get main intent
     */
    fun getMainIntent(context: Context): Intent? {
        // Null when the package declares no launcher activity.
        return context.packageManager
            .getLaunchIntentForPackage(context.packageName)
    }

    /**
     * Get Post Detail Intent
     */
    fun getPostDetailIntent(context: Context, postId: String?): Intent? {
        if (TextUtils.isEmpty(postId)) {
            return null
        }

        val intent = Intent(context, MainActivity::class.java)
        try {
            // parseLong turns "123" into 123L; a non-numeric id such as "abc" throws and yields
            // null.
            intent.putExtra("key_post_id", java.lang.Long.parseLong(postId))
            return intent
        } catch (e: Exception) {
            return null
        }

    }

    /**
     * Get Comment Detail Intent
     */
    fun getCommentDetailIntent(context: Context, commentId: String?): Intent? {
        if (TextUtils.isEmpty(commentId)) {
            return null
        }

        val intent = Intent(context, MainActivity::class.java)
        try {
            intent.putExtra("key_comment_id", java.lang.Long.parseLong(commentId))
            return intent
        } catch (e: Exception) {
            return null
        }

    }
}
