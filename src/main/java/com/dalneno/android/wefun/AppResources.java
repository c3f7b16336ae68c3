package com.dalneno.android.wefun;

/** View ids the app's screens look up, by the same names as in R. */
public final class AppResources {
    public static final class ViewIds {
        public static final int abmv_album_folder_view = R.id.abmv_album_folder_view;
        public static final int accout_manager_bind_layout = R.id.accout_manager_bind_layout;
        public static final int accout_manager_bind_tel = R.id.accout_manager_bind_tel;
        public static final int accout_manager_current_accout = R.id.accout_manager_current_accout;
        public static final int accout_manager_modify_pass_layout = R.id.accout_manager_modify_pass_layout;
        public static final int iv_img = R.id.iv_img;
        public static final int iv_video = R.id.iv_video;
        public static final int ll_content_layout = R.id.ll_content_layout;
        public static final int pull_to_refresh_icon_view = R.id.pull_to_refresh_icon_view;
        public static final int rl_control_view = R.id.rl_control_view;
        public static final int rl_video_preview_zone = R.id.rl_video_preview_zone;
        public static final int rv_video_list_view = R.id.rv_video_list_view;
        public static final int setting_accout_manager_bind_tel = R.id.setting_accout_manager_bind_tel;
        public static final int tv_videos_empty = R.id.tv_videos_empty;
        public static final int user_edit_area = R.id.user_edit_area;
        public static final int user_edit_area_layout = R.id.user_edit_area_layout;
        public static final int user_edit_avatar = R.id.user_edit_avatar;
        public static final int user_edit_birthday = R.id.user_edit_birthday;
        public static final int user_edit_birthday_layout = R.id.user_edit_birthday_layout;
        public static final int user_edit_finish = R.id.user_edit_finish;
        public static final int user_edit_gender = R.id.user_edit_gender;
        public static final int user_edit_gender_img = R.id.user_edit_gender_img;
        public static final int user_edit_gender_layout = R.id.user_edit_gender_layout;
        public static final int user_edit_modify_avatar = R.id.user_edit_modify_avatar;
        public static final int user_edit_nickname = R.id.user_edit_nickname;
        public static final int user_edit_nickname_layout = R.id.user_edit_nickname_layout;
        public static final int user_edit_signature = R.id.user_edit_signature;
        public static final int user_edit_signature_layout = R.id.user_edit_signature_layout;
        public static final int video_control_duration = R.id.video_control_duration;
        public static final int video_control_play = R.id.video_control_play;
        public static final int video_control_position = R.id.video_control_position;
        public static final int video_control_progress = R.id.video_control_progress;
        public static final int video_control_rotation = R.id.video_control_rotation;
        public static final int widget_nine_pic0 = R.id.widget_nine_pic0;
        public static final int widget_nine_pic1 = R.id.widget_nine_pic1;
        public static final int widget_nine_pic2 = R.id.widget_nine_pic2;
        public static final int widget_nine_pic3 = R.id.widget_nine_pic3;
        public static final int widget_nine_pic4 = R.id.widget_nine_pic4;
        public static final int widget_nine_pic5 = R.id.widget_nine_pic5;
        public static final int widget_nine_pic6 = R.id.widget_nine_pic6;
        public static final int widget_nine_pic7 = R.id.widget_nine_pic7;
        public static final int widget_nine_pic8 = R.id.widget_nine_pic8;
    }
}
