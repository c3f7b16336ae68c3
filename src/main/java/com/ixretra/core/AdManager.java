/*
 * Offers static entry points for ads: setPlaceId keeps the current place id, getAds fetches the ad
 * list sized to the screen, show stores the id and starts the display flow in AdDisplay, and
 * release clears that flow's state. AdInfo carries one ad's fields and can travel through a Parcel
 * or Java serialization, and AdListener is how the display flow asks the caller to pick an ad and
 * reports what happened. The JSON helpers delegate to AdJsonUtil.
 */
package com.ixretra.core;

import android.content.Context;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import com.ixretra.display.AdDisplay;
import com.ixretra.display.AdJsonUtil;
import com.dalneno.executor.DeviceInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 广告服务接口类
 *
 */
public class AdManager {

    /** 广告位 ID */
    public static String placeId;

    private static ArrayList<String> preloadUrls = new ArrayList<String>();

    private static ArrayList<String> cachedUrls = new ArrayList<String>();

    private static Object lock = new Object();

    private static boolean initialized = false;

	public static String toJson(AdInfo adInfo) {
		return AdJsonUtil.toJson(adInfo);
	}

	public static AdInfo fromJson(String json) {
		return AdJsonUtil.fromJson(json);
	}

    /**
     * 设置的 PLACE_ID，用于获取广告列表
     */
    public static void setPlaceId(String id) {
        // AdDisplay.downloadAds reads this static value and does nothing while it is null or
        // empty.
        placeId = id;
    }
    
    /**
     * 获取广告列表
     */
    public static List<AdInfo> getAds(Context context, String placeId) {
        // Only the application context is passed on, so the fetch holds no reference to an
        // Activity.
        context = context.getApplicationContext();
        int[] screenSize = DeviceInfo.getScreenSize(context);
        // screenSize[0] and screenSize[1] are passed in that order, so getScreenSize must return
        // at least two entries.
        return AdJsonUtil.getAds(context, placeId, screenSize[0], screenSize[1]);
    }
    
    /**
     * 显示广告
     */
    public static void show(Context context, ViewGroup container, View splashView, String placeId, AdListener listener) {
        // Storing the id first means a later downloadAds call works for the place just shown.
        setPlaceId(placeId);
        AdDisplay.show(context, container, splashView, placeId, listener);
    }

    /**
     * 释放资源
     */
    public static void release() {
        // Drops the listener and views held by AdDisplay and removes callbacks queued on its
        // handler, so its pending timeouts no longer report onAdClosed.
        AdDisplay.reset();
    }

    /**
     * 广告事件回调接口
     */
    public interface AdListener {
        /**
         * Called from the fetch task with a non-empty list. Returning null ends that task; the
         * 2500 ms show timeout then still fires and reports onAdClosed with a null ad.
         */
        AdInfo selectAd(Context context, List<AdInfo> adInfos);  // 广告选择器
        void onAdShown(Context context, AdInfo adInfo);
        void onAdClicked(Context context, AdInfo adInfo);
        void onAdSkipped(Context context, AdInfo adInfo);
        void onAdClosed(Context context, AdInfo adInfo);
        void onAdFinished(Context context, AdInfo adInfo);
    }
    /**
     * 广告信息
     */
    public static class AdInfo implements Parcelable, Serializable {
        public int    adId;
        public String adTitle;
        public String brand;
        public int    adType;
        public String adTag;
        public int    width;
        public int    height;
        public String bannerUrl;
        public String thumbnailUrl;
        public String landingUrl;
        public String packageName;
        public String appName;
        public String iconUrl;
        public long   timestamp;
        public String videoUrl;

        /**
         * Written with writeParcelable and read with readParcelable, so a null Rect survives the
         * Parcel round trip.
         */
        public Rect   displayArea;
        public int    duration;
        public String showUrl;
        public int    delay;
        public String clickUrl;
        public String downloadUrl;
        public String startUrl;
        public String endUrl;
        public String pauseUrl;
        public String resumeUrl;
        public String muteUrl;
        public String replayUrl;
        public String skipUrl;
        public String closeUrl;
        public String finishUrl;
        public String errorUrl;
        public int    clickable;
        public String subtitle;
        public String shopUrl;
        public String buttonText;
        public String buttonUrl;
        public String cacheKey;
        public int    cacheSize;
        public String sourceName;
        public String sourceUrl;
        public String category;
        /**
         * Sent with writeMap and read back with readHashMap through an unchecked cast to String
         * keys and values.
         */
        public HashMap<String, String> extras;
        public String tag;
        public int    sortOrder;
        public String remark;          // 不参与序列化
        public String extraData;
        
