/*
 * Builds the account server endpoint URLs by joining a base address with a fixed path per
 * operation. The base is chosen from AccountManager.thirdPartEnabled, but every URL field is a
 * static final set once when this class is first initialized. So the flag must already hold its
 * value before any code first touches this class; a later change only affects direct getBaseUrl
 * calls, not the stored URLs.
 */
package com.vellano.account.login.config;

import com.vellano.account.login.AccountManager;

public class ApiUrls {
    /**
     * Re-reads the flag on each call, unlike the constants below that captured its value at class
     * initialization.
     */
    public static String getBaseUrl() {
        // When true the test host is used, otherwise the secure production host; the flag defaults
        // to false.
        if (AccountManager.thirdPartEnabled) {
            return "http://test.account.example";
        } else {
            return "https://account.example";
        }
    }

    /** 服务器初始化session接口 */
    public static final String initSessionUrl = getBaseUrl() + "/account/InitSession";
    /** 服务器store密钥接口 */
    public static final String setKeyUrl = getBaseUrl() + "/account/SetKey";
    /** 服务器发送验证码接口 */
    public static final String sendVerifyCodeUrl = getBaseUrl() + "/account/SendVerifyCode";
    /** 服务器注册接口 */
    public static final String registerUrl = getBaseUrl() + "/account/Register";
    /** 服务器登录接口 */
    public static final String loginUrl = getBaseUrl() + "/account/Login";
    /** 游客登录接口 */
    public static final String visitorLoginUrl = getBaseUrl() + "/account/VisitorLogin";
    /** 游客绑定账号接口 */
    public static final String visitorBindUrl = getBaseUrl() + "/account/VisitorBind";
    /** 联合登录接口 */
    public static final String thirdPartLoginUrl = getBaseUrl() + "/account/ThirdPartLogin";
    /** 联合账号注册接口 */
    public static final String thirdPartRegisterUrl = getBaseUrl() + "/account/ThirdPartRegister";
    /** 绑定或解绑账号接口 */
    public static final String bindOrDelAccountUserUrl = getBaseUrl() + "/account/BindOrDelAccountUser";
    /** 获取账户全部绑定信息接口 */
    public static final String userAllBindUrl = getBaseUrl() + "/account/UserAllBind";
    /** 账号绑定接口 */
    public static final String userAccountBindUrl = getBaseUrl() + "/account/UserAccountBind";
    /** 获取账户绑定信息 */
    public static final String getAccountBindInfoUrl = getBaseUrl() + "/account/GetAccountBindInfo";
    /** 修改密码接口 */
    public static final String changePasswordUrl = getBaseUrl() + "/account/ChangePassWord";
    /** 重置密码接口 */
    public static final String resetPasswordUrl = getBaseUrl() + "/account/Resetpassword";
    /** 绑定手机号接口 */
    public static final String bindUserPhoneUrl = getBaseUrl() + "/account/BindUserPhone";
    /** 自动登录接口 */
    public static final String autoLoginUrl = getBaseUrl() + "/account/AutoLogin";
    /** 获取当前用户信息接口 */
    public static final String getCurrentUserInfoUrl = getBaseUrl() + "/account/GetCurrentUserInfo";
    /** 注销接口 */
    public static final String cancelUrl = getBaseUrl() + "/account/Cancel";
    /** 更新用户信息接口 */
    public static final String updateUserInfoUrl = getBaseUrl() + "/account/UpdateUserInfo";
    /** 获取指定用户信息接口 */
    public static final String getUserInfoUrl = getBaseUrl() + "/account/GetUserInfo";
    /** 检测session接口 */
    public static final String checkSessionUrl = getBaseUrl() + "/account/CheckSession";
    /** 设置用户头像 */
    public static final String uploadUserHeadImgUrl = getBaseUrl() + "/account/UploadUserHeadImg";
    /** 设置Callan密码 */
    public static final String setCallanPasswordUrl = getBaseUrl() + "/account/SetCallanPassword";
    /** 修改Callan密码 */
    public static final String modifyCallanPasswordUrl = getBaseUrl() + "/account/ModifyCallanPassword";
    /** 校验Callan密码 */
    public static final String checkCallanPasswordUrl = getBaseUrl() + "/account/CheckCallanPassword";
    /** 获取Callan密码是否设置状态 */
    public static final String hasCallanPasswordUrl = getBaseUrl() + "/account/HasCallanPassword";
    /** 清除Callan密码 */
    public static final String clearCallanPasswordUrl = getBaseUrl() + "/account/ClearCallanPassword";
}
