/*
 * Keeps app-wide state for its subclasses: package version, manifest meta-data (channel id,
 * channel name, build target, ad close flag), screen size and the signed-in account. `onCreate`
 * sets up `mACache` before `init` reads the manifest, then measures the screen. Each getter reruns
 * `init` when its field is still empty. `setUser` stores nothing itself. It posts message 1538,
 * and the account is saved only when a handler for that code calls `saveUser`. `saveUser` compares
 * the new user against the current one before replacing it, then persists it in `DataCache`.
 */
package com.ixneren.reader.ui.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Message;
import android.support.multidex.MultiDexApplication;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.ixneren.reader.util.EarnMoneyUtil.EarnIntegralCache;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.entity.AccountData;
import com.ixneren.readerapi.utils.DataCache;
import com.ixneren.readerapi.utils.Logger;
import com.iwanvi.du_dna.DNAHelper;
import com.morgoo.droidplugin.PluginHelper;

public class BaseApplication extends MultiDexApplication {
    /**
     * -1 marks the version code as not yet read; `getVersionCode` reruns `init` while it holds.
     */
    private int mVersionCode = -1;
    private String mVersionName;
    private String mApplicationName;
    private String mCnId;
    private String mCnName;
    private String mTarget;
    private boolean isShowAdCloseBtn;

    private int mScreenWidth;
    private int mScreenHeight;

    private AccountData mUser;
    private DataCache mACache;

    public void onCreate() {
        // The plugin helper is called before `super.onCreate`, matching its call before
        // `super.attachBaseContext` below.
        PluginHelper.getInstance().applicationOnCreate(getBaseContext());
        super.onCreate();
        // Set before anything can call `getAccountData`, which skips the cache lookup while
        // `mACache` is null.
        mACache = DataCache.get(this);
        init();
        DisplayMetrics dm = getResources().getDisplayMetrics();
        mScreenWidth = dm.widthPixels;
        mScreenHeight = dm.heightPixels;

    }

    @Override
    protected void attachBaseContext(Context base) {
        PluginHelper.getInstance().applicationAttachBaseContext(base);
        super.attachBaseContext(base);
    }

    /**
     * Fails hard with a `RuntimeException` if the app's own package cannot be found.
     * `DNAHelper.go` runs after the try block, so it gets the `mCnId` read here.
     */
    private void init() {
        boolean isUseDNA = false;
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo info = packageManager.getPackageInfo(getPackageName(), 0);
            mVersionName = info.versionName;
            mVersionCode = info.versionCode;

            ApplicationInfo ai = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = null;
            mApplicationName = getPackageName();
            if (null != ai) {
                metaData = ai.metaData;
            }
            if (null != metaData) {
                // `String.valueOf` turns a missing key into the text "null`, so `mCnId` and
                // `mCnName` are never empty once meta-data exists, and their getters stop
                // re-reading.
                mCnId = String.valueOf(ai.metaData.get("APP_CNID"));
                mCnName = String.valueOf(ai.metaData.getString("UMENG_CHANNEL"));
                mTarget = ai.metaData.getString("TARGET");
                // `mCnName` is re-read from meta-data on every `init`, so repeated calls never
                // stack suffixes. For example, channel "store" with TARGET "beta" gives
                // "store_beta".
                if (isDebug()) {
                    mCnName += "_test";
                } else if (isBeta()) {
                    mCnName += "_beta";
                }
                isShowAdCloseBtn = ai.metaData.getBoolean("IS_SHOW_CLOSE");
                // Sets logging globally for every `Logger` user: an alpha or beta target turns
                // debug output on, and any other target turns it off.
                Logger.debugEnabled = isDebug() || isBeta();
                isUseDNA = ai.metaData.getBoolean("USE_DU_DNA");
            }

        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not read the name in the manifest file.", e);
        }

