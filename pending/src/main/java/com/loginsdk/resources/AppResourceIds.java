package com.loginsdk.resources;

import com.dalneno.android.wefun.R;

/** Resource ids the account screens use, by the same names as in the app's R. */
public final class AppResourceIds {
    public static final class StringIds {
        public static final int account_bind_success = R.string.account_bind_success;
        public static final int account_reset_pwd_success = R.string.account_reset_pwd_success;
        public static final int account_session_timeout = R.string.account_session_timeout;
        public static final int loginsdk_net_err = R.string.loginsdk_net_err;
    }
}
