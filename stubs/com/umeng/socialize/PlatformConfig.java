// Stand-in for the Umeng share SDK, which no registry here serves: only what UmengShare calls.
package com.umeng.socialize;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.EnumSet;
import java.util.Set;

/** Records which platforms the app has configured; ShareAction shares only to those. */
public class PlatformConfig {
    private static final Set<SHARE_MEDIA> configured = EnumSet.noneOf(SHARE_MEDIA.class);

    public static void setWeixin(String appId, String appSecret) {
        configured.add(SHARE_MEDIA.WEIXIN);
        configured.add(SHARE_MEDIA.WEIXIN_CIRCLE);
        configured.add(SHARE_MEDIA.WEIXIN_FAVORITE);
    }

    /** The stand-in hands over no files, so it needs no FileProvider authority. */
    public static void setWXFileProvider(String authority) {
    }

    public static void setQQZone(String appId, String appKey) {
        configured.add(SHARE_MEDIA.QQ);
        configured.add(SHARE_MEDIA.QZONE);
    }

    /** The stand-in hands over no files, so it needs no FileProvider authority. */
    public static void setQQFileProvider(String authority) {
    }

    static boolean isConfigured(SHARE_MEDIA media) {
        return configured.contains(media);
    }
}
