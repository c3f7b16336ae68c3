/*
 * Shows a report screen where the user picks one of seven reasons or types a custom one, then
 * submits it for the resource named in the fragment arguments. initView binds every view and makes
 * this fragment the click listener for the seven reason rows and the submit button. onClick keeps
 * the chosen reason text in reportContent and shows that row's selected marker. Submitting first
 * checks login, then reads the text field if it is visible, rejects empty text and passes type,
 * id, user and text to ReportPresenter. initView must run before onClick or showSubmitSuccess,
 * because they use its lateinit views.
 */
package com.dalneno.android.wefun.module.post.browse

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.dalneno.android.common.mvp.BaseFragment
import com.dalneno.android.common.mvp.MvpPresenter
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.login.LoginAuthen
import com.dalneno.android.wefun.module.post.presenter.ReportPresenter
import com.dalneno.android.wefun.util2.showToastRes

/**
 * The fragment is its own click listener, so one onClick tells the reason rows and the submit
 * button apart by view id.
 */
class ReportFragment : BaseFragment(),View.OnClickListener {
    private lateinit var topMoreBtn: ImageView
    private lateinit var reason1: View
    private lateinit var reason2: View
    private lateinit var reason3: View
    private lateinit var reason4: View
    private lateinit var reason5: View
    private lateinit var reason6: View
    private lateinit var reason7: View
    /**
     * Shown only while reason 7 is the latest choice; at submit its text replaces reportContent
     * only while it is visible.
     */
    private lateinit var reasonOtherEdittext: EditText
    /**
     * Selected markers: after any reason tap exactly one is visible, since resetReasonSelection
     * hides all seven first.
     */
    private lateinit var reason1Selected: ImageView
    private lateinit var reason2Selected: ImageView
    private lateinit var reason3Selected: ImageView
    private lateinit var reason4Selected: ImageView
    private lateinit var reason5Selected: ImageView
    private lateinit var reason6Selected: ImageView
    private lateinit var reason7Selected: ImageView
    private lateinit var reportSubmitSuccessLayout: View
    private lateinit var reportSubmitBtn: View
    private lateinit var topBackBtn: ImageView
    private lateinit var topTitleView: TextView
    /**
     * Readable anywhere, writable only inside this class; postType also serves as reportType's
     * default.
     */
    companion object {
        /**
         * The setters are private and nothing in this class assigns them, so both values stay as
         * initialised here.
         */
        var postType: Int = 32
            private set
        var commentType: Int = 8
            private set
    }

    // without arguments the type falls back to postType
    private val reportType: Int by lazy {
        // If arguments exist but lack the key, the type is 0, not postType.
        arguments?.getInt("resourcetype", 0) ?: postType
    }

    /**
     * Falls back to an empty string when there are no arguments or no "resourceid" key, and is
     * passed to submitReport unchanged.
     */
    private val resId: String by lazy {
        arguments?.getString("resourceid") ?: ""
    }

    override fun createPresenter(): MvpPresenter<*> {
        return buildPresenter()
    }

    protected fun buildPresenter(): ReportPresenter {
        // context!! throws if the fragment is not attached when the presenter is built.
        return ReportPresenter(context!!)
    }

    override fun initData() {

    }

    override fun createContentView(): View {
        return View.inflate(context, R.layout.`activity_report`, null)
    }

