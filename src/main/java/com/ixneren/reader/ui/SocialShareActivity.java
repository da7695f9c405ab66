/*
 * A bottom-anchored panel that shares a web link to the WEIXIN, WEIXIN_CIRCLE, QQ or QZONE
 * platforms through the UMeng share SDK. onCreate lays out the window and buttons, then
 * applyIntentExtras reads styling, a callback action and optional share content from the launching
 * intent. A button click broadcasts result 0, checks that the target app is installed and calls
 * shareContent. The SDK's onResult, onError and onCancel callbacks then close the panel. A null
 * shareValues means built-in content with toasts and an integral award; otherwise the caller's
 * content is shared without toasts. The dismiss receiver registered in applyIntentExtras is
 * unregistered in onDestroy.
 */
package com.ixneren.reader.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.ixneren.reader.ui.util.EarnIntegralHelper;
import com.ixneren.reader.ui.util.StatisticsManager;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.readerapi.network.UrlManager;
import com.ixneren.readerapi.utils.AppUtils;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.Map;

public class SocialShareActivity extends AnalyticsSupportedActivity implements View.OnClickListener, UMShareListener {

    private TextView wechatButton;
    private TextView wechatCircleButton;
    private TextView qqButton;
    private TextView qzoneButton;

    /**
     * Caller-supplied share content; null means the built-in content is used and outcomes are
     * toasted.
     */
    private ContentValues shareValues;

    /**
     * Created on the first share and reused for later ones.
     */
    private ShareAction shareAction;
    private View rootLayout;

    /**
     * Reused buffer for the panel's on-screen position, filled on each press in onTouchEvent.
     */
    private int[] screenLocation;

    /**
     * Action of the result broadcast; when empty, no result is broadcast.
     */
    private String callbackAction;

    private static final String DISMISS_ACTION = "com.iwanvi.wwlive.panel.dismiss";

    private DismissReceiver dismissReceiver;

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setGravity(Gravity.BOTTOM);
        // Transparent window and decor backgrounds so only the panel layout is drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().getDecorView().setBackgroundDrawable(null);

        setContentView(R.layout.share_activity_ygzhang);

        // Outside touches are handled by onTouchEvent instead of the default dismissal.
        setFinishOnTouchOutside(false);

        rootLayout = findViewById(R.id.share_activity_layout);
        screenLocation = new int[2];

        wechatButton = (TextView) findViewById(R.id.umeng_share_wechat);
        wechatCircleButton = (TextView) findViewById(R.id.umeng_share_wechat_wxcircle);
        qqButton = (TextView) findViewById(R.id.umeng_share_qq);
        qzoneButton = (TextView) findViewById(R.id.umeng_share_qzone);
        wechatButton.setOnClickListener(this);
        wechatCircleButton.setOnClickListener(this);
        qqButton.setOnClickListener(this);
        qzoneButton.setOnClickListener(this);