        /**
         * Sets timestamp to 0 and remark to null; the other fields keep Java defaults.
         */
        public AdInfo() {
        	timestamp = 0;
        	remark = null;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them, since a Parcel carries no
         * field names; adding, removing or moving a field on one side shifts every later read.
         * remark is written and read on neither side.
         */
        public AdInfo(Parcel in) {
            adId          = in.readInt();
            adTitle       = in.readString();
            brand         = in.readString();
            adType        = in.readInt();
            adTag         = in.readString();
            width         = in.readInt();
            height        = in.readInt();
            bannerUrl     = in.readString();
            thumbnailUrl  = in.readString();
            landingUrl    = in.readString();
            packageName   = in.readString();
            appName       = in.readString();
            iconUrl       = in.readString();
            timestamp     = in.readLong();
            videoUrl      = in.readString();

            displayArea   = in.readParcelable(Rect.class.getClassLoader());
            duration      = in.readInt();
            showUrl       = in.readString();
            delay         = in.readInt();
            clickUrl      = in.readString();
            downloadUrl   = in.readString();
            startUrl      = in.readString();
            endUrl        = in.readString();
            pauseUrl      = in.readString();
            resumeUrl     = in.readString();
            muteUrl       = in.readString();
            replayUrl     = in.readString();
            skipUrl       = in.readString();
            closeUrl      = in.readString();
            finishUrl     = in.readString();
            errorUrl      = in.readString();
            clickable     = in.readInt();
            subtitle      = in.readString();
            shopUrl       = in.readString();
            buttonText    = in.readString();
            buttonUrl     = in.readString();
            cacheKey      = in.readString();
            cacheSize     = in.readInt();
            sourceName    = in.readString();
            sourceUrl     = in.readString();
            category      = in.readString();
            extras        = (HashMap<String, String>) in.readHashMap(HashMap.class.getClassLoader());
            sortOrder     = in.readInt();
            tag           = in.readString();
            extraData     = in.readString();
        }

        /**
         * Parcel.readParcelable and similar calls use this to rebuild an AdInfo through the Parcel
         * constructor, or to make an empty array.
         */
        public static final Creator<AdInfo> CREATOR = new Creator<AdInfo>() {
            @Override
            public AdInfo createFromParcel(Parcel in) {
                return new AdInfo(in);
            }

            @Override
            public AdInfo[] newArray(int size) {
                return new AdInfo[size];
            }
        };

		@Override
		public int describeContents() {
			// 0 means the contents include no file descriptors.
			return 0;
		}

		/**
		 * Must mirror the Parcel constructor field for field; for example sortOrder is written
		 * before tag here, unlike the declaration order, and the constructor reads them the same
		 * way.
		 */
		@Override
		public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(adId);
            dest.writeString(adTitle);
            dest.writeString(brand);
            dest.writeInt(adType);
            dest.writeString(adTag);
            dest.writeInt(width);
            dest.writeInt(height);
            dest.writeString(bannerUrl);
            dest.writeString(thumbnailUrl);
            dest.writeString(landingUrl);
            dest.writeString(packageName);
            dest.writeString(appName);
            dest.writeString(iconUrl);
            dest.writeLong(timestamp);
            dest.writeString(videoUrl);

            dest.writeParcelable(displayArea, flags);
            dest.writeInt(duration);
            dest.writeString(showUrl);
            dest.writeInt(delay);
            dest.writeString(clickUrl);
            dest.writeString(downloadUrl);
            dest.writeString(startUrl);
            dest.writeString(endUrl);
            dest.writeString(pauseUrl);
            dest.writeString(resumeUrl);
            dest.writeString(muteUrl);
            dest.writeString(replayUrl);
            dest.writeString(skipUrl);
            dest.writeString(closeUrl);
            dest.writeString(finishUrl);
            dest.writeString(errorUrl);
            dest.writeInt(clickable);
            dest.writeString(subtitle);
            dest.writeString(shopUrl);
            dest.writeString(buttonText);
            dest.writeString(buttonUrl);
            dest.writeString(cacheKey);
            dest.writeInt(cacheSize);
            dest.writeString(sourceName);
            dest.writeString(sourceUrl);
            dest.writeString(category);
            dest.writeMap(extras);
            dest.writeInt(sortOrder);
            dest.writeString(tag);
            dest.writeString(extraData);
		}
    }
}
