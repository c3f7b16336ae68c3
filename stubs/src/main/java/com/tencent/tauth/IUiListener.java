/*
 * Stands in for the QQ SDK (Tencent open SDK), which no registry serves:
 * told how a sign-in or share ended.
 */
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();
}
