/*
 * Loads the login settings from app resources into static fields in one initConfig call, then
 * prepares the Weibo SDK with the loaded app id and callback URL. The three resource helpers log
 * any lookup failure and return a fallback value, so a missing entry leaves an empty string, -1 or
 * false rather than stopping the load. The exception is the product id, which is parsed from a
 * string and can still abort the whole call.
 */
package com.vellano.account.login.config;

import android.content.Context;
import android.text.TextUtils;

import com.loginsdk.res.AppResourceIds;
import com.vellano.account.login.api.ThirdPartyLogin;
import com.dalneno.executor.ApiClient;
import com.sina.weibo.sdk.WbSdk;
import com.sina.weibo.sdk.auth.AuthInfo;

/**
 * 登录配置文件
 * 
 */
public class LoginConfig {

    /**
     * Read from an integer resource; -1 when the resource cannot be read.
     */
    public static int thirdPartLoginType;

    /**
     * true: 用户如果没有登录,默认以游客身份登录
     */
    public static boolean visitorOnDefault;

    /** 微信appid */
    public static String wxAppId;
    /** QQ appid */
    public static String qqAppId;
    /** 微博appid */
    public static String wbAppId;
    /** 注册协议url */
    public static String registerInfoUrl;
    public static boolean configFlag;
    /** true: 第三方登录的用户没有手机号时必须绑定 */
    public static boolean loginEnabled;
    /**
     * Read from a boolean resource; false when the resource cannot be read.
     */
    public static boolean support91OnMainLoginPage;
    /** 服务条款 */
    public static String loginServiceUrl;
    /** 隐私保护及法律声明 */
    public static String loginPrivacyUrl;
    /** 微博Redirect URL  */
    public static String weiboCallbackUrl;
    /** 头像拍照功能 FileProvider 名字  */
    public static String headIconFileProviderName;

    /**
     * Set only at the very end of initConfig, so it stays false if an earlier step throws.
     */
    public static boolean initialized = false;

    /**
     * Falls back to an empty string, so callers must treat empty as not configured.
     */
    private static String getStringRes(Context context, int stringId) {
        try {
            return context.getResources().getString(stringId);
        } catch( Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Uses -1 as the not-found value, which callers cannot tell apart from a real -1 resource.
     */
    private static int getIntRes(Context context, int stringId) {
        try {
            return context.getResources().getInteger(stringId);
        } catch( Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Returns a boxed false on failure; assigning it to a primitive field unboxes it.
     */
    private static Boolean getBooleanRes(Context context, int resId) {
        try {
            return context.getResources().getBoolean(resId);
        } catch( Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void initConfig(Context context) {
        // Integer.valueOf throws NumberFormatException on a non-numeric string, and nothing here
        // catches it, so every field below would keep its old value.
        ApiClient.pid = Integer.valueOf(getStringRes(context, AppResourceIds.StringIds.config_pid));
        thirdPartLoginType = getIntRes(context, AppResourceIds.MiscResIds.config_third_part_login_type);
        visitorOnDefault = getBooleanRes(context, AppResourceIds.MiscResIds.config_visitor_on_default);
        wxAppId = getStringRes(context, AppResourceIds.StringIds.sso_login_wx_appid);
        qqAppId = getStringRes(context, AppResourceIds.StringIds.sso_login_qq_appid);
        wbAppId = getStringRes(context, AppResourceIds.StringIds.sso_login_wb_appid);
        registerInfoUrl = getStringRes(context, AppResourceIds.StringIds.config_register_info_url);
        support91OnMainLoginPage = getBooleanRes(context, AppResourceIds.MiscResIds.support_91_on_main_login_page);
        loginServiceUrl = getStringRes(context, AppResourceIds.StringIds.config_login_service_url);
        loginPrivacyUrl = getStringRes(context, AppResourceIds.StringIds.config_login_privacy_url);
        weiboCallbackUrl = getStringRes(context, AppResourceIds.StringIds.weibo_oauth2_callback_url);
        headIconFileProviderName = getStringRes(context, AppResourceIds.StringIds.head_icon_take_photo_fileProvider);

        // The redirect URL on ThirdPartyLogin is replaced only when a value was found, keeping its
        // existing value otherwise.
        if (!TextUtils.isEmpty(weiboCallbackUrl)) {
            ThirdPartyLogin.weiboRedirectUrl = weiboCallbackUrl;
        }

        // Catching Throwable also covers linkage errors from the SDK, so a failed install is only
        // logged and initialized is still set.
        try {
            WbSdk.install(context, new AuthInfo(context, wbAppId, weiboCallbackUrl,
                    "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write"));
        } catch( Throwable e) {
            e.printStackTrace();
        }

        initialized =true;
    }

}
