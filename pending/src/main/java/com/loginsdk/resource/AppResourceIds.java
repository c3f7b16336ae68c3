package com.loginsdk.resource;

import com.dalneno.android.wefun.R;

/** Resource ids the account screens use, by the same names as in the app's R. */
public final class AppResourceIds {
    public static final class IdRes {
        public static final int bind_phone_number = R.id.bind_phone_number;
        public static final int change_user_header = R.id.change_user_header;
        public static final int enter_po = R.id.enter_po;
        public static final int forget_password_hint = R.id.forget_password_hint;
        public static final int input_check_code = R.id.input_check_code;
        public static final int input_password = R.id.input_password;
        public static final int input_user_name = R.id.input_user_name;
        public static final int send_check_code = R.id.send_check_code;
        public static final int send_check_code_hint = R.id.send_check_code_hint;
        public static final int top_pannel_back = R.id.top_pannel_back;
        public static final int top_pannel_register = R.id.top_pannel_register;
        public static final int top_pannel_skip = R.id.top_pannel_skip;
        public static final int user_agreement = R.id.user_agreement;
        public static final int user_agreement_container = R.id.user_agreement_container;
        public static final int user_header = R.id.user_header;
        public static final int user_man = R.id.user_man;
        public static final int user_name = R.id.user_name;
        public static final int user_women = R.id.user_women;
    }
    public static final class LayoutIds {
        public static final int register_bind = R.layout.register_bind;
        public static final int userinfo_activity = R.layout.userinfo_activity;
    }
    public static final class StringIds {
        public static final int account_input_right_checkcode = R.string.account_input_right_checkcode;
        public static final int account_input_right_phone = R.string.account_input_right_phone;
        public static final int account_loading = R.string.account_loading;
        public static final int account_register = R.string.account_register;
        public static final int account_resend_checkcode = R.string.account_resend_checkcode;
        public static final int account_resend_checkcode_2 = R.string.account_resend_checkcode_2;
        public static final int account_reset_pwd = R.string.account_reset_pwd;
        public static final int account_send_checkcode_to = R.string.account_send_checkcode_to;
        public static final int loginsdk_net_err = R.string.loginsdk_net_err;
    }
    public static final class DrawableRes {
        public static final int login_man_select = R.drawable.login_man_select;
        public static final int login_man_unselect = R.drawable.login_man_unselect;
        public static final int login_send_checkcode_selector = R.drawable.login_send_checkcode_selector;
        public static final int login_send_checkcode_unable = R.drawable.login_send_checkcode_unable;
        public static final int login_women_select = R.drawable.login_women_select;
        public static final int login_women_unselect = R.drawable.login_women_unselect;
    }
}
