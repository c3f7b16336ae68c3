package com.app.res;

import com.dalneno.android.wefun.R;

/** Resource ids the account screens use, by the same names as in the app's R. */
public final class AppResourceIds {
    public static final class IdRes {
        public static final int cancel = R.id.cancel;
        public static final int content_pannel = R.id.content_pannel;
        public static final int current_img = R.id.current_img;
        public static final int take_photo = R.id.take_photo;
        public static final int top_pannel_back = R.id.top_pannel_back;
        public static final int top_pannel_confirm = R.id.top_pannel_confirm;
    }
    public static final class LayoutIds {
        public static final int crop_image_activity = R.layout.crop_image_activity;
        public static final int dialog_personal_info_head = R.layout.dialog_personal_info_head;
    }
    public static final class StringIds {
        public static final int state_no_space_error = R.string.state_no_space_error;
    }
    public static final class ColorIds {
        public static final int theme_shop_personal_content_color = R.color.theme_shop_personal_content_color;
    }
}
