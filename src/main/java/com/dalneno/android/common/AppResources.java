package com.dalneno.android.common;

/** Resource ids the advert browser uses, by the same names as in R. */
public final class AppResources {
    public static final class layout {
        public static final int activity_advert_sdk_browser = R.layout.activity_advert_sdk_browser;
    }
    public static final class id {
        public static final int ad_webview = R.id.ad_webview;
        public static final int advert_sdk_browser_advance = R.id.advert_sdk_browser_advance;
        public static final int advert_sdk_browser_advance_image = R.id.advert_sdk_browser_advance_image;
        public static final int advert_sdk_browser_home = R.id.advert_sdk_browser_home;
        public static final int advert_sdk_browser_home_image = R.id.advert_sdk_browser_home_image;
        public static final int advert_sdk_browser_nonetwork = R.id.advert_sdk_browser_nonetwork;
        public static final int advert_sdk_browser_open_browser = R.id.advert_sdk_browser_open_browser;
        public static final int advert_sdk_browser_open_browser_image = R.id.advert_sdk_browser_open_browser_image;
        public static final int advert_sdk_browser_retreat = R.id.advert_sdk_browser_retreat;
        public static final int advert_sdk_browser_retreat_image = R.id.advert_sdk_browser_retreat_image;
        public static final int browser_web_progressbar = R.id.browser_web_progressbar;
        public static final int top_panel_title = R.id.top_panel_title;
        public static final int top_pannel_back = R.id.top_pannel_back;
        public static final int wait_layout = R.id.wait_layout;
    }
    public static final class drawable {
        public static final int webview_right_button = R.drawable.webview_right_button;
        public static final int webview_right_button_unclick = R.drawable.webview_right_button_unclick;
    }
    public static final class string {
        public static final int from_web_page = R.string.from_web_page;
    }
}
