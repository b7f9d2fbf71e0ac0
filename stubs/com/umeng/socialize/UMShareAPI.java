// Stand-in for the Umeng share SDK, which no registry here serves: only what UmengShare calls.
package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.umeng.socialize.bean.SHARE_MEDIA;

/** Passes the platform app's answer for the pending share to its listener. */
public class UMShareAPI {
    private static final UMShareAPI instance = new UMShareAPI();
    private SHARE_MEDIA pendingMedia;
    private UMShareListener pendingListener;

    /**
     * The context is ignored in this stub, which always returns one shared instance, while the
     * Umeng SDK uses the context to set itself up.
     */
    public static UMShareAPI get(Context context) {
        return instance;
    }

    synchronized void await(SHARE_MEDIA media, UMShareListener listener) {
        pendingMedia = media;
        pendingListener = listener;
    }

    private synchronized UMShareListener takePending() {
        UMShareListener listener = pendingListener;
        pendingListener = null;
        return listener;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        UMShareListener listener = requestCode == ShareAction.REQUEST_CODE ? takePending() : null;
        if (listener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            listener.onResult(pendingMedia);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel(pendingMedia);
        } else {
            listener.onError(pendingMedia, new Throwable("result code " + resultCode));
        }
    }

    /** WeChat's answer, read by WXCallbackActivity. */
    public void onWeixinResp(BaseResp resp) {
        UMShareListener listener = takePending();
        if (listener == null) {
            return;
        }
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            listener.onResult(pendingMedia);
        } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
            listener.onCancel(pendingMedia);
        } else {
            listener.onError(pendingMedia, new Throwable("WeChat error " + resp.errCode + ": " + resp.errStr));
        }
    }
}
