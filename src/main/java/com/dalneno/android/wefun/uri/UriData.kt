/*
 * Holds one parsed route: five named fields set by UriRouter.parseUri, plus a lazily created map
 * of every other key.
 */
package com.dalneno.android.wefun.uri

/**
 * Uri Data
 *
 */

class UriData {

    var act: String? = null
    var name: String? = null
    var resId: String? = null
    var url: String? = null
    var channel: String? = null

    private var params: HashMap<String, String>? = null

    fun putParam(key: String, value: String) {
        if (params == null) {
            params = HashMap()
        }
        params!![key] = value
    }

    override fun toString(): String {
        // Unset fields print as null, e.g. act=intent.main&name=null…; extra params follow in
        // HashMap order.
        var content = "act=" + act + "&name=" + name + "&resId=" + resId + "&url=" + url + "&channel=" + channel
        params?.let {
            for (key in it.keys) {
                content += "&$key=${it[key]}"
            }
        }
        return content
    }
}
