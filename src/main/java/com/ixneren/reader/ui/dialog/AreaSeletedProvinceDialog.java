/*
 * Shows two dialogs in a row from one string array: a province list, then the chosen province's
 * cities. Each row is split at its first colon; the part before names the province, and the
 * comma-separated part after gives the cities. Only a city pick produces a result, as a message to
 * the handler given at creation. Cancelling either list sends nothing.
 */
package com.ixneren.reader.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.mianfeia.book.R;

/**
 * Picks a province, then one of its cities (array area_provinces: "province:city,city,..."), and
 * sends message 1286 with "province city" to the handler.
 */
public class AreaSeletedProvinceDialog {
    /**
     * The message's what value; its obj is the "province city" String.
     */
    public static final int MSG_AREA_SELECTED = 1286;
    private final Handler handler;

    private AreaSeletedProvinceDialog(Handler handler) {
        this.handler = handler;
    }

    public static AreaSeletedProvinceDialog newInstance(Handler handler) {
        return new AreaSeletedProvinceDialog(handler);
    }

    public void showDialog(final Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Every row needs a colon, because substring(0, -1) throws. The row "P:A,B" gives province
        // "P" and cities ["A", "B"].
        final String[] rows = activity.getResources().getStringArray(R.array.area_provinces);
        String[] provinces = new String[rows.length];
        for (int i = 0; i < rows.length; i++) {
            provinces[i] = rows[i].substring(0, rows[i].indexOf(':'));
        }
        new AlertDialog.Builder(activity)
                .setTitle(R.string.txt_area_province)
                .setItems(provinces, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // The row is split again at the tapped index. A row ending in a colon
                        // gives a single empty city.
                        int colon = rows[which].indexOf(':');
                        showCities(activity, rows[which].substring(0, colon), rows[which].substring(colon + 1).split(","));
                    }
                })
                .setNegativeButton(R.string.txt_cancel, null)
                .show();
    }

    private void showCities(Activity activity, final String province, final String[] cities) {
        // The activity may have finished while the province list was open; in that case no city
        // list appears.
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(province)
                .setItems(cities, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface d, int which) {
                        // With a null handler, a city pick does nothing.
                        if (handler != null) {
                            // Province and city are joined by one space; for example, "P" and "A"
                            // give "P A".
                            Message msg = handler.obtainMessage(MSG_AREA_SELECTED, province + " " + cities[which]);
                            handler.sendMessage(msg);
                        }
                    }
                })
                .setNegativeButton(R.string.txt_cancel, null)
                .show();
    }
}