        if (isUseDNA) {
            DNAHelper.go(this, mCnId);
        }
    }

    /**
     * The comparison ignores case. A missing TARGET leaves `mTarget` null, so `isRelease`,
     * `isBeta` and `isDebug` all return false.
     */
    public boolean isRelease() {
        return "release".equalsIgnoreCase(mTarget);
    }

    public boolean isBeta() {
        return "beta".equalsIgnoreCase(mTarget);
    }

    public boolean isDebug() {
        return "alpha".equalsIgnoreCase(mTarget);
    }

    /**
     * A retry reruns the whole of `init`, including the package queries and, if enabled,
     * `DNAHelper.go`.
     */
    public String getCnid() {
        if (TextUtils.isEmpty(mCnId)) {
            init();
        }

        return mCnId;
    }

    public String getVersionName() {
        if (TextUtils.isEmpty(mVersionName)) {
            init();
        }

        return mVersionName;
    }

    public String getApplicationName() {
        if (TextUtils.isEmpty(mApplicationName)) {
            init();
        }

        return mApplicationName;
    }

    public String getCnName() {
        if (TextUtils.isEmpty(mCnName)) {
            init();
        }

        return mCnName;
    }

    public int getVersionCode() {
        if (mVersionCode == -1) {
            init();
        }

        return mVersionCode;
    }

    /**
     * 0 means not measured yet, which covers calls made before `onCreate` has run.
     */
    public int getScreenWidth() {
        if (mScreenWidth == 0) {
            mScreenWidth = getResources().getDisplayMetrics().widthPixels;
        }
        return mScreenWidth;
    }

    public int getScreenHeight() {
        if (mScreenHeight == 0) {
            mScreenHeight = getResources().getDisplayMetrics().heightPixels;
        }
        return mScreenHeight;
    }

    /**
     * Only posts what=1538 with the user as `obj`; no field changes until `saveUser` runs.
     */
    public void setUser(AccountData user) {
        Message message = Message.obtain();
        message.what = 1538;
        message.obj = user;
        MessageCenter.send(message);
    }

    protected void saveUser(AccountData user) {
        // keepCache is true for a null user or for the same id as the current user. Only a
        // different non-null user clears the integral cache and unbinds push. getMyUserId must run
        // before mUser is overwritten.
        boolean keepCache = (user != null && user.getId() == getMyUserId())
                || user == null;
        mUser = user;
        // Persisting here lets `getAccountData` restore the account after the process restarts.
        mACache.put(GlobalConstants.ACCOUNT_DATA_KEY, user);
        if (!keepCache) {
            EarnIntegralCache.getInstance().clear();
            com.ixneren.push.jg.PushManager.unbind();
        }
    }

    /**
     * Loads lazily from `DataCache` on the first call. It returns null when no account is stored,
     * or when `mACache` is not yet created.
     */
    public AccountData getAccountData() {
        if (mUser == null && mACache != null) {
            AccountData user = (AccountData) mACache.getAsObject(GlobalConstants.ACCOUNT_DATA_KEY);
            if (user != null) {
                mUser = user;
            }
        }

        return mUser;
    }

    public int getMyUserId() {
        // When `mUser` is null, `getAccountData` fills it as a side effect, so the following
        // `mUser.getId()` reads the restored account. The result is -1 when none is stored.
        return mUser == null ? getAccountData() == null ? -1 : mUser.getId() : mUser.getId();
    }

    public String getUserName() {
        // Same lazy restore as `getMyUserId`; it yields "" when no account is stored.
        return mUser == null ? getAccountData() == null ? "" : mUser.getName() : mUser.getName();
    }

    public String getUserNickName() {
        if (mUser == null) {
            getAccountData();
        }
        // Falls back to the account name when the nickname is empty, and to "" when there is no
        // account.
        return mUser == null ? "" : TextUtils.isEmpty(mUser.getNickName()) ? mUser.getName() : mUser.getNickName();
    }

    /**
     * Comes from the IS_SHOW_CLOSE meta-data flag and stays false when meta-data is absent.
     */
    public boolean getIsShowCloseBtn() {
        return isShowAdCloseBtn;
    }
}