        // Must run after the buttons and rootLayout are found, since it colors them.
        applyIntentExtras();
        // Restores any pending SDK authorization state from the saved bundle; the listener ignores
        // every outcome.
        UMShareAPI.get(this).fetchAuthResultWithBundle(this, savedInstanceState, new UMAuthListener() {
            @Override public void onStart(SHARE_MEDIA share_media) {

            }

            @Override
            public void onComplete(SHARE_MEDIA share_media, int i, Map<String, String> map) {

            }

            @Override public void onError(SHARE_MEDIA share_media, int i, Throwable throwable) {

            }

            @Override public void onCancel(SHARE_MEDIA share_media, int i) {

            }
        });
    }

    @Override public String getPageId(){
        return null;
    }

    private void requestAppPermissions() {
        if (Build.VERSION.SDK_INT >= 23) {
            ActivityCompat.requestPermissions(this, new String[] {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.CALL_PHONE, Manifest.permission.READ_LOGS, Manifest.permission.READ_PHONE_STATE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.SET_DEBUG_APP,
                            Manifest.permission.SYSTEM_ALERT_WINDOW, Manifest.permission.GET_ACCOUNTS,
                            Manifest.permission.WRITE_APN_SETTINGS
                    },
                    123);
        }
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the share SDK save its state so onCreate can hand it back through
        // fetchAuthResultWithBundle.
        UMShareAPI.get(this).onSaveInstanceState(outState);
    }

    @Override public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Runs on every focus gain so the panel spans the full screen width (the first element
            // of getScreenSize) and takes only the height its content needs.
            getWindow().setLayout(AppUtils.getScreenSize().first, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            rootLayout.getLocationOnScreen(screenLocation);
            // Finishes when a press lands above the top of the panel. Example: with the panel top
            // at y 1400, a press at raw y 900 finishes and a press at 1500 does not.
            if (event.getRawY() < screenLocation[1]) {
                finish();
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Registers the dismiss receiver, then applies the optional extras: callback action, share
     * content, background color, title visibility (shown by default) and one text color for all
     * four buttons.
     */
    private void applyIntentExtras() {
        dismissReceiver = new DismissReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(DISMISS_ACTION);
        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(dismissReceiver, filter);

        Intent intent = getIntent();
        if (intent != null) {
            callbackAction = intent.getStringExtra("callback_action");
            ContentValues values = intent.getParcelableExtra("content_value");
            if (values != null) {
                shareValues = values;
            }
            String background_color = intent.getStringExtra("background_color");
            if (!TextUtils.isEmpty(background_color)) {
                // Color.parseColor accepts forms like #RRGGBB or #AARRGGBB and throws
                // IllegalArgumentException on strings it cannot parse.
                rootLayout.setBackgroundColor(Color.parseColor(background_color));
            }

            boolean is_show_title = intent.getBooleanExtra("show_title", true);
            findViewById(R.id.share_activity_title).setVisibility(is_show_title ? View.VISIBLE : View.GONE);

            String text_color = intent.getStringExtra("text_color");
            if (!TextUtils.isEmpty(text_color)) {
                int textColor = Color.parseColor(text_color);
                wechatButton.setTextColor(textColor);
                wechatCircleButton.setTextColor(textColor);
                qqButton.setTextColor(textColor);
                qzoneButton.setTextColor(textColor);
            }
        }
    }

    /**
     * Reads four keys: share_title as both the text and the link title, share_desc as the
     * description, share_targeturl as the link and share_contenturl as the thumbnail image URL.
     * The SDK reports the outcome to this activity's onResult, onError or onCancel.
     */
    public void shareContent(SHARE_MEDIA share_media, ContentValues contentValues) {
        if (shareAction == null) {
            shareAction = new ShareAction(this);
        }
        String title = contentValues.getAsString("share_title");
        String content = contentValues.getAsString("share_desc");
        String targeturl = contentValues.getAsString("share_targeturl");
        String imgUrl = contentValues.getAsString("share_contenturl");
        shareAction.withText(title);
        UMWeb web = new UMWeb(targeturl);
        web.setTitle(title);//标题
        web.setThumb(new UMImage(this, imgUrl));  //缩略图
        web.setDescription(content);//描述
        shareAction.withMedia(web);
        shareAction.setPlatform(share_media).setCallback(this).share();
    }

    private void logEvent(String eventID, String platform, String description) {
        StatisticsManager.getInstance().logEvent(description, eventID, platform);
    }

    /**
     * Built-in content for QQ and QZONE; differs from buildWeChatShareValues only in the target
     * URL.
     */
    private ContentValues buildQqShareValues() {
        ContentValues values = new ContentValues();
        values.put("share_title", getString(R.string.app_name));
        values.put("share_desc", getString(R.string.social_content));

        values.put("share_contenturl", UrlManager.getShareImgUrl());
        values.put("share_targeturl", UrlManager.getShareContentUrl());

        return values;
    }

    /**
     * Built-in content for both WEIXIN buttons, using the WeChat-specific share URL.
     */
    private ContentValues buildWeChatShareValues() {
        ContentValues values = new ContentValues();
        values.put("share_title", getString(R.string.app_name));
        values.put("share_desc", getString(R.string.social_content));

        values.put("share_contenturl", UrlManager.getShareImgUrl());
        values.put("share_targeturl", UrlManager.getWXShareContentUrl());

        return values;
    }

    @Override public void onResult(SHARE_MEDIA platform) {
        // Success is broadcast with result 1, after the click already broadcast 0 for the same
        // platform.
        sendResultBroadcast(platform, 1);
        if (shareValues == null) {
            // Only built-in content earns the integral award and shows a toast; with caller
            // content the broadcast is the only report.
            EarnIntegralHelper.earnIntegral(-1, -1, 5, "");
            ToastUtil.show(R.string.txt_share_success);
        }
        finish();
    }

    @Override public void onStart(SHARE_MEDIA platform) {
        Logger.log(this, "socialutils onStart........");
    }

    private void sendResultBroadcast(SHARE_MEDIA platform, int result) {
        // No broadcast when no callback action was given or the platform is null.
        if (TextUtils.isEmpty(callbackAction) || platform == null) {
            return;
        }
        Intent callBackIntent = new Intent(callbackAction);
        callBackIntent.putExtra("share", platform.toString());
        callBackIntent.putExtra("result", result);
        sendBroadcast(callBackIntent);
    }

    @Override public void onError(SHARE_MEDIA platform, Throwable t) {
        // Errors and cancels send no broadcast; the toast again appears only for built-in content.
        if (shareValues == null) {
            ToastUtil.show(R.string.txt_share_fail);
        }
        finish();
    }

    @Override public void onCancel(SHARE_MEDIA platform) {
        if (shareValues == null) {
            ToastUtil.show(R.string.txt_share_cancel);
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards results from the platform app back to the share SDK so its callbacks can fire.
        UMShareAPI.get(this).onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        // Every branch broadcasts result 0 for its platform before the install check, so listeners
        // hear of the click even when the app is missing and nothing gets shared.
        switch (v.getId()) {
            case R.id.umeng_share_wechat:
                sendResultBroadcast(SHARE_MEDIA.WEIXIN, 0);
                // Both WEIXIN buttons check the same app package, and both QQ buttons check
                // another.
                if (!AppUtils.isAppInstalled("com.tencent.mm")) {
                    ToastUtil.show(R.string.txt_install_weixin);
                } else {
                    // Caller-supplied content wins over the built-in WeChat content.
                    ContentValues contentValues = shareValues == null ? buildWeChatShareValues() : shareValues;
                    if (contentValues != null) {
                        shareContent(SHARE_MEDIA.WEIXIN, contentValues);
                    }
                }
                break;
            case R.id.umeng_share_wechat_wxcircle:
                sendResultBroadcast(SHARE_MEDIA.WEIXIN_CIRCLE, 0);
                if (!AppUtils.isAppInstalled("com.tencent.mm")) {
                    ToastUtil.show(R.string.txt_install_weixin);
                } else {
                    ContentValues contentValues = shareValues == null ? buildWeChatShareValues() : shareValues;
                    if (contentValues != null) {
                        shareContent(SHARE_MEDIA.WEIXIN_CIRCLE, contentValues);
                    }
                }
                break;
            case R.id.umeng_share_qq:
                sendResultBroadcast(SHARE_MEDIA.QQ, 0);
                if (!AppUtils.isAppInstalled("com.tencent.mobileqq")) {
                    ToastUtil.show(R.string.txt_install_qq);
                } else {
                    // Caller-supplied content wins over the built-in QQ content.
                    ContentValues contentValues = shareValues == null ? buildQqShareValues() : shareValues;
                    if (contentValues != null) {
                        shareContent(SHARE_MEDIA.QQ, contentValues);
                    }
                }
                break;
            case R.id.umeng_share_qzone:
                sendResultBroadcast(SHARE_MEDIA.QZONE, 0);
                if (!AppUtils.isAppInstalled("com.tencent.mobileqq")) {
                    ToastUtil.show(R.string.txt_install_qq);
                } else {
                    ContentValues contentValues = shareValues == null ? buildQqShareValues() : shareValues;
                    if (contentValues != null) {
                        shareContent(SHARE_MEDIA.QZONE, contentValues);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override protected boolean isSwipeBackEnabled() {
        return false;
    }

    @Override protected void overrideExitAnimation() {
        overridePendingTransition(R.anim.anim_myself, R.anim.push_bottom_out);
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // Releases the SDK's hold on this activity and removes the receiver registered in
        // applyIntentExtras.
        UMShareAPI.get(this).release();
        unregisterReceiver(dismissReceiver);
    }

    /**
     * Lets other components close the panel by broadcasting DISMISS_ACTION.
     */
    class DismissReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            if (DISMISS_ACTION.equals(intent.getAction())) {
                finish();
            }
        }
    }
}
