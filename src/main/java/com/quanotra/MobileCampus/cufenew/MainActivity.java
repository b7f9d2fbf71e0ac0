/*
 * Cordova launcher activity that, when res/xml/config.xml turns the agreement view on and the user
 * has not yet agreed, shows a non-cancelable bilingual user-agreement dialog over a splash image
 * before loading the web app; otherwise it loads launchUrl at once. parseConfigXML fills the
 * fields that startDialog then uses for link URLs, colors, English text and how links open. The
 * SharedPreferences flag FIRST_START, read as true when absent, decides in both onCreate and
 * onResume whether the dialog appears. Agreeing stores false and loads the app, disagreeing stores
 * true and exits the process, and tapping a document link stores true so the dialog returns later.
 * getResources is overridden so any font scale other than 1 is reset to defaults.
 */
package com.quanotra.MobileCampus.cufenew;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.LOG;
import org.xmlpull.v1.XmlPullParserException;

public class MainActivity extends CordovaActivity {

    /**
     * The single agreement dialog; null means none is showing, and startDialog returns early while
     * it is set, so the back-to-back onCreate and onResume calls create only one.
     */
    private AlertDialog dialog;
    private SharedPreferences preferences;
    /**
     * Stays false unless config.xml sets it to "true", so without that preference the dialog never
     * appears.
     */
    private boolean openAgreementView= false;
    private String agreementUrl = "";
    /**
     * A non-empty value switches the dialog to Chinese plus English text and adds a second
     * clickable title.
     */
    private String englishAgreementUrl = "";
    /**
     * Both colors go through Color.parseColor, which throws IllegalArgumentException on an
     * unrecognized string, so config values must be forms it accepts such as "#RRGGBB".
     */
    private String agreementColor = "#3BB3C2";
    private String agreementButtonColor = "#3BB3C2";
    /**
     * When true, a link opens inside AgreementDetailActivity; when false, it is handed to an
     * ACTION_VIEW intent.
     */
    private Boolean isEnterAppAgreementWeb = false;
    private String appEnglishName = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // enable Cordova apps to be started in the background
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }

        // Must run before the check below, because openAgreementView only becomes true while
        // config.xml is parsed.
        parseConfigXML();
        preferences = getSharedPreferences("SP_IS_FIRST_ENTER_APP", MODE_PRIVATE);
        if (openAgreementView && isFirstEnterApp()) {
            // show the splash image behind the agreement dialog
            int id = getResources().getIdentifier("splash", "drawable", getClass().getPackage().getName());
            int drawableId;
            if (id == 0) {
                drawableId = getResources().getIdentifier("splash", "drawable", getPackageName());
            }else{
                drawableId = id;
            }
            // Shows only the splash layout; launchUrl is not loaded on this path until
            // agreeOpenApp runs.
            setContentView(R.layout.privacy_policy_splash_bg);
            ImageView iv = findViewById(R.id.image_view);
            iv.setImageResource(drawableId);
            startDialog();
        } else{
            loadUrl(launchUrl);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereads the flag so that returning from an opened agreement link, where FIRST_START was
        // set back to true and dialog cleared, shows the dialog again.
        preferences = getSharedPreferences("SP_IS_FIRST_ENTER_APP", MODE_PRIVATE);
        if (openAgreementView && isFirstEnterApp()) {
            startDialog();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a still-open dialog so its window is not left attached to the destroyed
        // activity.
        if (dialog != null) {
            dialog.cancel();
            dialog = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Calling getResources here resets a non-default font scale before the superclass handles
        // the change.
        if (newConfig.fontScale != 1)
            getResources();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public Resources getResources() {
        Resources res = super.getResources();
        //currentFontScale
        if (res.getConfiguration().fontScale!= 1){ //非默认值
            Configuration newConfig = new Configuration();
            newConfig.setToDefaults(); //设置默认
            res.updateConfiguration(newConfig, res.getDisplayMetrics());
        }
        return res;
    }

    private void startDialog() {
        if (dialog != null) {
            return;
        }

        dialog = new AlertDialog.Builder(this).create();
        dialog.setCancelable(false);
        // The dialog is shown before its content is set, because AlertDialog installs its own
        // layout when shown and would otherwise replace the custom one.
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            window.setContentView(R.layout.privacy_policy_dialog);
            window.setGravity(Gravity.CENTER);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width= WindowManager.LayoutParams.MATCH_PARENT;
            // Assigning flags replaces any existing window flags with only FLAG_DIM_BEHIND, which
            // dims the splash behind by half.
            lp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            lp.dimAmount = 0.5f;
            window.setAttributes(lp);

            TextView contentTv = window.findViewById(R.id.tv_1);
            TextView cancelTv = window.findViewById(R.id.tv_cancel);
            Button agreeBt = window.findViewById(R.id.bt_agree);
            TextView titleV = window.findViewById(R.id.tv_title);

            //创建圆角背景色
            GradientDrawable agreeBackground = createRectangleDrawable(Color.parseColor(agreementButtonColor), 20);
            agreeBt.setBackground(agreeBackground);

            titleV.setTextSize(20);
            contentTv.setTextSize(14);
            cancelTv.setTextSize(16);
            agreeBt.setTextSize(16);

            // The bilingual labels are chosen by the presence of the English URL, not by
            // appEnglishName.
            if (!TextUtils.isEmpty(englishAgreementUrl)) {
                titleV.setText("用户协议和隐私政策概要\nPrivacy & Terms");
                agreeBt.setText("同意(Agree)");
                cancelTv.setText("不同意(Disagree)");
            }else{
                titleV.setText("用户协议和隐私政策概要");
                agreeBt.setText("同意");
                cancelTv.setText("不同意");
            }

            cancelTv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    refuseCloseApp();
                }
            });
            agreeBt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    agreeOpenApp();
                }
            });

            String appName = getAppName(getApplicationContext()); // APP名称
            // getAppName has already removed "APP", so a label "Campus" yields "CampusAPP隐私政策" as
            // the clickable document title.
            String name = appName.contains("APP") ? (appName +"隐私政策") : (appName + "APP隐私政策");

            String englishAppName = appEnglishName;
            // The check is case-insensitive: "Campus App" gives "Campus App Privacy Policy", while
            // "Campus" gives "Campus APP Privacy Policy".
            String englishName = englishAppName.toUpperCase().contains("APP") ? (englishAppName +" Privacy Policy") : (englishAppName + " APP Privacy Policy");

            StringBuilder content = new StringBuilder();
            content.append("　").append("亲爱的用户您好，为保障用户的权利，请在使用我们的服务前，通过")
                    .append("《").append(name).append("》")
                    .append("了解我们对于个人信息的使用情况和所享有的相关权利。\n")
                    .append("　")
                    .append("我们将严格按照以上文件内容为您提供服务，并以专业的技术为您的信息安全保驾护航。\n")
                    .append("　")
                    .append("如您同意")
                    .append("《").append(name).append("》，请点击\"同意\"开始接受我们的服务。");
            if (!TextUtils.isEmpty(englishAgreementUrl)){
                content.append("\nDear user,\n\u3000To protect your rights, please review the ")
                        .append(englishName)
                        .append(" before using our services to understand how we handle personal information and your related rights.\n")
                        .append("\u3000We will strictly follow the above document to provide you with services and safeguard your information security with professional technology.\n\u3000If you agree to the ")
                        .append(englishName)
                        .append(", please click \"Agree\" to start using our services.");
            }
            final String text = content.toString();
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            // Maps each displayed document title to the URL its spans open; the Chinese title is
            // always present, the English one only with an English URL.
            Map<String, String> clickText = new HashMap<>();
            clickText.put(name, agreementUrl);
            if (!TextUtils.isEmpty(englishAgreementUrl)){
                clickText.put(englishName, englishAgreementUrl);
            }
            for (Map.Entry<String, String> entry : clickText.entrySet()) {
                String s = entry.getKey();
                String url = entry.getValue();
                boolean isEnglish = s.equals(englishName);
                int start = 0;
                int index;
                // Finds every occurrence of the title, advancing start past each match; the
                // Chinese title appears twice in the text, so it gets two spans with the same URL.
                while ((index = text.indexOf(s, start)) != -1) {
                    start = index + s.length();
                    style.setSpan(new ClickableSpan() {
                        @Override
                        public void onClick(View widget) {
                            // Closing the dialog and storing true means the user has not agreed
                            // yet, so onResume shows the dialog again when they come back.
                            dialog.cancel();
                            dialog = null;
                            preferences.edit().putBoolean("FIRST_START", true).apply();
                            if (isEnterAppAgreementWeb) {
                                enterAgreementDetailActivity(url, s);
                            } else {
                                Intent intent =  new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void updateDrawState(TextPaint ds) {
                            super.updateDrawState(ds);
                            // Link text takes the configured agreement color without an underline.
                            ds.setColor(Color.parseColor(agreementColor));
                            ds.setUnderlineText(false);

                            /* 字体倾斜 */
                            if (isEnglish) {
                                // A negative skew slants the English title to the right as a fake
                                // italic.
                                ds.setTextSkewX(-0.25f);
                            }
                        }
                    }, index, start, 0);
                }
            }
            // Without LinkMovementMethod, the TextView would not pass taps to the ClickableSpans.
            contentTv.setMovementMethod(LinkMovementMethod.getInstance());
            contentTv.setText(style, TextView.BufferType.SPANNABLE);
        }
    }

    private void enterAgreementDetailActivity(String url, String title) {
        Intent intent =new Intent();
        intent.putExtra("url",url);
        intent.putExtra("title", title);
        // The agreement color is forwarded so the detail screen can match the dialog.
        intent.putExtra("color", agreementColor);
        intent.setClass(this, AgreementDetailActivity.class);
        startActivity(intent);
    }


    private void agreeOpenApp() {
        // Storing false makes later onCreate and onResume calls skip the dialog; launchUrl is
        // loaded here because onCreate skipped it.
        preferences.edit().putBoolean("FIRST_START", false).apply();
        dialog.cancel();
        dialog = null;
        loadUrl(launchUrl);
    }

    private void refuseCloseApp() {
        // Storing true keeps the dialog for the next launch; System.exit then ends the whole
        // process.
        preferences.edit().putBoolean("FIRST_START", true).apply();
        dialog.cancel();
        dialog = null;
        System.exit(0);
    }

    private void parseConfigXML() {
        XmlResourceParser xml = null;
        try {
            int configId = getResources().getIdentifier("config", "xml", getClass().getPackage().getName());
            if (configId == 0) {
                configId = getResources().getIdentifier("config", "xml", getPackageName());
            }
            if (configId == 0) {
                LOG.e(TAG, "res/xml/config.xml is missing!");
                return;
            }
            int successNum=0;//成功获取配置的条数
            xml = getResources().getXml(configId);
            // Starting at -1 means the first pass checks nothing and only advances the parser from
            // START_DOCUMENT.
            int eventType = -1;
            while (eventType != XmlResourceParser.END_DOCUMENT) {
                // 首次进入App用户协议和隐私政策配置
                if (eventType == XmlResourceParser.START_TAG && xml.getAttributeCount()>= 2 )
                {
                    if (xml.getName().equals("preference") && xml.getAttributeValue(0).equals("openAgreementView")) {
                        String val = xml.getAttributeValue(1);
                        openAgreementView = val.equals("true");
                        successNum++;
                    } else if (xml.getName().equals("preference") && xml.getAttributeValue(0).equals("agreementClickUrl")) {
                        agreementUrl = xml.getAttributeValue(1);
                        if(!TextUtils.isEmpty(agreementUrl) && !agreementUrl.startsWith("http://") && !agreementUrl.startsWith("https://")) {
                            agreementUrl = "https://" + agreementUrl;
                        }
                        successNum++;
                    } else if (xml.getName().equals("preference") && xml.getAttributeValue(0).equals("agreementClickEnglishUrl")) {
                        englishAgreementUrl = xml.getAttributeValue(1);
                        if(!TextUtils.isEmpty(englishAgreementUrl) && !englishAgreementUrl.startsWith("http://") && !englishAgreementUrl.startsWith("https://")) {
                            englishAgreementUrl = "https://" + englishAgreementUrl;
                        }
                        successNum++;
                    } else if (xml.getName().equals("preference") && xml.getAttributeValue(0).equals("agreementColor")) {
                        agreementColor = xml.getAttributeValue(1);
                        successNum++;
                    } else if (xml.getName().equals("preference") && xml.getAttributeValue(0).equals("agreementButtonColor")) {
                        agreementButtonColor = xml.getAttributeValue(1);
                        successNum++;
                    } else if (xml.getName().equals("preference") && xml.getAttributeValue(0).equals("isEnterAppAgreementWeb")) {
                        String val = xml.getAttributeValue(1);
                        isEnterAppAgreementWeb = val.equals("true");
                        successNum++;
                    } else if (xml.getName().equals("preference") && xml.getAttributeValue(0).equals("appEnglishName")) {
                        appEnglishName = xml.getAttributeValue(1);
                        successNum++;
                    }
                }
                //提前获取结果，找到后跳出循环
                if(successNum>=7) {
                    break;
                }
                eventType = xml.next();
            }
        } catch (XmlPullParserException e) {
            // On any error the fields keep whatever was read so far and the rest keep their
            // defaults.
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (xml != null) {
                xml.close();
            }
        }
    }

    /**
     * 是否是第一次进入APP
     */
    private boolean isFirstEnterApp() {
        // Missing on a fresh install, so the default true means first launch.
        return preferences.getBoolean("FIRST_START", true);
    }

    /**
     * 获取应用名称
     */
    private static String getAppName(Context context) {
        // Fallback label used if the package lookup fails or returns no info.
        String retVal = "移动校园";
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo info = packageManager.getApplicationInfo(context.getApplicationInfo().packageName, 0);
            // getApplicationLabel returns a CharSequence, cast here to String.
            retVal = (String) (info != null ? packageManager.getApplicationLabel(info) : "移动校园");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Removes every "APP" from the label, so "CampusAPP" becomes "Campus"; startDialog then
        // appends its own suffix.
        return retVal.replace("APP","");
    }

    /*
     * 创建矩形背景
     *
     *  @param bgColor  背景色
     *  @param round    圆角半径
     *
     * */
    public static GradientDrawable createRectangleDrawable(int bgColor, float round) {
        // round is a corner radius in pixels; if construction throws, a plain GradientDrawable
        // with no color or shape settings is returned instead of null.
        GradientDrawable drawable = null;
        try {
            drawable = new GradientDrawable();
            drawable.setShape(GradientDrawable.RECTANGLE);   //设置矩形
            drawable.setColor(bgColor);                     //设置背景色
            drawable.setCornerRadius(round);                 //设置矩形的圆角半径
        } catch (Exception e) {
            drawable = new GradientDrawable();
        }
        return drawable;
    }
}