    override fun initView(parent: ViewGroup) {
        // The !! makes a layout without this id fail here during setup rather than at a later
        // click.
        this.topBackBtn = parent.findViewById<ImageView>(R.id.`common_top_back_btn`)!!
        this.topTitleView = parent.findViewById<TextView>(R.id.`common_top_title_view`)!!
        this.topMoreBtn = parent.findViewById<ImageView>(R.id.`common_top_more_btn`)!!
        this.topMoreBtn!!.setVisibility(View.GONE)
        this.topBackBtn!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Back finishes the whole host activity instead of popping only this fragment.
                activity!!.finish()
            }
        })
        this.topTitleView!!.setText(getString(R.string.personal_center_more_btn_report))

        // All seven rows share this fragment as listener, and onClick matches them by view id.
        this.reason1 = parent.findViewById(R.id.`report_reason1`)
        this.reason2 = parent.findViewById(R.id.`report_reason2`)
        this.reason3 = parent.findViewById(R.id.`report_reason3`)
        this.reason4 = parent.findViewById(R.id.`report_reason4`)
        this.reason5 = parent.findViewById(R.id.`report_reason5`)
        this.reason6 = parent.findViewById(R.id.`report_reason6`)
        this.reason7 = parent.findViewById(R.id.`report_reason7`)
        reason1?.setOnClickListener(this)
        reason2?.setOnClickListener(this)
        reason3?.setOnClickListener(this)
        reason4?.setOnClickListener(this)
        reason5?.setOnClickListener(this)
        reason6?.setOnClickListener(this)
        reason7?.setOnClickListener(this)

        reasonOtherEdittext = parent.findViewById(R.id.`report_reason_other_edittext`)!!
        reason1Selected = parent.findViewById(R.id.`report_reason1_selected`)!!
        reason2Selected = parent.findViewById(R.id.`report_reason2_selected`)!!
        reason3Selected = parent.findViewById(R.id.`report_reason3_selected`)!!
        reason4Selected = parent.findViewById(R.id.`report_reason4_selected`)!!
        reason5Selected = parent.findViewById(R.id.`report_reason5_selected`)!!
        reason6Selected = parent.findViewById(R.id.`report_reason6_selected`)!!
        reason7Selected = parent.findViewById(R.id.`report_reason7_selected`)!!

        reportSubmitSuccessLayout = parent.findViewById(R.id.`report_submit_success`)!!

        // The submit button goes through the same onClick as the reason rows.
        reportSubmitBtn = parent.findViewById(R.id.`report_reason_other_submit_btn`)!!
        reportSubmitBtn?.setOnClickListener(this)
    }

    // 举报原因
    private var reportContent="";
    override fun onClick(v: View?) {
        // A null view matches no branch, so nothing happens.
        when(v?.id) {
            R.id.`report_reason_other_submit_btn` ->{
                // When the user is not logged in, this tap only starts login and returns; nothing
                // here sends the report afterwards.
                if (!submitter.isLoggedIn) { // 未登陆，先去登陆
                    submitter.login(null)
                    return
                }
                // 提交 举报原因
                if (reasonOtherEdittext!!.visibility == View.VISIBLE) {
                    reportContent = reasonOtherEdittext!!.editableText.toString()
                }
                // This also catches a submit tapped before any reason was chosen; whitespace-only
                // text is not empty and passes.
                if (TextUtils.isEmpty(reportContent)) {
                    showToastRes(R.string.personal_center_more_btn_report_reason_other_tips1)
                    return
                }
                (getPresenter() as ReportPresenter?)?.submitReport(context!!, reportType, resId, submitter.currentUser.userId, reportContent)
            }
            R.id.`report_reason1` ->{
                // Clearing all markers first keeps one marker visible at a time.
                resetReasonSelection()
                reportContent = getString(R.string.personal_center_more_btn_report_reason1)
                reason1Selected!!.visibility = View.VISIBLE
                // Hiding the field makes submit send this preset string; any typed text stays in
                // the field for a later reason 7 choice.
                reasonOtherEdittext!!.visibility = View.GONE
            }
            R.id.`report_reason2` ->{
                resetReasonSelection()
                reportContent = getString(R.string.personal_center_more_btn_report_reason2)
                reason2Selected!!.visibility = View.VISIBLE
                reasonOtherEdittext!!.visibility = View.GONE
            }
            R.id.`report_reason3` ->{
                resetReasonSelection()
                reportContent = getString(R.string.personal_center_more_btn_report_reason3)
                reason3Selected!!.visibility = View.VISIBLE
                reasonOtherEdittext!!.visibility = View.GONE
            }
            R.id.`report_reason4` ->{
                resetReasonSelection()
                reportContent = getString(R.string.personal_center_more_btn_report_reason4)
                reason4Selected!!.visibility = View.VISIBLE
                reasonOtherEdittext!!.visibility = View.GONE
            }
            R.id.`report_reason5` ->{
                resetReasonSelection()
                reportContent = getString(R.string.personal_center_more_btn_report_reason5)
                reason5Selected!!.visibility = View.VISIBLE
                reasonOtherEdittext!!.visibility = View.GONE
            }
            R.id.`report_reason6` ->{
                resetReasonSelection()
                reportContent = getString(R.string.personal_center_more_btn_report_reason6)
                reason6Selected!!.visibility = View.VISIBLE
                reasonOtherEdittext!!.visibility = View.GONE
            }
            R.id.`report_reason7` ->{
                resetReasonSelection()

                // Unlike the other rows, this sets no reportContent; the text is taken from the
                // field at submit.
                reason7Selected!!.visibility = View.VISIBLE
                reasonOtherEdittext!!.visibility = View.VISIBLE
            }
        }
    }
    /**
     * Set at construction time, so onClick can use it even though it is declared below.
     */
    private val submitter: LoginAuthen=LoginAuthen.instance;

    /**
     * Hides all seven markers; each reason branch calls it before showing its own marker.
     */
    private fun resetReasonSelection() {
        reason1Selected!!.visibility = View.GONE
        reason2Selected!!.visibility = View.GONE
        reason3Selected!!.visibility = View.GONE
        reason4Selected!!.visibility = View.GONE
        reason5Selected!!.visibility = View.GONE
        reason6Selected!!.visibility = View.GONE
        reason7Selected!!.visibility = View.GONE
    }

    /**
     * Only reveals the success layout; it needs initView to have run, since the layout is a
     * lateinit field.
     */
    fun showSubmitSuccess() {
        reportSubmitSuccessLayout!!.visibility = View.VISIBLE
    }
}
