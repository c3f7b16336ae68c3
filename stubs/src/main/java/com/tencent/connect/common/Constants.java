/*
 * Stands in for the QQ SDK (Tencent open SDK), which no registry serves:
 * the request and result codes of its sign-in screen.
 */
package com.tencent.connect.common;

public class Constants {
    public static final int REQUEST_LOGIN = 11101;
    public static final int ACTIVITY_OK = -1;
}
