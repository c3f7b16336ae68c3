/*
 * Turns incoming deep-link intents into activity launches. routeUri checks the scheme, strips the
 * prefix, URL-decodes the rest and parses it as JSON. dispatchIfAllowed then turns the JSON into
 * UriData and applies a per-act hourly limit kept in the object-wide rateLimitMap. For acts
 * containing "intent", launch starts whatever buildIntent gets from IntentFactory.
 */
package com.dalneno.android.wefun.uri

import android.content.Context
import android.content.Intent
import android.text.TextUtils
import org.json.JSONObject
import java.net.URLDecoder

/**
 * Uri Router
 *
 */

object UriRouter {

    /**
     * rate limit map, keyed by the hash of the uri act
     * Stores: recent reset time, dispatch count
     */
    private val rateLimitMap = HashMap<Int, LongArray>()

    @JvmStatic
    fun route(context: Context, intent: Intent) {
        routeUri(context, intent, "wefun2019", "wefun2019://")
    }

    private fun routeUri(context: Context, intent: Intent?, scheme: String, prefix: String) {
        try {
            if (intent != null) {
                val intentScheme = intent.scheme
                // Only intents whose scheme equals the given one, with data and a non-empty host,
                // are routed; all others are silently ignored.
                if (scheme == intentScheme && intent.data != null && !TextUtils.isEmpty(intent.data!!.host)) {
                    var data = intent.data!!.toString()
                    data = data.replace(prefix, "")
                    // E.g. %7B%22act%22%3A%22intent.main%22%7D decodes to {"act":"intent.main"};
                    // any decode or JSON error is only logged by the catch below.
                    data = URLDecoder.decode(data.trim(), "utf-8")
                    dispatchIfAllowed(context, JSONObject(data))
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * dispatch if not max rate limit
     */
    private fun dispatchIfAllowed(context: Context, uriObj: JSONObject): Boolean {
        val data = parseUri(uriObj)
        if (data == null || TextUtils.isEmpty(data.act)) {
            return false
        }
        val act = data.act!!
        val actHash = act.hashCode()
        //max rate limit
        if (rateLimitMap.containsKey(actHash)) {
            val queue = rateLimitMap[actHash]
            val now = System.currentTimeMillis()
            //after an hour, reset rate limit
            if (now - queue!![0] > 60 * 60 * 1000) {
                queue[0] = System.currentTimeMillis()
                queue[1] = 0
            }
            //max rate limit reached, stop dispatching
            if (queue[1] > 360) {
                return false
            }
            queue[1]++
        } else {
            val templet = LongArray(2)
            templet[0] = System.currentTimeMillis()
            templet[1] = 1
            rateLimitMap[actHash] = templet
        }
        // Every call with a non-empty act is counted, including acts without "intent", which are
        // never launched.
        return if (act.contains("intent")) {
            launch(context, data)
        } else false
    }

    /**
     * parse jsonobject to uri data
     */
    fun parseUri(uriObj: JSONObject): UriData? {
        try {
            val data = UriData()
            val itr = uriObj.keys()
            while (itr.hasNext()) {
                val key = itr.next()
                val value = uriObj.get(key).toString()
                // Keys match by substring in this order, so "actId" fills act; unmatched keys go
                // to params, and values are stringified, so 5 becomes "5".
                if (key.contains("act")) {
                    data.act = value
                    continue
                } else if (key.contains("name")) {
                    data.name = value
                    continue
                } else if (key.contains("resId")) {
                    data.resId = value
                    continue
                } else if (key.contains("url")) {
                    data.url = value
                    continue
                } else if (key.contains("channel")) {
                    data.channel = value
                    continue
                }
                data.putParam(key, value)
            }
            return data
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return null
    }

    private fun launch(context: Context, data: UriData): Boolean {
        val act = data.act!!
        val intent = buildIntent(data, context, act)
        // Returns true once an intent was built, even if startActivity throws; NEW_TASK lets the
        // start work from a non-Activity context.
        if (intent != null) {
            try {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return true
        }
        return false
    }

    private fun buildIntent(data: UriData, context: Context, act: String): Intent? {
        var intent: Intent? = null
        // Only these three exact acts build an intent; any other act leaves null, so launch
        // returns false.
        if (act == "intent.main") {
            intent = IntentFactory.getMainIntent(context)
        } else if (act == "intent.post.detail") {
            intent = IntentFactory.getPostDetailIntent(context, data.resId)
        } else if (act == "intent.comment.detail") {
            intent = IntentFactory.getCommentDetailIntent(context, data.resId)
        }
        return intent
    }
}
