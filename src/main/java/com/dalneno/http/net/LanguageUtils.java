package com.dalneno.http.net;

import java.util.Locale;

public class LanguageUtils {

    /**
     * The system language and country, e.g. "zh-CN".
     */
    public static String getLanguage() {
        Locale locale = Locale.getDefault();
        return locale.getLanguage() + "-" + locale.getCountry();
    }
}
