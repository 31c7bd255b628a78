// Stand-in for the QQ SDK (not served by any registry reached here): only what the project calls.
package com.tencent.connect.common;

import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Asks QQ's server for JSON off the main thread and answers the listener on the main thread.
 */
public abstract class BaseApi {
    /** QQ's server; a setting, so that runs can point it at this machine. */
    public static String serverUrl = "https://graph.qq.com";

    protected final QQToken token;

    protected BaseApi(QQToken token) {
        this.token = token;
    }

    protected void request(String path, String query, IUiListener listener) {
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                URL url = new URL(serverUrl + path + "?access_token=" + URLEncoder.encode(token.getAccessToken(), "UTF-8")
                        + "&oauth_consumer_key=" + token.getAppId() + "&openid=" + token.getOpenId() + query);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                try (InputStream in = connection.getInputStream()) {
                    JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    handler.post(() -> listener.onComplete(json));
                }
            } catch (Exception e) {
                handler.post(() -> listener.onError(new UiError(-2, String.valueOf(e.getMessage()))));
            }
        }).start();
    }
}
