package com.ixneren.reader.ui.view.readmenu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.mianfeia.book.R;

/**
 * The reading menu's view: a top bar (back, title, listen, details) and a bottom panel
 * (brightness, backgrounds, catalogue, orientation, status bar). ReadMenuController drives it.
 */
public class ReadMenuWidget extends FrameLayout {

    public ReadMenuWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflate(context, R.layout.read_menu, this);
        setClickable(true);
    }

    public void destroy() {
        setOnClickListener(null);
        removeAllViews();
    }
}
