// Stand-in for the Umeng share SDK, which no registry here serves: only what UmengShare calls.
package com.umeng.socialize;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

/**
 * Shows the share board and hands the content to the chosen platform's app as an ACTION_SEND
 * Intent, started for a result that UMShareAPI passes to the listener.
 */
public class ShareAction {
    static final int REQUEST_CODE = 5658;
    public static final String EXTRA_URL = "com.umeng.socialize.url";
    public static final String EXTRA_IMAGE = "com.umeng.socialize.image";

    private final Activity activity;
    private SHARE_MEDIA[] displayList = new SHARE_MEDIA[0];
    private ShareBoardlistener boardListener;
    private UMShareListener listener;
    private SHARE_MEDIA platform;
    private String text;
    private UMImage image;
    private UMWeb web;

    public ShareAction(Activity activity) {
        this.activity = activity;
    }

    public ShareAction setDisplayList(SHARE_MEDIA... list) {
        displayList = list;
        return this;
    }

    public ShareAction setShareboardclickCallback(ShareBoardlistener listener) {
        boardListener = listener;
        return this;
    }

    public ShareAction setCallback(UMShareListener listener) {
        this.listener = listener;
        return this;
    }

    public ShareAction withText(String text) {
        this.text = text;
        return this;
    }

    public ShareAction withMedia(UMImage image) {
        this.image = image;
        return this;
    }

    public ShareAction withMedia(UMWeb web) {
        this.web = web;
        return this;
    }

    public ShareAction setPlatform(SHARE_MEDIA platform) {
        this.platform = platform;
        return this;
    }

    /**
     * The board offers one choice per platform; closing it without a choice tells the config. It is
     * built on the UI thread, as UmengShare opens it from Cordova's bridge thread.
     */
    public void open(final ShareBoardConfig config) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showBoard(config);
            }
        });
    }

    private void showBoard(final ShareBoardConfig config) {
        final boolean[] chosen = {false};
        String[] names = new String[displayList.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = displayList[i].toString();
        }
        // Unlike the Umeng SDK, whose share board is a popup of platform icons, this stub shows a
        // plain AlertDialog listing the enum constant names.
        new AlertDialog.Builder(activity)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        chosen[0] = true;
                        dialog.dismiss();
                        boardListener.onclick(new SnsPlatform(displayList[which]), displayList[which]);
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if (!chosen[0] && config.getOnDismissListener() != null) {
                            config.getOnDismissListener().onDismiss();
                        }
                    }
                })
                .show();
    }

    public void share() {
        SHARE_MEDIA media = platform;
        // Unlike the Umeng SDK, which shares through each platform's own SDK, this stub only
        // starts a text/plain ACTION_SEND Intent aimed at the platform app's package. It reports
        // an error itself when the platform was not configured or no activity resolves.
        Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").setPackage(appPackage(media));
        if (web != null) {
            intent.putExtra(Intent.EXTRA_SUBJECT, web.getTitle());
            intent.putExtra(Intent.EXTRA_TEXT, web.getDescription());
            intent.putExtra(EXTRA_URL, web.getUrl());
            intent.putExtra(EXTRA_IMAGE, web.getThumb() == null ? null : web.getThumb().getUrl());
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, text);
            intent.putExtra(EXTRA_IMAGE, image == null ? null : image.getUrl());
        }
        // Each share carries only its own content.
        text = null;
        image = null;
        web = null;

        listener.onStart(media);
        if (!PlatformConfig.isConfigured(media)) {
            listener.onError(media, new Throwable(media + " is not configured"));
        } else if (intent.resolveActivity(activity.getPackageManager()) == null) {
            listener.onError(media, new Throwable(intent.getPackage() + " is not installed"));
        } else {
            UMShareAPI.get(activity).await(media, listener);
            activity.startActivityForResult(intent, REQUEST_CODE);
        }
    }

    private static String appPackage(SHARE_MEDIA media) {
        switch (media) {
            case WEIXIN:
            case WEIXIN_CIRCLE:
            case WEIXIN_FAVORITE:
                return "com.tencent.mm";
            case QQ:
            case QZONE:
                return "com.tencent.mobileqq";
            case SINA:
                return "com.sina.weibo";
            default:
                return null;
        }
    }
}
