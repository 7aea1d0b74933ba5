/*
 * Hosts the account page in a web view and turns the page's login, register and logout calls into
 * passport requests. request rejects empty fields, hashes the password with MD5 and posts on a
 * background thread through Dispatch.async. The answer comes back to the main thread through
 * dispatchMain, where onAnswer decides the outcome. An answer without "UId" is toasted and
 * reported as loginFailed. Otherwise a switch first logs the old user out, then loginSuccess
 * stores the new user, a registration also reaches loginRegisterCallback, and the page closes.
 * isSwitchAccount is fixed in onCreate and read only by onAnswer.
 */
package com.alterio.sdk;

import android.os.Bundle;

import com.alterio.sdk.data.UserInfo;
import com.alterio.sdk.util.CallBack;
import com.alterio.sdk.util.Dispatch;
import com.alterio.sdk.util.CalledByJS;
import com.alterio.sdk.util.LoadingDialog;
import com.alterio.sdk.util.MainCallBack;
import com.alterio.sdk.util.ResourceUtil;
import com.alterio.sdk.util.Strings;
import com.alterio.sdk.util.UtilMD5;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 账号页面（www/ddlUserManager.html）：登录、注册、账号中心、切换账号
 */
public class UserSystemActivity extends BaseWebViewActivity {

    private String apiUrl;
    /**
     * Set once in onCreate. When true, onAnswer logs the current user out before storing the new
     * one.
     */
    private boolean isSwitchAccount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        apiUrl = getIntent().getStringExtra("apiUrl");
        boolean showUserInfo = getIntent().getBooleanExtra("showUserInfo", false);
        // A login from the account centre replaces the current user, as switch account does.
        isSwitchAccount = getIntent().getBooleanExtra("isSwitchAccount", false) || showUserInfo;
        UserInfo userInfo = AlteRioSDK.getInstance().getUserInfo();
        if (showUserInfo && userInfo != null) {
            // The page receives this as showUserInfo('<name>') once it has finished loading, as
            // the account-item test checks.
            nativeInvokeJS("showUserInfo", userInfo.getUserName());
        }
    }

    @CalledByJS
    public void login(String userName, String password) {
        request("Login", userName, password);
    }

    @CalledByJS
    public void register(String userName, String password) {
        request("Register", userName, password);
    }

    @CalledByJS
    public void logout() {
        AlteRioSDK.logout();
        close();
    }

    /**
     * Sends the account to apiUrl + method the way auto-login does; an empty field sends nothing.
     */
    private void request(final String method, String userName, String password) {
        // Returns before the loading dialog and thread, so no request is sent and no callback
        // fires.
        if (userName == null || "".equals(userName) || password == null || "".equals(password)) {
            showToast(getString(ResourceUtil.getStringId(this, "ddl_usersys_input_empty")));
            return;
        }
        final Map<String, String> data = new HashMap<String, String>();
        data.put("UserName", userName);
        // Only the hash is sent, and onAnswer passes this same hash on to loginSuccess.
        data.put("Password", UtilMD5.getMD5(password));
        data.put("AppId", AlteRioSDK.getInstance().appId);
        LoadingDialog.show(this);
        Dispatch.async(new CallBack() {
            @Override
            public void run() {
                // jsonWithContentsOfURL never returns null, so a network or parse failure arrives
                // as an empty object and takes the failure path in onAnswer.
                final JSONObject json = Strings.jsonWithContentsOfURL(apiUrl + method, data);
                dispatchMain(new MainCallBack() {
                    @Override
                    public void callBack() {
                        LoadingDialog.hideLoading();
                        // Runs on the main thread, after the dialog is hidden, so onAnswer can
                        // toast and close the page.
                        onAnswer(method, data, json);
                    }
                });
            }
        });
    }

    private void onAnswer(String method, Map<String, String> data, JSONObject json) {
        AlteRioSDK sdk = AlteRioSDK.getInstance();
        // "UId" alone marks success; the server's "Message" is shown when present, else the local
        // failure text.
        if (!json.has("UId")) {
            showToast(json.optString("Message", getString(ResourceUtil.getStringId(this, "ddl_usersys_login_failed"))));
            sdk.loginCallback.loginFailed();
            return;
        }
        try {
            // Logging out first fires the old user's logout callback before the new user is
            // stored; the switch test expects exactly one logout.
            if (isSwitchAccount) {
                AlteRioSDK.logout();
            }
            sdk.loginSuccess(data.get("UserName"), data.get("Password"), json);
            if ("Register".equals(method) && AlteRioSDK.loginRegisterCallback != null) {
                AlteRioSDK.loginRegisterCallback.registerSuccess(sdk.getUserInfo());
            }
            close();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
