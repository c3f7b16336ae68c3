package com.vellano.stat.upload;

import android.content.Context;

import com.dalneno.android.common.util.PackageUtils;
import com.dalneno.e.http.ApiResponse;
import com.dalneno.e.http.HttpHelper;
import com.dalneno.e.http.HttpHelper.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;

/**
 * 应用推荐事件：推荐的应用已安装时上报一次；上报成功才算处理完。
 */
public class AppRecommendChecker {

	public static boolean isReportable(Context context, int sp, int type, int sourceId, String pkgName, String optTime) {
		if (!PackageUtils.isPackageInstalled(context, pkgName)) {
			return false;
		}
		try {
			JSONObject con = new JSONObject();
			con.put("sp", sp);
			con.put("type", type);
			con.put("SourceID", sourceId);
			con.put("pkgName", pkgName);
			con.put("optTime", optTime);
			JSONObject item = new JSONObject();
			item.put("pId", 0);
			item.put("con", new JSONArray().put(con));
			String postContent = new JSONObject().put("items", new JSONArray().put(item)).toString();

			HashMap<String, String> headParams = new HashMap<String, String>();
			StatReporter.addSignedParams(headParams, context, postContent);
			ApiResponse response = HttpHelper.request(new RequestParams.HttpRequestBuilder().url(StatReporter.uploadUrl).params(headParams).body(postContent).encryptType(1).build());
			return response.isSuccess();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
}
