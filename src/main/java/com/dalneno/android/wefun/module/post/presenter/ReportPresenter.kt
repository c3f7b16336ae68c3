/*
 * Sends a content report for the attached ReportFragment. submitReport packs the resource type,
 * resource id, user id and reason into a Bundle as strings, hands it to BusinessApi.report, and
 * subscribes through BasePresenter. Success tells the view to show its confirmation, while failure
 * only shows a short toast and leaves the view untouched.
 */
package com.dalneno.android.wefun.module.post.presenter

import android.content.Context
import android.os.Bundle
import android.widget.Toast
import com.dalneno.android.common.mvp.BasePresenter
import com.dalneno.android.common.network.ErrorEntity
import com.dalneno.android.common.network.NetworkObserver
import com.dalneno.android.wefun.R
import com.dalneno.android.wefun.module.post.browse.ReportFragment
import com.dalneno.android.wefun.net.request.local.BusinessApi

class ReportPresenter(private val context: Context) : BasePresenter<ReportFragment>() {

    private val reportService = BusinessApi()

    fun submitReport(context: Context, resourceType: Int, resId: String, uid: Long, reportReason: String) {
        val bundle = Bundle()
        bundle.putString("resourcetype", resourceType.toString())
        bundle.putString("resourceid", resId)
        bundle.putString("uid", uid.toString())
        bundle.putString("reason", reportReason)
        subscribe(reportService.report(context, bundle), object : NetworkObserver<Any?>() {
            override fun onSuccess(o: Any?) {
                // The view is read when the result arrives and may be null by then, in which case
                // the success is dropped with nothing shown.
                view?.showSubmitSuccess()
            }

            override fun onError(err: ErrorEntity) {
                val toast = Toast.makeText(context, R.string.personal_center_more_btn_report_fail, Toast.LENGTH_SHORT)
                toast.show()
            }
        })
    }

}
