/*
 * Builds a title bar in code inside a RelativeLayout: a left button pinned to the left edge, a
 * right group pinned to the right, a centred title, and a centre frame stretched between the two
 * sides. The left and right buttons are each a padded frame holding an image and a text, of which
 * show makes exactly one visible; the right group adds a second image button and a tips dot. Taps
 * on the three buttons go to onClick, which turns them into onLeftClick or onRightClick with
 * position 0 or 1 for the single listener. onMeasure fixes the height at 48dp unless the parent
 * gives an exact one.
 */
package com.ixneren.reader.ui.view.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mianfeia.book.R;

/**
 * Title bar of the screens: a left button (icon, round user head or text), a centred title or a
 * centre view, and two right buttons (position 0 = right, 1 = right2) with a tips dot on the
 * right one. Built in code, so a layout only needs to place it.
 */
public class TitleBarView extends RelativeLayout implements View.OnClickListener {

    /**
     * Receives the bar's taps; position 0 is the right button and 1 is the second right image.
     */
    public interface OnTitleBarClickListener {
        void onLeftClick();

        void onRightClick(int position);
    }

    private final ImageView leftImage;
    private final TextView leftText;
    private final View leftButton;
    private final ImageView rightImage;
    private final TextView rightText;
    private final View rightButton;
    private final ImageView right2Image;
    private final View tipsDot;
    private final TextView titleView;
    private final FrameLayout centerLayout;
    private final View rightLayout;
    private OnTitleBarClickListener listener;

    public TitleBarView(Context context) {
        this(context, null);
    }

    public TitleBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(getResources().getColor(R.color.title_bar_bg));
        // 12dp, used as the second right image's left padding, with half of it on the right.
        int pad = dp(12);
        leftImage = new ImageView(context);
        leftText = text(context, 15);
        // The id title_bar_left is what the centre frame's RIGHT_OF rule refers to.
        leftButton = button(context, leftImage, leftText, R.id.title_bar_left);
        LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(ALIGN_PARENT_LEFT);
        addView(leftButton, lp);

