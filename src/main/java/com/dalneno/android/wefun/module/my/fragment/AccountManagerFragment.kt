/*
 * Shows the signed-in account's user name and a masked bound phone number, and opens the nickname
 * dialog, the bind flow or the password change from three rows. The view text comes from
 * AccountManager's session and is reread on every resume. Confirming the dialog writes the new
 * name into the row at once. The name and the dialog are then handed to the NicknamePresenter
 * created in createPresenter.
 */
package com.dalneno.android.wefun.module.my.fragment

import android.annotation.SuppressLint
import android.app.Activity
import android.content.DialogInterface
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.vellano.account.login.AccountManager
import com.dalneno.android.common.mvp.BaseFragment
import com.dalneno.android.common.mvp.MvpPresenter
import com.dalneno.android.wefun.AppResources
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.module.common.DialogHelper
import com.dalneno.android.wefun.module.my.presenter.NicknamePresenter

class AccountManagerFragment : BaseFragment(), View.OnClickListener {

    /**
     * showEditNicknameDialog casts the presenter back to NicknamePresenter, so this must keep
     * returning that type.
     */
    override fun createPresenter(): MvpPresenter<*> {
        return this.loadDataOnce()
    }

    protected fun loadDataOnce(): NicknamePresenter {
        // context!! throws if this is called before the fragment is attached.
        return NicknamePresenter(context!!)
    }

    /**
     * Nothing is fetched here; the fields are filled from the session in onResume.
     */
    override fun loadData() {

    }

    override fun createContentView(): View {
        return View.inflate(context, R.layout.fragment_accout_manager, null)
    }

    override fun initView(container: ViewGroup) {
        val tbBackBtn = container.findViewById<ImageView>(R.id.common_top_back_btn)
        tbBackBtn.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                activity!!.finish()
            }
        })
        val tbMoreBtn = container.findViewById<ImageView>(R.id.common_top_more_btn)
        // Of the shared top bar, only the back button stays visible.
        tbMoreBtn.visibility = View.GONE
        container.findViewById<TextView>(R.id.common_top_title_view).visibility = View.GONE

        (requireView().findViewById(AppResources.ViewIds.accout_manager_current_accout) as TextView).setOnClickListener(this)
        (requireView().findViewById(AppResources.ViewIds.accout_manager_bind_layout) as FrameLayout).setOnClickListener(this)
        (requireView().findViewById(AppResources.ViewIds.accout_manager_modify_pass_layout) as FrameLayout).setOnClickListener(this)
    }

    /**
     * Rebinding on every resume lets the name and number follow the session after returning from a
     * screen opened by onClick.
     */
    override fun onResume() {
        super.onResume()
        bindAccountInfo()
    }

    private fun bindAccountInfo() {
        val userInfo = AccountManager.getInstance().session
        // A non-empty number such as 13812345678 becomes 138****5678. It is formatted into one
        // view's string and shown bare in the other. With no session or an empty number, the first
        // view gets the no-number text and the second is cleared.
        if (userInfo != null && !TextUtils.isEmpty(userInfo.phoneNumber)) {
            // Shows only the first three and last four digits of the bound number
            var num = StringBuilder()
                .append(userInfo.phoneNumber.substring(0, 3))
                .append("****")
                .append(userInfo.phoneNumber.substring(userInfo.phoneNumber.length - 4, userInfo.phoneNumber.length))
                .toString()
            (requireView().findViewById(AppResources.ViewIds.accout_manager_bind_tel) as TextView)
                .text = getString(R.string.setting_accout_manager_tel, num)
            (requireView().findViewById(AppResources.ViewIds.setting_accout_manager_bind_tel) as TextView).text = num
        } else {
            (requireView().findViewById(AppResources.ViewIds.accout_manager_bind_tel) as TextView)
                .text = getString(R.string.setting_accout_manager_tel_no)
            (requireView().findViewById(AppResources.ViewIds.setting_accout_manager_bind_tel) as TextView).text = ""
        }

        (requireView().findViewById(AppResources.ViewIds.accout_manager_current_accout) as TextView).text = userInfo?.userName
    }

    /**
     * The branches compare against R.id values, while the listeners were set through
     * AppResources.ViewIds, so each branch fires only where the two name the same id.
     */
    override fun onClick(v: View) {
        when (v.id) {
            R.id.accout_manager_current_accout -> showEditNicknameDialog()
            R.id.accout_manager_bind_layout -> AccountManager.getInstance().openRegisterOrBind(context!!)
            R.id.accout_manager_modify_pass_layout -> AccountManager.getInstance().openChangePassword(context!!)
        }
    }

    @SuppressLint("ResourceType")
    fun showEditNicknameDialog(){
        val contentView = View.inflate(context, R.layout.dialog_edit, null)
        val edit = contentView.findViewById<EditText>(R.id.edit)
        // Prefills the current name and puts the cursor at its end.
        edit.setText((requireView().findViewById(AppResources.ViewIds.accout_manager_current_accout) as TextView).text)
        edit.setSelection((requireView().findViewById(AppResources.ViewIds.accout_manager_current_accout) as TextView).text.length)
        val accountView = requireView().findViewById<TextView>(AppResources.ViewIds.accout_manager_current_accout)
        // Cancel's listener is empty. Confirm writes the edited text into the row before calling
        // updateNickname, so the row shows the new name whatever the update's outcome.
        val dialog = DialogHelper.createDialogForResId(
            activity as Activity, R.string.user_edit_nickname, null, contentView,
            R.string.common_cancel, DialogInterface.OnClickListener { _, _ -> }, null, null, null,
            R.string.common_confirm,
            DialogInterface.OnClickListener { dialog, which ->
                accountView.text = edit.getText().toString()
                (presenter as NicknamePresenter?)!!.updateNickname(edit.getText().toString(), dialog)
            }
        )
        dialog.show()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
