// Stand-in for the QQ SDK (not served by any registry reached here): only what the project calls.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.BaseApi;
import com.tencent.tauth.IUiListener;

public class UserInfo extends BaseApi {
    public UserInfo(Context context, QQToken token) {
        super(token);
    }

    /** Answers the user's nickname, avatars, province, city and gender as JSON. */
    public void getUserInfo(IUiListener listener) {
        request("/user/get_user_info", "", listener);
    }
}
