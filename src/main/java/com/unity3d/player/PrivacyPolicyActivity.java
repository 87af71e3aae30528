/*
 * Gates the game behind a privacy notice. onCreate reads a boolean from the "PlayerPrefs" shared
 * preferences; if it is true it starts NativeSplashActivity and finishes, otherwise it shows a
 * dialog that cannot be cancelled, with the notice as HTML in a WebView. Agree stores the flag and
 * goes on to the splash, while Exit Game only finishes. The text and button labels are Chinese or
 * English by the default locale. Links to file URLs in the notice open in a second dialog, and any
 * other link is handed to an ACTION_VIEW intent.
 */
package com.unity3d.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Locale;

public class PrivacyPolicyActivity extends Activity implements DialogInterface.OnClickListener {

    final String userInfoProtectChineseContent = "欢迎下载本游戏，我们非常重视个人信息和隐私保护。请在使用我们的服务前，详细阅读并同意<a href=\"file:///android_asset/user-agreement.zh.html\">《用户协议》</a>和<a href=\"file:///android_asset/privacy-policy.zh.html\">《隐私政策》</a>各条款。为了提供完整的游戏体验，我们会向您申请必要的权限和信息。您可以选择同意或拒绝权限申请，如果拒绝可能会导致部分游戏体验异常。<br><br>权限和信息包括：<br>存储权限：访问您的存储空间，实现账号、用户设置的缓存和使用，图片文件的保存与分享。<br>设备信息：读取唯一设备标识用于生成帐号、统计匿名信息、识别异常状态以及保障网络及运营安全。";
    final String userInfoProtectEnglishContent = "Welcome to download this game, we take personal information and privacy protection very seriously. Please read and agree to the <a href=\"file:///android_asset/user-agreement.en.html\">User Agreement</a> and <a href=\"file:///android_asset/privacy-policy.en.html\">Privacy Policy</a> in detail before using our services. In order to provide a complete gaming experience, we will request necessary permissions and information from you. You have the option of agreeing or denying permission requests, which if denied may result in an anomaly in some parts of the gaming experience.<br><br>Permissions and information:<br>Storage Permission:Realize account and picture caching and usage, picture saving and sharing.<br>Device information: read the unique identification of the device to protect the security of the account.";
    /**
     * Only ever set to true here, so the notice shows on each launch until Agree is pressed once.
     */
    final String privacyPolicyAgreedKey = "privacyPolicyAgreed";

    /**
     * Defaults to true, so if the locale lookup throws, the Chinese text is used.
     */
    private boolean mIsChineseSystem = true;

    private void setPrivacyPolicyAgreed(boolean value) {
        SharedPreferences prefs = getSharedPreferences("PlayerPrefs", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(privacyPolicyAgreedKey, value);
        // apply writes to disk in the background, but the new value is readable from memory at
        // once.
        editor.apply();
    }

    private boolean getPrivacyPolicyAgreed() {
        SharedPreferences prefs = getSharedPreferences("PlayerPrefs", MODE_PRIVATE);
        // A missing key reads as false, so a fresh install shows the notice.
        return prefs.getBoolean(privacyPolicyAgreedKey, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            // Matches by substring of the language code: "zh" picks Chinese, while "en" or "fr"
            // pick English.
            mIsChineseSystem = Locale.getDefault().getLanguage().contains("zh");
        } catch (Exception e) {
            Log.e("Unity", e.getMessage());
        }

        if (getPrivacyPolicyAgreed()) {
            enterUnityActivity();
        } else {
            showUserInfoProtectDialog();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The dialog cannot be cancelled, so only these two buttons close it; other button codes
        // are ignored.
        switch (which){
            case DialogInterface.BUTTON_POSITIVE:
                setPrivacyPolicyAgreed(true);
                enterUnityActivity();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                // Nothing is stored, so the next launch asks again.
                finish();
                break;
            default:break;
        }
    }

    private void showUserInfoProtectDialog() {
        WebView webView = new WebView(this);

        // API 24 and later call the request-based override, older versions the string one; both
        // branches apply the same rule.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    if(request.getUrl().getScheme().equals("file")) {
                        showUrlWithDialog(request.getUrl().toString());
                    } else {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                    }
                    // Returning true keeps the notice WebView itself from navigating away from the
                    // notice.
                    return true;
                }
            });
        } else {
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    if(Uri.parse(url).getScheme().equals("file")) {
                        showUrlWithDialog(url);
                    } else {
                        view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                    return true;
                }
            });
        }

        // No base URL is needed because the links in the HTML are absolute file URLs.
        webView.loadDataWithBaseURL(
                null,
                mIsChineseSystem ? userInfoProtectChineseContent : userInfoProtectEnglishContent, "text/html", "UTF-8", null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setTitle(mIsChineseSystem ? "个人信息保护提示" : "Personal Information Protection Tips");
        builder.setView(webView);
        builder.setNegativeButton(mIsChineseSystem ? "退出游戏" : "Exit Game", this);
        builder.setPositiveButton(mIsChineseSystem ? "同意" : "Agree", this);
        // Both buttons use this activity as listener and are told apart in onClick by the which
        // code.
        builder.create().show();
    }

    private void enterUnityActivity() {
        Intent intent = new Intent(PrivacyPolicyActivity.this, NativeSplashActivity.class);
        // Finishing right after the start removes this activity from the back stack, so Back from
        // the game does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    private void showUrlWithDialog(String url) {
        WebView webView = new WebView(this);
        webView.loadUrl(url);
        // The Back button has no listener and just closes this dialog, leaving the notice dialog
        // open underneath.
        new AlertDialog.Builder(this).setView(webView).setPositiveButton(mIsChineseSystem ? "返回" : "Back", null).show();
    }
}
