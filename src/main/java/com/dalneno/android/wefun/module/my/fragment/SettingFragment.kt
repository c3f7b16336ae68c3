/*
 * Shows the settings screen and hands every action to a SettingPresenter built from the fragment's
 * context. initView sets up the header, starts the Wi-Fi switch from the presenter's stored
 * preference, shows the app version and attaches this fragment as the click listener for each
 * settings row. onClick sends row taps to the presenter. onActivityResult finishes an update the
 * presenter started by calling UpdateManager.install when the result matches the presenter's
 * request code.
 */
package com.dalneno.android.wefun.module.my.fragment

import android.app.Activity
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dalneno.android.common.mvp.BaseFragment
import com.dalneno.android.common.mvp.MvpPresenter
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.android.wefun.module.my.presenter.SettingPresenter
import com.dalneno.android.wefun.view.support.togglebutton.ToggleButton
import ezy.boost.update.UpdateManager

class SettingFragment : BaseFragment(), View.OnClickListener {

    /**
     * Each row view is looked up through requireView() on first access and cached after that, so
     * these must not be touched before the fragment's view exists, or requireView() throws.
     */
    private val setting_wifi_switch by lazy { requireView().findViewById<ToggleButton>(R.id.setting_wifi_switch) }
    private val setting_update_tip by lazy { requireView().findViewById<TextView>(R.id.setting_update_tip) }
    private val setting_wifi by lazy { requireView().findViewById<View>(R.id.setting_wifi) }
    private val setting_rule by lazy { requireView().findViewById<View>(R.id.setting_rule) }
    private val setting_account by lazy { requireView().findViewById<View>(R.id.setting_account) }
    private val setting_protocol by lazy { requireView().findViewById<View>(R.id.setting_protocol) }
    private val setting_logout by lazy { requireView().findViewById<View>(R.id.setting_logout) }
    private val setting_update by lazy { requireView().findViewById<View>(R.id.setting_update) }
    private val setting_cache_clear by lazy { requireView().findViewById<View>(R.id.setting_cache_clear) }

    override fun createPresenter(): MvpPresenter<*> {
        return loadDataOnce()
    }

    protected fun loadDataOnce(): SettingPresenter {
        // context!! makes presenter creation throw if the fragment is not attached to a context at
        // that moment.
        return SettingPresenter(this.context!!)
    }

    override fun loadData() {

    }

    override fun createContentView(): View {
        return View.inflate(context, R.layout.fragment_setting, null)
    }

    override fun initView(parent: ViewGroup) {
        parent.findViewById<ImageView>(R.id.common_top_back_btn).setOnClickListener { activity!!.finish() }
        parent.findViewById<ImageView>(R.id.common_top_more_btn).visibility = android.view.View.GONE
        parent.findViewById<TextView>(R.id.common_top_title_view).text = getString(R.string.setting_title)

        // The switch starts from the presenter's stored "only on Wi-Fi" flag, so the screen opens
        // showing the saved choice rather than a default.
        if (getPresenter<SettingPresenter>()!!.isOnlyWifiAuto()) {
            setting_wifi_switch.turnOnAnimated()
        } else {
            setting_wifi_switch.turnOffAnimated()
        }

        // The version name comes from this app's own package info and is formatted into the update
        // tip string.
        val pm = context!!.packageManager
        val pi = pm.getPackageInfo(context!!.packageName, 0)
        setting_update_tip.text = getString(R.string.setting_update_tip, pi.versionName)
        // Every change of the switch is passed straight to the presenter, so the preference is
        // saved as soon as the user toggles it.
        setting_wifi_switch.setOnToggleChanged {
            getPresenter<SettingPresenter>()!!.setOnlyWifiAuto(it)
        }
        setting_wifi.setOnClickListener(this)
        setting_rule.setOnClickListener(this)
        setting_account.setOnClickListener(this)
        setting_protocol.setOnClickListener(this)
        setting_logout.setOnClickListener(this)
        setting_update.setOnClickListener(this)
        setting_cache_clear.setOnClickListener(this)
        // Logout is only offered to signed-in users
        if (!LoginAuthen.instance.isLoggedIn) {
            setting_logout.visibility = android.view.View.GONE
        } else {
            setting_logout.visibility = android.view.View.VISIBLE
        }
    }

    /**
     * The logout check runs again here so the row matches the current login state whenever the
     * screen comes back into view, not only when it was first built.
     */
    override fun onResume() {
        super.onResume()
        if (!LoginAuthen.instance.isLoggedIn) {
            setting_logout.visibility = android.view.View.GONE
        } else {
            setting_logout.visibility = android.view.View.VISIBLE
        }
    }

    override fun onClick(v: View) {
        // Every row except the Wi-Fi row calls the presenter; tapping the Wi-Fi row only flips the
        // switch here in the fragment.
        when (v.id) {
            R.id.setting_account -> {
                getPresenter<SettingPresenter>()!!.openAccountManager()
            }
            R.id.setting_rule -> {
                getPresenter<SettingPresenter>()!!.openRuleWebView()
            }
            R.id.setting_update -> {
                getPresenter<SettingPresenter>()!!.checkUpdate()
            }
            R.id.setting_protocol -> {
                getPresenter<SettingPresenter>()!!.openProtocolWebView()
            }
            R.id.setting_cache_clear -> {
                getPresenter<SettingPresenter>()!!.clearCacheAsync()
            }
            R.id.setting_logout -> {
                getPresenter<SettingPresenter>()!!.logout()
            }
            R.id.setting_wifi -> {
                setting_wifi_switch.toggle()
            }
        }
    }

    /**
     * The install runs only when both checks pass: the result is RESULT_OK and the request code
     * equals the presenter's updateRequestCode. A cancelled result, or any other request code,
     * does nothing.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == getPresenter<SettingPresenter>()!!.updateRequestCode) {
                UpdateManager.install(context!!, getPresenter<SettingPresenter>()!!.updateRequestCode)
            }
        }
    }
}
