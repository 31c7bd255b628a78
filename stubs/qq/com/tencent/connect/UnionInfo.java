// Stand-in for the QQ SDK (not served by any registry reached here): only what the project calls.
package com.tencent.connect;

import android.content.Context;

import com.tencent.connect.auth.QQToken;
import com.tencent.connect.common.BaseApi;
import com.tencent.tauth.IUiListener;

public class UnionInfo extends BaseApi {
    public UnionInfo(Context context, QQToken token) {
        super(token);
    }

    /** Answers JSON with the user's unionid. */
    public void getUnionId(IUiListener listener) {
        request("/oauth2.0/me", "&unionid=1&fmt=json", listener);
    }
}
