/*
 * The constructor builds a centered vertical column of icon, message and action text and registers
 * the view as its own click handler. show() fills the three children from the chosen type and
 * remembers that type. onClick then forwards the remembered type to the typed listener, which
 * callers set through the overload taking an EmptyViewClickListener.
 */
package com.ixneren.reader.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mianfeia.book.R;

/**
 * Placeholder for a list or page with nothing to show: no network, a failed load, or no data.
 * A tap hands the shown type to the EmptyViewClickListener (the callers retry on it).
 */
public class EmptyView extends LinearLayout implements View.OnClickListener {

    public enum EmptyViewType {
        NO_NET, NET_ERR, NO_DATA
    }

    public interface EmptyViewClickListener {
        void onEmptyViewClick(EmptyViewType type);
    }

    private final ImageView imageView;
    private final TextView messageView;
    private final TextView actionView;
    /**
     * Until show() runs, a tap reports NO_DATA.
     */
    private EmptyViewType type = EmptyViewType.NO_DATA;
    private EmptyViewClickListener listener;

    public EmptyView(Context context) {
        this(context, null);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundColor(getResources().getColor(R.color.empty_view_bg));
        imageView = new ImageView(context);
        addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        messageView = new TextView(context);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        messageView.setTextColor(getResources().getColor(R.color.empty_view_text));
        messageView.setGravity(Gravity.CENTER);
        // This padding is raw pixels, not dp: 24 above the message, 8 below.
        messageView.setPadding(0, 24, 0, 8);
        addView(messageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        actionView = new TextView(context);
        actionView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        actionView.setTextColor(getResources().getColor(R.color.empty_view_action));
        addView(actionView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // The superclass setter is needed because the overload below takes a different listener
        // type. Calling View's own setOnClickListener with a plain OnClickListener would replace
        // this handler and stop onEmptyViewClick calls.
        super.setOnClickListener(this);
    }

    public void setOnClickListener(EmptyViewClickListener l) {
        listener = l;
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            listener.onEmptyViewClick(type);
        }
    }

    public void show(EmptyViewType type) {
        show(type, -1, null, null);
    }

    /**
     * icon -1 and an empty message take the type's own picture and text; an empty action hides
     * the second line (for NO_NET / NET_ERR it defaults to "点击重试").
     */
    public void show(EmptyViewType type, int icon, String message, String action) {
        this.type = type;
        int defIcon;
        int defMsg;
        switch (type) {
            case NO_NET:
                defIcon = R.drawable.icon_empty_no_net;
                defMsg = R.string.txt_empty_no_net;
                break;
            case NET_ERR:
                defIcon = R.drawable.icon_empty_net_err;
                defMsg = R.string.txt_empty_net_err;
                break;
            default:
                defIcon = R.drawable.icon_empty_no_data;
                defMsg = R.string.txt_empty_no_data;
                break;
        }
        // Any icon that is not above zero, not just -1, falls back to the type's drawable.
        imageView.setImageResource(icon > 0 ? icon : defIcon);
        messageView.setText(TextUtils.isEmpty(message) ? getResources().getString(defMsg) : message);
        // For example, show(NO_DATA) with no action hides the action line, while show(NET_ERR)
        // shows the net-error icon and message plus the retry string.
        if (TextUtils.isEmpty(action) && type != EmptyViewType.NO_DATA) {
            action = getResources().getString(R.string.txt_empty_retry);
        }
        actionView.setText(action);
        actionView.setVisibility(TextUtils.isEmpty(action) ? GONE : VISIBLE);
        // show() also makes the view visible; hiding it again is left to the caller.
        setVisibility(VISIBLE);
    }
}
