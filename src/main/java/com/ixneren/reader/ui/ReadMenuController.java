/*
 * Wires the reading menu's views to actions on ReadActivity, the reader engine and stored
 * settings. init must run before show or hide: it looks up the views, attaches this object as
 * click, seek and check listener, and builds one background item per wallpaper key. show refreshes
 * every control from AppPreferences and the engine's options, then makes the menu visible. The
 * background, orientation and status-bar entries keep the menu open and call show again, while the
 * other entries hide it first. release drops the listeners and the activity and widget references.
 */
package com.ixneren.reader.ui;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixneren.reader.ui.util.AppPreferences;
import com.ixneren.reader.ui.view.readmenu.ReadMenuWidget;
import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.entity.ShelfBook;
import com.mianfeia.book.R;

import org.geometerplus.fbreader.fbreader.FBReaderApp;
import org.geometerplus.zlibrary.core.library.ZLibrary;
import org.geometerplus.zlibrary.ui.android.library.ZLAndroidLibrary;

/**
 * The reading menu's logic: shows and hides the menu widget and runs its entries on the reading
 * screen (catalogue drawer, brightness, background, orientation, status bar, book details, listen).
 */
public class ReadMenuController implements View.OnClickListener, SeekBar.OnSeekBarChangeListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * These strings are both the action names passed to the engine's doAction and the values
     * stored as screen orientation.
     */
    private static final String PORTRAIT = "screenOrientationPortrait";
    private static final String LANDSCAPE = "screenOrientationLandscape";
    /**
     * WALLPAPERS and WALLPAPER_NAMES are parallel: entry i of the names labels entry i of the
     * keys, so both arrays must keep the same length and order.
     */
    private static final String[] WALLPAPERS = {"READWALLPAPER_PAPER", "READWALLPAPER_RICE", "READWALLPAPER_YANGPI",
            "READWALLPAPER_XUAN", "READWALLPAPER_WOOD", "READWALLPAPER_EYESHELT", "READWALLPAPER_BLUEGRAY",
            "READWALLPAPER_PINK", "READWALLPAPER_NIGHT"};
    private static final String[] WALLPAPER_NAMES = {"纸张", "米黄", "羊皮", "宣纸", "木纹", "护眼", "蓝灰", "粉色", "夜间"};

    private ReadActivity activity;
    private ReadMenuWidget widget;
    private TextView titleView;
    private TextView listenView;
    private TextView orientationView;
    private TextView statusBarView;
    private SeekBar brightnessBar;
    private CheckBox systemBrightnessBox;
    private LinearLayout backgroundsView;

    public ReadMenuController(ReadActivity activity, ReadMenuWidget widget) {
        this.activity = activity;
        this.widget = widget;
    }

    public void init() {
        titleView = (TextView) widget.findViewById(R.id.read_menu_title);
        listenView = (TextView) widget.findViewById(R.id.read_menu_listen);
        orientationView = (TextView) widget.findViewById(R.id.read_menu_orientation);
        statusBarView = (TextView) widget.findViewById(R.id.read_menu_status_bar);
        brightnessBar = (SeekBar) widget.findViewById(R.id.read_menu_brightness);
        systemBrightnessBox = (CheckBox) widget.findViewById(R.id.read_menu_system_brightness);
        backgroundsView = (LinearLayout) widget.findViewById(R.id.read_menu_backgrounds);
        // Taps on the widget's own area also reach onClick; with no matching id they fall through
        // to the path that hides the menu.
        widget.setOnClickListener(this);
        for (int id : new int[]{R.id.read_menu_back, R.id.read_menu_info, R.id.read_menu_listen, R.id.read_menu_catalog,
                R.id.read_menu_orientation, R.id.read_menu_status_bar}) {
            widget.findViewById(id).setOnClickListener(this);
        }
        brightnessBar.setOnSeekBarChangeListener(this);
        systemBrightnessBox.setOnCheckedChangeListener(this);
        // Each item's tag holds its wallpaper key. onClick tells these items from the fixed
        // entries by that String tag, and show marks the item whose key matches the stored
        // wallpaper.
        for (int i = 0; i < WALLPAPERS.length; i++) {
            TextView item = (TextView) View.inflate(activity, R.layout.read_menu_item, null);
            item.setText(WALLPAPER_NAMES[i]);
            item.setTag(WALLPAPERS[i]);
            item.setOnClickListener(this);
            backgroundsView.addView(item);
        }
    }

    public void release() {
        // A second release finds widget null and skips the detach.
        if (widget != null) {
            widget.setOnClickListener(null);
            brightnessBar.setOnSeekBarChangeListener(null);
            systemBrightnessBox.setOnCheckedChangeListener(null);
        }
        widget = null;
        activity = null;
    }

    public boolean isShowing() {
        return widget != null && widget.getVisibility() == View.VISIBLE;
    }

    public void show() {
        ShelfBook book = activity.getCurrentShelfBook();
        titleView.setText(book != null ? book.getBookName() : "");
        AppPreferences settings = AppPreferences.getInstance();
        // The listener is detached while the box is set from storage, so showing the stored value
        // does not fire onCheckedChanged, rewrite the setting or reset the brightness.
        systemBrightnessBox.setOnCheckedChangeListener(null);
        systemBrightnessBox.setChecked(settings.isSystemBrightness());
        systemBrightnessBox.setOnCheckedChangeListener(this);
        brightnessBar.setProgress(library().ScreenBrightnessLevelOption.getValue());
        // The label names the orientation a tap switches to. A stored landscape shows "竖屏"; any
        // other value, including an unset one, shows "横屏".
        orientationView.setText(LANDSCAPE.equals(settings.getScreenOrientation()) ? "竖屏" : "横屏");
        // Like the orientation label, this text names what a tap will do, not the current state.
        statusBarView.setText(library().ShowStatusBarOption.getValue() ? "隐藏状态栏" : "显示状态栏");
        for (int i = 0; i < backgroundsView.getChildCount(); i++) {
            View item = backgroundsView.getChildAt(i);
            item.setSelected(item.getTag().equals(settings.getReadWallpaper()));
        }
        widget.setVisibility(View.VISIBLE);
        // The status bar is shown while the menu is open; hide takes it away again only when the
        // option is off.
        activity.showStatusBar();
    }

    public void hide() {
        widget.setVisibility(View.GONE);
        if (!library().ShowStatusBarOption.getValue()) {
            activity.hideStatusBar();
        }
    }

    public void setListenEnabled(boolean enabled) {
        listenView.setVisibility(enabled ? View.VISIBLE : View.GONE);
    }

    private static ZLAndroidLibrary library() {
        return (ZLAndroidLibrary) ZLibrary.Instance();
    }

    /** Stores a reading setting where AppPreferences keeps it, then has it re-read. */
    private void saveSetting(String key, Object value) {
        android.content.SharedPreferences.Editor editor =
                activity.getSharedPreferences("reader_settings", Context.MODE_PRIVATE).edit();
        if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else {
            editor.putString(key, (String) value);
        }
        // commit writes synchronously, so refreshSettings below reads the value just written.
        editor.commit();
        AppPreferences.getInstance().refreshSettings();
    }

    @Override
    public void onClick(View v) {
        // Only the background items carry a String tag. The wallpaper key is stored, the activity
        // applies it, the engine's page is repainted, and show re-marks the selected item.
        if (v.getTag() instanceof String) {
            saveSetting("read_wallpaper", v.getTag());
            activity.applyBackground();
            FBReaderApp reader = (FBReaderApp) FBReaderApp.Instance();
            reader.getViewWidget().repaint();
            show();
            return;
        }
        if (v.getId() == R.id.read_menu_orientation) {
            // Flips between the two orientations: a stored landscape goes to portrait, and
            // anything else goes to landscape. The choice is stored first and then run as an
            // engine action.
            String next = LANDSCAPE.equals(AppPreferences.getInstance().getScreenOrientation()) ? PORTRAIT : LANDSCAPE;
            AppPreferences.getInstance().setScreenOrientation(next);
            FBReaderApp.Instance().doAction(next);
            show();
            return;
        }
        if (v.getId() == R.id.read_menu_status_bar) {
            // Flips the engine option; show relabels the entry. The bar itself stays visible while
            // the menu is open, and the new value takes effect at hide.
            library().ShowStatusBarOption.setValue(!library().ShowStatusBarOption.getValue());
            show();
            return;
        }
        // Every remaining entry closes the menu before it acts.
        hide();
        switch (v.getId()) {
            case R.id.read_menu_back:
                activity.closeReading();
                break;
            case R.id.read_menu_info:
                activity.openBookInfo();
                break;
            case R.id.read_menu_listen:
                activity.reportListenClick(GlobalConstants.ListenType.READ_MENU_LISTEN_BOOK);
                break;
            case R.id.read_menu_catalog:
                activity.openVolumeDrawer();
                break;
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags count, so setProgress in show does not apply brightness. Unticking the
        // box runs onCheckedChanged, which stores false and syncs from settings, and then the
        // dragged level is applied.
        if (fromUser) {
            systemBrightnessBox.setChecked(false);
            activity.setScreenBrightness(progress);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The choice is stored before acting. Ticked hands brightness back to the system; unticked
        // calls syncBrightnessFromSettings.
        saveSetting("system_brightness", isChecked);
        if (isChecked) {
            activity.resetScreenBrightness();
        } else {
            activity.syncBrightnessFromSettings();
        }
    }
}
