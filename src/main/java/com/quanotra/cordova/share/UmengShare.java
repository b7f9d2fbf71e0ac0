/*
 * Cordova plugin that shares a web link to WeChat or QQ through the Umeng share board. initialize
 * reads keys from Cordova preferences and initializes the Umeng SDK. It also requests storage and
 * phone-state permissions, registers each platform whose id and secret are not "NO_NEED", and
 * builds one ShareAction wired to board-click and result listeners. A "share" call stores its JSON
 * options and opens the board; tapping a platform runs callShare, which builds the media from
 * those stored options and starts sharing. Every outcome goes back to JavaScript through the
 * callback context saved by the most recent execute call, which all listeners share.
 */
package com.quanotra.cordova.share;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.widget.PopupWindow;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.tencent.tauth.Tencent;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;
import com.umeng.socialize.shareboard.ShareBoardConfig;
import com.umeng.socialize.shareboard.SnsPlatform;
import com.umeng.socialize.utils.ShareBoardlistener;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.apache.cordova.BuildHelper;
import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.LOG;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UmengShare extends CordovaPlugin {
  /**
   * Overwritten on each execute, so listeners answer the latest call. Cordova delivers only the
   * first success or error sent on a context, so when several listeners fire for one share, the
   * earliest one wins.
   */
  private CallbackContext currentCallbackContext;
  /**
   * Built once in initialize and reused for every share.
   */
  private ShareAction mShareAction;
  /**
   * Options from the latest share call, read later when the user taps a platform.
   */
  private JSONObject shareRawOptions;
  /**
   * Set from the options' isSilent value in callShare; when true, onError shows no toast.
   */
  private Boolean isSilentMode = false;
  /**
   * Platforms in registration order: the three WeChat targets first, then the two QQ targets.
   */
  private ArrayList<SHARE_MEDIA> mediaList = new ArrayList<>();

  /**
   * Sets the context of the Command. This can then be used to do things like
   * get file paths associated with the Activity.
   *
   * @param cordova The context of the main Activity.
   * @param webView The CordovaWebView Cordova is running in.
   */
  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
    // Each missing preference defaults to the empty string.
    String uMengAppKey = preferences.getString("UMENG_APPKEY", "");

    String wechatAppId = preferences.getString("WEIXIN_APP_ID", "");
    String wechatAppSecret = preferences.getString("WEIXIN_APP_SECRET", "");
    String qqAppId = preferences.getString("QQ_APP_ID", "");
    String qqAppKey = preferences.getString("QQ_APP_KEY", "");

    LOG.d(
            "uMeng-AK: " + uMengAppKey,
            "\nWechat key: " + wechatAppId + "\nQQ key: " + qqAppId
    );

    UMConfigure.setLogEnabled(false);
    UMConfigure.preInit(cordova.getActivity().getApplication(), uMengAppKey, "umeng");

    // Umeng - 声明 QQ SDK 的权限已获用户授权
    Tencent.setIsPermissionGranted(true);
    // Umeng - 注意，这里是 uMengSDK 初始化真正的地方
    UMConfigure.init(cordova.getActivity().getApplication(), uMengAppKey, "umeng", UMConfigure.DEVICE_TYPE_PHONE, "");
    // Umeng - 动态权限的申请
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      String[] permissions = {"android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE",
              "android.permission.READ_EXTERNAL_STORAGE"};
      // Runs only on API 23 and above, where runtime permissions apply. The request is
      // asynchronous, so initialization continues without waiting for the user's answer.
      ActivityCompat.requestPermissions(cordova.getActivity(), permissions, 123);
    }
    // Cordova - 确定当前 App 的 ApplicationId
    String applicationId = (String) BuildHelper.getBuildConfigValue(cordova.getActivity(), "APPLICATION_ID");
    // An "applicationId" preference, when set, overrides the build config value.
    applicationId = preferences.getString("applicationId", applicationId);

    // Umeng - 集成 微信模块
    if (!wechatAppId.equals("NO_NEED") && !wechatAppSecret.equals("NO_NEED")) {
      PlatformConfig.setWeixin(wechatAppId, wechatAppSecret);
      // Umeng - 分享基于 FileProvider 实现，所以一定要加上这个配置
      PlatformConfig.setWXFileProvider(applicationId + ".umengshare.fileprovider");
      // Umeng - 将已被配置的模块加入 mediaList
      mediaList.add(SHARE_MEDIA.WEIXIN);
      mediaList.add(SHARE_MEDIA.WEIXIN_CIRCLE);
      mediaList.add(SHARE_MEDIA.WEIXIN_FAVORITE);
    }
    // Umeng - 集成 QQ 模块
    if (!qqAppId.equals("NO_NEED") && !qqAppKey.equals("NO_NEED")) {
      PlatformConfig.setQQZone(qqAppId, qqAppKey);
      PlatformConfig.setQQFileProvider(applicationId + ".umengshare.fileprovider");
      mediaList.add(SHARE_MEDIA.QQ);
      mediaList.add(SHARE_MEDIA.QZONE);
    }

    // Umeng - 初始化 ShareAction 并传入配置
    mShareAction = new ShareAction(cordova.getActivity());

    // Umeng - 指定要展示的模块
    SHARE_MEDIA[] medias = new SHARE_MEDIA[mediaList.size()];
    mediaList.toArray(medias);

    // Umeng - 模块点击的监听回调
    ShareBoardlistener shareBoardClickListener = new UmShareBoardClickListener();
    // Umeng - 监听分享的回调
    UMShareListener shareCallbackListener = new UmShareCallbackListener(cordova.getActivity());

    // Umeng - 将刚才所有的配置都设置给 mShareAction
    mShareAction.setDisplayList(medias)
            .setShareboardclickCallback(shareBoardClickListener)
            .setCallback(shareCallbackListener);
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Forwards every activity result so the Umeng SDK can finish flows that return through another
    // activity.
    UMShareAPI.get(cordova.getActivity()).onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public boolean execute(String action, JSONArray data, CallbackContext callbackContext)
          throws JSONException {
    currentCallbackContext = callbackContext;
    // Registers this plugin so that onActivityResult above is called for results that arrive while
    // it handles the call.
    this.cordova.setActivityResultCallback(this);

    if (action.equals("share")) {
      // The first argument is a JSON string, not an object; share parses it.
      share(data.getString(0));
      return true;
    }
    return false;
  }

  private void callShare(SHARE_MEDIA shareMedia) throws JSONException {
    // Umeng - 定义 data 里面需要解析的值
    try {
      // The keys url, title, imageUrl, content and isSilent are all required. A missing key
      // throws, which the catch below reports with status -1.
      String url = shareRawOptions.getString("url"); // 分享的 url
      String title = shareRawOptions.getString("title");
      String imageURL = shareRawOptions.getString("imageUrl");
      String description = shareRawOptions.getString("content");
      isSilentMode = shareRawOptions.getBoolean("isSilent");

      LOG.d("分享数据:", "\nurl" + url + "\nimage" + imageURL + "\ntitle" + title + "\ncontent" + description);
      // Sina gets plain text plus an image; every other platform gets a web card with title,
      // description and thumbnail.
      if (shareMedia.toString().equals("SINA")) {
        mShareAction
                .withText(description + " " + url)
                .withMedia(new UMImage(cordova.getActivity(), imageURL))
                .setPlatform(shareMedia)
                .share();
      } else {
        UMWeb web = new UMWeb(url);
        web.setTitle(title); //标题
        web.setDescription(description); //描述
        web.setThumb(new UMImage(cordova.getActivity(), imageURL)); //缩略图

        mShareAction
                .withMedia(web)
                .setPlatform(shareMedia)
                .share();
      }

    } catch (Exception e) {
      // Status -1 marks a failure while preparing the share, the same status onError uses.
      JSONObject err = new JSONObject();
      err.put("status", -1);
      err.put("msg", e.toString());
      currentCallbackContext.error(err);
    }
  }

  private void share(String options) throws JSONException {
    ShareBoardConfig config = new ShareBoardConfig();
    // Closing the board sends status 0 with a message saying the user cancelled the share.
    config.setOnDismissListener(
            new PopupWindow.OnDismissListener() {
              @Override
              public void onDismiss() {
                JSONObject errData = new JSONObject();
                try {
                  errData.put("status", 0);
                  errData.put("msg", "用户取消分享");
                } catch (JSONException e) {
                  e.printStackTrace();
                }
                currentCallbackContext.error(errData);
              }
            }
    );
    // Umeng - 将 data 转成 JSONObject 以便解析
    shareRawOptions = new JSONObject(options);
    // Umeng - 打开分享面板
    mShareAction.open(config);
  }

  // Umeng - 简单的 media 转换函数
  private String getPlatformTitle(SHARE_MEDIA media) {
    // Gives the enum name in lower case; for example, WEIXIN_CIRCLE becomes "weixin_circle".
    return media.toString().toLowerCase();
  }

  /* Umeng - 分享回调 */
  private class UmShareCallbackListener implements UMShareListener {
    /**
     * Held weakly so this long-lived listener does not keep the activity from being collected.
     */
    private WeakReference<Activity> mActivity;

    private UmShareCallbackListener(Activity activity) {
      mActivity = new WeakReference<>(activity);
    }

    @Override
    public void onStart(SHARE_MEDIA shareMedia) {
    }

    @Override
    public void onResult(SHARE_MEDIA shareMedia) {
      JSONObject data = new JSONObject();
      try {
        data.put("channel", getPlatformTitle(shareMedia));
        // Status 1 marks a completed share.
        data.put("status", 1);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      // Umeng - 回调给 js
      currentCallbackContext.success(data);
    }

    @Override
    public void onError(SHARE_MEDIA shareMedia, Throwable throwable) {
      String errorMsg = throwable.getLocalizedMessage();
      LOG.d("u-share", errorMsg);

      // The toast is skipped for the listed platforms and in silent mode; the error callback below
      // is sent in every case.
      if (
              shareMedia != SHARE_MEDIA.MORE &&
              shareMedia != SHARE_MEDIA.SMS &&
              shareMedia != SHARE_MEDIA.EMAIL &&
              shareMedia != SHARE_MEDIA.FLICKR &&
              shareMedia != SHARE_MEDIA.FOURSQUARE &&
              shareMedia != SHARE_MEDIA.TUMBLR &&
              shareMedia != SHARE_MEDIA.POCKET &&
              shareMedia != SHARE_MEDIA.PINTEREST &&
              shareMedia != SHARE_MEDIA.INSTAGRAM &&
              shareMedia != SHARE_MEDIA.YNOTE &&
              shareMedia != SHARE_MEDIA.EVERNOTE &&
              !isSilentMode
      ) {
        Toast.makeText(mActivity.get(), shareMedia + " 分享失败啦.\n" + errorMsg, Toast.LENGTH_SHORT).show();
      }

      JSONObject errData = new JSONObject();
      try {
        errData.put("channel", getPlatformTitle(shareMedia));
        errData.put("status", -1);
        errData.put("msg", errorMsg);
      } catch (JSONException e) {
        e.printStackTrace();
      }
      // Umeng - 回调给 js
      currentCallbackContext.error(errData);
    }

    @Override
    public void onCancel(SHARE_MEDIA shareMedia) {
      JSONObject data = new JSONObject();
      try {
        data.put("channel", getPlatformTitle(shareMedia));
        // A cancellation reports the same payload as a completed share: success with status 1.
        data.put("status", 1);
      } catch (JSONException e) {
        e.printStackTrace();
      }

      // Umeng - 回调给 js
      currentCallbackContext.success(data);
    }
  }

  /* Umeng - 分享面板点击回调 */
  private class UmShareBoardClickListener implements ShareBoardlistener {
    @Override
    public void onclick(SnsPlatform snsPlatform, SHARE_MEDIA share_media) {
      try {
        // callShare reports its own failures to JavaScript, so a JSONException reaching this point
        // is only logged.
        callShare(share_media);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }
}
