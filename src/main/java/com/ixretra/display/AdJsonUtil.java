package com.ixretra.display;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixretra.core.AdManager;
import com.ixretra.core.AdManager.AdInfo;
import com.dalneno.e.http.ApiResponse;
import com.dalneno.e.http.HttpHelper;
import com.dalneno.e.http.HttpHelper.RequestParams;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 广告信息的 JSON 读写和广告列表请求。AdInfo 的字段名即 JSON 键名，remark 不参与序列化。
 */
public class AdJsonUtil {

	/** 广告列表地址（参数放在请求头 PlaceId、ScreenWidth、ScreenHeight） */
	public static final String adsUrl = "http://ads.example/ads/list";

	private static final Gson gson = new GsonBuilder().addSerializationExclusionStrategy(new ExclusionStrategy() {
		@Override
		public boolean shouldSkipField(FieldAttributes f) {
			return "remark".equals(f.getName());
		}

		@Override
		public boolean shouldSkipClass(Class<?> clazz) {
			return false;
		}
	}).create();

	public static String toJson(AdInfo adInfo) {
		return adInfo == null ? null : gson.toJson(adInfo);
	}

	public static AdInfo fromJson(String json) {
		try {
			return TextUtils.isEmpty(json) ? null : gson.fromJson(json, AdInfo.class);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 请求广告位的广告列表；带视频缓存键（视频地址）的广告加入待下载列表。失败时返回 null。
	 */
	public static List<AdInfo> getAds(Context context, String placeId, int width, int height) {
		HashMap<String, String> headers = new HashMap<String, String>();
		headers.put("PlaceId", placeId == null ? "" : placeId);
		headers.put("ScreenWidth", String.valueOf(width));
		headers.put("ScreenHeight", String.valueOf(height));
		ApiResponse response = HttpHelper.request(new RequestParams.HttpRequestBuilder().url(adsUrl).params(headers).body("").build());
		if (!response.isSuccess() || TextUtils.isEmpty(response.getResponseJson())) {
			return null;
		}
		try {
			JSONArray array = new JSONObject(response.getResponseJson()).optJSONArray("ads");
			List<AdInfo> ads = new ArrayList<AdInfo>();
			for (int i = 0; array != null && i < array.length(); i++) {
				AdInfo ad = fromJson(array.getJSONObject(i).toString());
				if (ad == null) {
					continue;
				}
				if (!TextUtils.isEmpty(ad.cacheKey)) {
					AdDisplay.addPendingDownload(String.valueOf(ad.adId), ad.cacheKey);
				}
				ads.add(ad);
			}
			return ads;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 刷新广告列表（只为更新待下载的视频）。
	 */
	public static void requestAds(Context context, String placeId) {
		AdManager.getAds(context, placeId);
	}
}
