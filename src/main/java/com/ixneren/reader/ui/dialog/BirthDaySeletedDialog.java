/*
 * Opens a date picker seeded from a stored birthday and returns the picked date to the listener.
 * The stored text is split on hyphens, and only three numeric parts replace the 1990-01-01
 * default. Months are converted between 1-based text and the picker's 0-based months in both
 * directions. Dates later than the moment the dialog opens cannot be picked.
 */
package com.ixneren.reader.ui.dialog;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.widget.DatePicker;

import com.mianfeia.book.R;

import java.util.Calendar;
import java.util.Locale;

/**
 * Date picker for the user's birthday, starting at the given one ("yyyy-MM-dd"; 1990-01-01 when
 * missing or unreadable); the pick goes to the listener as "yyyy-MM-dd".
 */
public class BirthDaySeletedDialog {
    private final String birthDay;
    private final BirthSelectListener listener;

    public interface BirthSelectListener {
        void onSelected(String birthDay);
    }

    private BirthDaySeletedDialog(String birthDay, BirthSelectListener listener) {
        this.birthDay = birthDay;
        this.listener = listener;
    }

    public static BirthDaySeletedDialog newInstance(String birthDay, BirthSelectListener listener) {
        return new BirthDaySeletedDialog(birthDay, listener);
    }

    public void showDialog(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // This default is kept when birthDay is null, blank or not exactly three parts.
        int[] ymd = {1990, 1, 1};
        String[] parts = birthDay == null ? new String[0] : birthDay.trim().split("-");
        if (parts.length == 3) {
            try {
                for (int i = 0; i < 3; i++) {
                    ymd[i] = Integer.parseInt(parts[i]);
                }
            } catch (NumberFormatException e) {
                // Any part failing to parse resets all three values, so a half-parsed date is
                // never used.
                ymd = new int[]{1990, 1, 1};
            }
        }
        DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                if (listener != null) {
                    listener.onSelected(String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day));
                }
            }
        }, ymd[0], ymd[1] - 1, ymd[2]);
        dialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
        dialog.setTitle(R.string.txt_birthday_title);
        dialog.show();
    }
}
