package com.loginsdk.res;

import com.dalneno.android.wefun.R;

/** Resource ids the account screens use, by the same names as in the app's R. */
public final class AppResourceIds {
    public static final class IdRes {
        public static final int bind_phone_number = R.id.bind_phone_number;
        public static final int cancel = R.id.cancel;
        public static final int change_user_header = R.id.change_user_header;
        public static final int content_pannel = R.id.content_pannel;
        public static final int current_img = R.id.current_img;
        public static final int enter_po = R.id.enter_po;
        public static final int forget_password = R.id.forget_password;
        public static final int forget_password_hint = R.id.forget_password_hint;
        public static final int input_check_code = R.id.input_check_code;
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
        public static final int send_check_code = R.id.send_check_code;
        public static final int send_check_code_hint = R.id.send_check_code_hint;
        public static final int submit_login = R.id.submit_login;
        public static final int submit_new_password = R.id.submit_new_password;
        public static final int take_photo = R.id.take_photo;
        public static final int top_pannel_back = R.id.top_pannel_back;
        public static final int top_pannel_confirm = R.id.top_pannel_confirm;
        public static final int top_pannel_register = R.id.top_pannel_register;
        public static final int top_pannel_skip = R.id.top_pannel_skip;
        public static final int top_pannel_title = R.id.top_pannel_title;
        public static final int user_agreement = R.id.user_agreement;
        public static final int user_agreement_container = R.id.user_agreement_container;
        public static final int user_header = R.id.user_header;
        public static final int user_man = R.id.user_man;
        public static final int user_name = R.id.user_name;
        public static final int user_women = R.id.user_women;
    }
    public static final class LayoutIds {
        public static final int change_password = R.layout.change_password;
        public static final int crop_image_activity = R.layout.crop_image_activity;
        public static final int dialog_personal_info_head = R.layout.dialog_personal_info_head;
        public static final int main_activty = R.layout.main_activty;
        public static final int register_bind = R.layout.register_bind;
        public static final int register_info_factory = R.layout.register_info_factory;
        public static final int userinfo_activity = R.layout.userinfo_activity;
    }
    public static final class StringIds {
        public static final int account_bind_success = R.string.account_bind_success;
        public static final int account_input_right_checkcode = R.string.account_input_right_checkcode;
        public static final int account_input_right_info = R.string.account_input_right_info;
        public static final int account_input_right_phone = R.string.account_input_right_phone;
        public static final int account_loading = R.string.account_loading;
        public static final int account_login_loading = R.string.account_login_loading;
        public static final int account_logout = R.string.account_logout;
        public static final int account_register = R.string.account_register;
        public static final int account_resend_checkcode = R.string.account_resend_checkcode;
        public static final int account_resend_checkcode_2 = R.string.account_resend_checkcode_2;
        public static final int account_reset_pwd = R.string.account_reset_pwd;
        public static final int account_reset_pwd_success = R.string.account_reset_pwd_success;
        public static final int account_send_checkcode_to = R.string.account_send_checkcode_to;
        public static final int account_session_timeout = R.string.account_session_timeout;
        public static final int config_login_privacy_url = R.string.config_login_privacy_url;
        public static final int config_login_service_url = R.string.config_login_service_url;
        public static final int config_pid = R.string.config_pid;
        public static final int config_register_info_url = R.string.config_register_info_url;
        public static final int head_icon_take_photo_fileProvider = R.string.head_icon_take_photo_fileProvider;
        public static final int login_privacy_info = R.string.login_privacy_info;
        public static final int login_service_info = R.string.login_service_info;
        public static final int loginsdk_net_err = R.string.loginsdk_net_err;
        public static final int sso_login_qq_appid = R.string.sso_login_qq_appid;
        public static final int sso_login_wb_appid = R.string.sso_login_wb_appid;
        public static final int sso_login_wx_appid = R.string.sso_login_wx_appid;
        public static final int state_no_space_error = R.string.state_no_space_error;
        public static final int weibo_oauth2_callback_url = R.string.weibo_oauth2_callback_url;
    }
    public static final class DrawableRes {
        public static final int login_man_select = R.drawable.login_man_select;
        public static final int login_man_unselect = R.drawable.login_man_unselect;
        public static final int login_send_checkcode_selector = R.drawable.login_send_checkcode_selector;
        public static final int login_send_checkcode_unable = R.drawable.login_send_checkcode_unable;
        public static final int login_women_select = R.drawable.login_women_select;
        public static final int login_women_unselect = R.drawable.login_women_unselect;
    }
    public static final class MiscResIds {
        public static final int config_third_part_login_type = R.integer.config_third_part_login_type;
        public static final int config_visitor_on_default = R.bool.config_visitor_on_default;
        public static final int support_91_on_main_login_page = R.bool.support_91_on_main_login_page;
    }
    public static final class ColorIds {
        public static final int theme_shop_personal_content_color = R.color.theme_shop_personal_content_color;
    }
}
