package com.ixneren.readerapi.network;

import android.app.Activity;
import android.os.Message;

import com.ixneren.reader.util.MessageCenter;
import com.ixneren.readerapi.entity.AccountData;
import com.ixneren.readerapi.utils.JsonUtil;
import com.ixneren.readerapi.utils.Logger;

/**
 * A web page (the server's sign-in or account pages) hands over the account it signed in as; it
 * becomes the app's user through MessageCenter 1537, which GlobalApp stores and announces (1288).
 */
public final class AccountSwitcher {
    private static final String TAG = "AccountSwitcher";

    private AccountSwitcher() {
    }

    public static void switchAccount(String info, Activity activity) {
        AccountData account = null;
        try {
            account = JsonUtil.fromJson(info, AccountData.class);
        } catch (Exception e) {
            Logger.error(TAG, "bad account info: " + e);
        }
        if (account == null || account.getId() <= 0) {
            Logger.error(TAG, "no account in: " + info);
            return;
        }
        Message msg = Message.obtain();
        msg.what = 1537;
        msg.obj = account;
        MessageCenter.send(msg);
    }
}
