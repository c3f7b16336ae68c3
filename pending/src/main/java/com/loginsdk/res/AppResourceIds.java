package com.loginsdk.res;

import com.dalneno.android.wefun.R;

/** Resource ids the account screens use, by the same names as in the app's R. */
public final class AppResourceIds {
    public static final class IdRes {
        public static final int forget_password = R.id.forget_password;
        public static final int input_new_password = R.id.input_new_password;
        public static final int input_old_password = R.id.input_old_password;
        public static final int input_password = R.id.input_password;
        public static final int input_user_name = R.id.input_user_name;
        public static final int lgoin_weibo = R.id.lgoin_weibo;
        public static final int login_baidu = R.id.login_baidu;
        public static final int login_info = R.id.login_info;
        public static final int login_more_container = R.id.login_more_container;
        public static final int login_more_textview = R.id.login_more_textview;
        public static final int login_privacy_info = R.id.login_privacy_info;
        public static final int login_qq = R.id.login_qq;
        public static final int login_qq_weibo = R.id.login_qq_weibo;
        public static final int login_renren = R.id.login_renren;
        public static final int login_service_info = R.id.login_service_info;
        public static final int login_wx = R.id.login_wx;
        public static final int other_login_pannel = R.id.other_login_pannel;
        public static final int profile_webview = R.id.profile_webview;
        public static final int submit_login = R.id.submit_login;
        public static final int submit_new_password = R.id.submit_new_password;
        public static final int top_pannel_back = R.id.top_pannel_back;
        public static final int top_pannel_register = R.id.top_pannel_register;
        public static final int top_pannel_title = R.id.top_pannel_title;
        public static final int user_agreement_container = R.id.user_agreement_container;
    }
    public static final class LayoutIds {
        public static final int change_password = R.layout.change_password;
        public static final int main_activty = R.layout.main_activty;
        public static final int register_info_factory = R.layout.register_info_factory;
    }
    public static final class StringIds {
        public static final int account_input_right_info = R.string.account_input_right_info;
        public static final int account_login_loading = R.string.account_login_loading;
        public static final int account_logout = R.string.account_logout;
        public static final int login_privacy_info = R.string.login_privacy_info;
        public static final int login_service_info = R.string.login_service_info;
        public static final int loginsdk_net_err = R.string.loginsdk_net_err;
    }
}
