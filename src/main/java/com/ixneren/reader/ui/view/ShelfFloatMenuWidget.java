/*
 * A popup menu with two rows: one opens the local-book import screen and the other turns on the
 * shelf's select mode. The constructor builds both rows through addItem, and each row is wired to
 * this class's onClick. refreshMenu is meant to run before each show, so the manage row appears
 * only when the shelf holds at least one book. onClick closes the popup and then picks the action
 * by comparing the tapped view with the stored rows.
 */
package com.ixneren.reader.ui.view;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixneren.reader.ui.FrameActivity;
import com.ixneren.reader.ui.ImportLocalBookActivity;
import com.ixneren.reader.ui.util.ShelfBookManager;
import com.ixneren.readerapi.entity.IBook;
import com.ixneren.readerapi.entity.ShelfBook;
import com.ixneren.readerapi.entity.ShelfBookGroup;
import com.mianfeia.book.R;

/**
 * The shelf's "more" menu under the title bar: import local books, and manage the shelf (select
 * mode), which is offered only while the shelf holds a book.
 */
public class ShelfFloatMenuWidget extends PopupWindow implements View.OnClickListener {
    private final Activity activity;
    private final TextView importView;
    private final TextView manageView;

    public ShelfFloatMenuWidget(Activity activity) {
        super(activity);
        this.activity = activity;
        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundResource(R.drawable.shelf_menu_bg);
        importView = addItem(content, R.string.txt_menu_import_local);
        manageView = addItem(content, R.string.txt_menu_manage_shelf);
        setContentView(content);
        // Fixed width of 140dp; the height follows the rows.
        int width = (int) (140 * activity.getResources().getDisplayMetrics().density);
        setWidth(width);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Focusable and outside-touchable with a transparent background drawable, so a tap outside
        // or the back key closes the popup.
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(0));
    }

    private TextView addItem(LinearLayout content, int textId) {
        TextView item = new TextView(activity);
        // 12dp padding on every side of a row.
        int pad = (int) (12 * activity.getResources().getDisplayMetrics().density);
        item.setPadding(pad, pad, pad, pad);
        item.setGravity(Gravity.CENTER_VERTICAL);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        item.setTextColor(activity.getResources().getColor(R.color.shelfcolor));
        item.setText(textId);
        item.setOnClickListener(this);
        content.addView(item, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return item;
    }

    /**
     * Called before each show: "manage" only when the shelf has a book (alone or in a group).
     */
    public void refreshMenu() {
        boolean hasBook = false;
        for (IBook item : ShelfBookManager.getInstance().getBooks()) {
            // A group counts only when it holds a book; a shelf of empty groups keeps the manage
            // row hidden.
            if (item instanceof ShelfBook || (item instanceof ShelfBookGroup && !((ShelfBookGroup) item).getBooks().isEmpty())) {
                hasBook = true;
                break;
            }
        }
        manageView.setVisibility(hasBook ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        // Dismissed first, so the popup is gone before the next screen or select mode starts.
        dismiss();
        // Rows are told apart by identity; outside a FrameActivity the manage row only closes the
        // menu.
        if (v == importView) {
            activity.startActivity(ImportLocalBookActivity.createIntent(activity));
        } else if (v == manageView && activity instanceof FrameActivity) {
            // The long-press entry starts select mode with nothing selected yet.
            ((FrameActivity) activity).onItemLongClick(null);
        }
    }
}
