/*
 * Shows a URL passed in the launching intent inside a full-screen WebView, with a top bar showing
 * the given title and a progress bar. onCreate reads the extras, looks up the views and then
 * configures and loads the WebView, in that order. The nested ProgressChromeClient updates the
 * progress bar while the page loads, turns JS alerts into toasts and serves popup windows from a
 * new child WebView. The companion exposes the extra keys that callers use to build the intent.
 */
package com.dalneno.android.wefun.module.common.activity

import android.content.Context
import android.os.Bundle
import android.os.Message
import android.view.KeyEvent
import android.view.View
import android.webkit.JsResult
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.dalneno.android.common.BaseActivity
import com.dalneno.android.wefun.R

/**
 * 内部web类
 */
class CommonWebViewActivity : BaseActivity() {

    /**
     * Read from the "URL" and "TITLE" extras, and either may be null if the extra is absent.
     */
    private var url: String? = null
    private var title: String? = null

    private var webView: WebView? = null
    private var titleView: TextView? = null
    private var progressBar: ProgressBar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_common_webview)

        // readIntent must run before initViews, because initViews puts title into the title view.
        // setupWebView must come last, because it dereferences webView and progressBar with !!.
        readIntent()
        initViews()
        setupWebView()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Frees memory and destroys the WebView, then drops the reference so later calls skip it.
        if (webView != null) {
            webView?.let {
                it.freeMemory()
                it.destroy()
                webView = null
            }
        }
    }

    /**
     * Back finishes the activity directly rather than navigating back in the WebView's history.
     * All other keys return false without calling super.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity()
            true
        } else {
            false
        }
    }

    protected fun readIntent() {
        if (intent != null) {
            url = intent.getStringExtra("URL")
            title = intent.getStringExtra("TITLE")
        }
    }

    protected fun initViews() {
        progressBar = findViewById(R.id.progressbar) as ProgressBar
        val topView = findViewById(R.id.top_view) as RelativeLayout
        val backBtn = topView.findViewById<ImageView>(R.id.common_top_back_btn)
        // The top-bar back button calls finish() directly, while the hardware back key goes
        // through closeActivity().
        backBtn.setOnClickListener {
            finish()
        }
        val moreBtn = topView.findViewById<ImageView>(R.id.common_top_more_btn)
        moreBtn.visibility = View.GONE
        titleView = topView.findViewById(R.id.common_top_title_view)
        // The title is shown as read from the intent, and a null title leaves the view empty.
        titleView!!.text = title
        webView = findViewById(R.id.webview) as WebView
    }

    protected fun setupWebView() {
        val webSetting = webView!!.settings
        // JavaScript, DOM storage, file access and automatic JS window opening are enabled, and
        // saving passwords and form data is turned off.
        webSetting?.let { setting ->
            setting.savePassword = false
            setting.allowFileAccess = true
            setting.javaScriptEnabled = true
            setting.domStorageEnabled = true
            setting.setSupportMultipleWindows(false)
            setting.blockNetworkImage = false
            setting.blockNetworkLoads = false
            setting.javaScriptCanOpenWindowsAutomatically = true
            setting.layoutAlgorithm = WebSettings.LayoutAlgorithm.NORMAL
            setting.loadsImagesAutomatically = true
            setting.pluginState = WebSettings.PluginState.ON
            setting.saveFormData = false
        }

        webView!!.let {
            // The chrome client gets the progress bar found in initViews, and the !! fails if
            // initViews has not run first.
            it.webChromeClient = ProgressChromeClient(this, progressBar!!)
            it.webViewClient = WebViewClient()
            it.scrollBarStyle = View.SCROLLBARS_OUTSIDE_OVERLAY
            it.requestFocus()
            // The page is loaded from the url read in readIntent.
            it.loadUrl(url)
        }
    }

    protected fun closeActivity() {
        finish()
    }

    /**
     * Keeps one progress bar and hands it to any child windows it creates by reusing itself as
     * their chrome client.
     */
    class ProgressChromeClient(private val context: Context, private val progressBar: ProgressBar) : WebChromeClient() {
        private var parentWebView: WebView? = null

        /**
         * The alert is confirmed at once so the page's alert() call returns, and the message then
         * shows as a short toast. Returning true marks it handled, while an exception returns
         * false so the WebView falls back to its default handling.
         */
        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            return try {
                result.confirm()
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                true
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Serves a popup request with a new WebView that uses a plain WebViewClient and this same
         * chrome client. Returning true tells the WebView that a window was supplied.
         */
        override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
            parentWebView = view
            val childWebView = WebView(view.context)
            childWebView.let {
                it.webViewClient = WebViewClient()
                it.webChromeClient = this@ProgressChromeClient
                (resultMsg.obj as WebView.WebViewTransport).webView = childWebView
                resultMsg.sendToTarget()
            }

            return true
        }

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            try {
                progressBar?.let { progress ->
                    if (newProgress == 100) {
                        progress.visibility = View.GONE
                    } else {
                        if (progress.visibility == View.GONE) {
                            progress.visibility = View.VISIBLE
                        }

                        progress.progress = newProgress
                    }
                }
            } catch (e: Exception) {
            }

            super.onProgressChanged(view, newProgress)
        }

    }

    /**
     * The keys match the literals that readIntent reads, so intents built with getUrlKey and
     * getTitleKey reach this activity.
     */
    companion object {
        private var urlKey = "URL"
        private var titleKey = "TITLE"

        fun getUrlKey(): String {
            return urlKey
        }

        fun getTitleKey(): String {
            return titleKey
        }
    }

}