        LinearLayout right = new LinearLayout(context);
        // Referred to by the centre frame's LEFT_OF rule.
        right.setId(R.id.title_bar_right_layout);
        right.setGravity(Gravity.CENTER_VERTICAL);
        right2Image = new ImageView(context);
        right2Image.setId(R.id.title_bar_right2);
        right2Image.setPadding(pad, 0, pad / 2, 0);
        // Hidden until setRight2Drawable or setRight2Visibility shows it.
        right2Image.setVisibility(GONE);
        right2Image.setOnClickListener(this);
        // Added before the right button, so it sits to the left of it.
        right.addView(right2Image, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rightImage = new ImageView(context);
        rightText = text(context, 15);
        rightButton = button(context, rightImage, rightText, R.id.title_bar_right);
        tipsDot = new View(context);
        tipsDot.setBackgroundResource(R.drawable.title_bar_tips_dot);
        tipsDot.setVisibility(GONE);
        // A 7dp dot in the right button's top-right corner, 10dp from the top and 8dp from the
        // right.
        FrameLayout.LayoutParams dotLp = new FrameLayout.LayoutParams(dp(7), dp(7), Gravity.TOP | Gravity.RIGHT);
        dotLp.topMargin = dp(10);
        dotLp.rightMargin = dp(8);
        ((FrameLayout) rightButton).addView(tipsDot, dotLp);
        right.addView(rightButton, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
        lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.addRule(ALIGN_PARENT_RIGHT);
        addView(right, lp);
        // Kept so setCenterView can hide both right buttons at once.
        rightLayout = right;

        titleView = text(context, 17);
        titleView.setSingleLine(true);
        lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Centred on the whole bar, not on the space between the buttons.
        lp.addRule(CENTER_IN_PARENT);
        addView(titleView, lp);

        centerLayout = new FrameLayout(context);
        centerLayout.setVisibility(GONE);
        lp = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Spans from the left button to the right group; alignWithParent makes a GONE side fall
        // back to the bar's edge.
        lp.addRule(RIGHT_OF, R.id.title_bar_left);
        lp.addRule(LEFT_OF, R.id.title_bar_right_layout);
        lp.alignWithParent = true;
        // Added after the title, so it draws over the title when both are visible.
        addView(centerLayout, lp);
    }

    private TextView text(Context context, int sp) {
        TextView tv = new TextView(context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(getResources().getColor(R.color.title_bar_text));
        tv.setGravity(Gravity.CENTER);
        return tv;
    }

    private View button(Context context, ImageView image, TextView text, int id) {
        FrameLayout layout = new FrameLayout(context);
        layout.setId(id);
        // 12dp side padding and a 48dp minimum width give each button a touch area wider than its
        // icon.
        layout.setPadding(dp(12), 0, dp(12), 0);
        layout.setMinimumWidth(dp(48));
        layout.setOnClickListener(this);
        // Both start GONE, so a button shows nothing until a setter picks its image or its text.
        image.setVisibility(GONE);
        text.setVisibility(GONE);
        layout.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        layout.addView(text, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return layout;
    }

    private int dp(int v) {
        // Rounds to the nearest pixel: at density 1.5, 7dp gives 10.5 + 0.5 = 11 pixels.
        return (int) (v * getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A wrap-content or unspecified height is forced to 48dp; an exact height from the parent
        // is kept.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(dp(48), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onClick(View v) {
        // Taps that come before a listener is set are dropped.
        if (listener == null) {
            return;
        }
        if (v == leftButton) {
            listener.onLeftClick();
        } else if (v == rightButton) {
            listener.onRightClick(0);
        } else if (v == right2Image) {
            listener.onRightClick(1);
        }
    }

    public void setOnTitleBarClickListener(OnTitleBarClickListener l) {
        listener = l;
    }

    private static void show(ImageView image, TextView text, boolean showImage) {
        // Exactly one of the image and the text is visible after each call.
        image.setVisibility(showImage ? VISIBLE : GONE);
        text.setVisibility(showImage ? GONE : VISIBLE);
    }

    public void setLeftDrawable(int resId) {
        leftImage.setImageResource(resId);
        show(leftImage, leftText, true);
    }

    public void setLeftRoundImage(int resId) {
        setLeftRoundImage(BitmapFactory.decodeResource(getResources(), resId));
    }

    /**
     * Shows the bitmap as a 32dp circle (the user head).
     */
    public void setLeftRoundImage(Bitmap bitmap) {
        // A null bitmap empties the image but still shows the 32dp image slot.
        if (bitmap == null) {
            leftImage.setImageDrawable(null);
        } else {
            RoundedBitmapDrawable round = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
            // setCircular rounds the drawable to a circle sized by its shorter side.
            round.setCircular(true);
            leftImage.setImageDrawable(round);
        }
        // Replaces the wrap-content params from button with a 32dp square, still centred.
        leftImage.setLayoutParams(new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER));
        leftImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        show(leftImage, leftText, true);
    }

    public void setLeftText(int resId) {
        leftText.setText(resId);
        show(leftImage, leftText, false);
    }

    public void setLeftVisibility(int visibility) {
        leftButton.setVisibility(visibility);
    }

    public void setRightDrawable(int resId) {
        rightImage.setImageResource(resId);
        show(rightImage, rightText, true);
    }

    public void setRightText(int resId) {
        rightText.setText(resId);
        show(rightImage, rightText, false);
    }

    public void setRight2Drawable(int resId) {
        right2Image.setImageResource(resId);
        // Setting a drawable also makes the second right image visible.
        right2Image.setVisibility(VISIBLE);
    }

    public void setRight2Visibility(int visibility) {
        right2Image.setVisibility(visibility);
    }

    public void showTipsDot() {
        tipsDot.setVisibility(VISIBLE);
    }

    public void hideTipsDot() {
        tipsDot.setVisibility(GONE);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    /**
     * Puts a view (the search box) over the whole centre, between the left and right buttons.
     * keepTitle false hides the title; keepRight false hides the right buttons.
     */
    public void setCenterView(View view, boolean keepTitle, boolean keepRight) {
        // The frame holds one centre view at a time, so any previous one is removed.
        centerLayout.removeAllViews();
        // Takes the full width of the centre frame and its own height, centred vertically.
        centerLayout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        centerLayout.setVisibility(VISIBLE);
        titleView.setVisibility(keepTitle ? VISIBLE : GONE);
        rightLayout.setVisibility(keepRight ? VISIBLE : GONE);
    }
}
