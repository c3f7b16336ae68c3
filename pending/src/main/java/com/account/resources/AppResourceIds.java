package com.account.resources;

import com.dalneno.android.wefun.R;

/** Resource ids the account screens use, by the same names as in the app's R. */
public final class AppResourceIds {
    public static final class StringIds {
        public static final int config_login_privacy_url = R.string.config_login_privacy_url;
        public static final int config_login_service_url = R.string.config_login_service_url;
        public static final int config_pid = R.string.config_pid;
        public static final int config_register_info_url = R.string.config_register_info_url;
        public static final int head_icon_take_photo_fileProvider = R.string.head_icon_take_photo_fileProvider;
        public static final int sso_login_qq_appid = R.string.sso_login_qq_appid;
        public static final int sso_login_wb_appid = R.string.sso_login_wb_appid;
        public static final int sso_login_wx_appid = R.string.sso_login_wx_appid;
        public static final int weibo_oauth2_callback_url = R.string.weibo_oauth2_callback_url;
    }
    public static final class MiscResIds {
        public static final int config_third_part_login_type = R.integer.config_third_part_login_type;
        public static final int config_visitor_on_default = R.bool.config_visitor_on_default;
        public static final int support_91_on_main_login_page = R.bool.support_91_on_main_login_page;
    }
}
