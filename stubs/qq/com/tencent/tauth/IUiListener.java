// Stand-in for the QQ SDK (not served by any registry reached here): only what the project calls.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onCancel();

    void onError(UiError error);
}
