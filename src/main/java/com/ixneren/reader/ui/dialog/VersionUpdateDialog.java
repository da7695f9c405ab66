/*
 * Builds an alert from VersionInfo with its text and a "later" button. The update button is added
 * only when the info has a non-empty URL, so without one the dialog only informs. Pressing update
 * starts AdvertisementService with the URL as an extra and shows a downloading toast.
 */
package com.ixneren.reader.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import com.ixneren.ads.AdvertisementService;
import com.ixneren.reader.ui.util.ToastUtil;
import com.ixneren.readerapi.entity.VersionInfo;
import com.mianfeia.book.R;

/**
 * Tells of a newer version; "update" hands its APK URL to the download service.
 */
public class VersionUpdateDialog {
    private final VersionInfo info;

    private VersionUpdateDialog(VersionInfo info) {
        this.info = info;
    }

    public static VersionUpdateDialog newInstance(VersionInfo info) {
        return new VersionUpdateDialog(info);
    }

    public void showDialog(final Activity activity) {
        // A null info also shows nothing, since its text and URL are needed.
        if (activity == null || activity.isFinishing() || info == null) {
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.txt_version_title)
                .setMessage(info.getVersionInfo())
                .setNegativeButton(R.string.txt_version_later, null);
        // TextUtils.isEmpty treats both null and "" as no URL.
        if (!TextUtils.isEmpty(info.getUrl())) {
            builder.setPositiveButton(R.string.txt_version_update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    Intent intent = new Intent(activity, AdvertisementService.class);
                    // The extra's key must match the one the service reads.
                    intent.putExtra("Down_App_Action", info.getUrl());
                    activity.startService(intent);
                    ToastUtil.show(R.string.txt_app_downing);
                }
            });
        }
        builder.show();
    }
}
