// Stand-in for FBReader's ZLAndroidWidget (reading engine): a View that shows the current chapter's
// title and text plainly (no pagination; the scroll container around it scrolls), turns chapters on
// side taps and keys, and opens the menu on a middle tap.
package org.geometerplus.zlibrary.ui.android.view;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.ixneren.reader.ui.ReaderDisplayConfig;
import com.markmao.pullscrollview.ui.widget.ReadPullScrollView;

import org.geometerplus.fbreader.fbreader.FBView;
import org.geometerplus.zlibrary.core.application.ZLApplication;
import org.geometerplus.zlibrary.text.view.style.ZLTextStyleCollection;

public class ZLAndroidWidget extends View {
    private final TextPaint myPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Paint myMarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ReadPullScrollView myContainer;
    private boolean myShowingInsertPage;
    private Dialog myDialog;
    private StaticLayout myLayout;
    private float myDownX;
    private float myDownY;

    public ZLAndroidWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFocusable(true);
        myMarkPaint.setColor(0xFFE8554E);
    }

    private FBView view() {
        final ZLApplication application = ZLApplication.Instance();
        return application != null && application.getCurrentView() instanceof FBView ? (FBView) application.getCurrentView() : null;
    }

    private int padding() {
        return (int) (16 * getResources().getDisplayMetrics().density);
    }

    private StaticLayout layout(int width) {
        final FBView view = view();
        final String content = view == null ? "" : view.getTitle() + "\n\n" + view.getText() + "\n\n" + view.getCommentsText();
        myPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,
                ZLTextStyleCollection.Instance().getBaseStyle().getFontSize(), getResources().getDisplayMetrics()));
        myPaint.setColor(ReaderDisplayConfig.isNightMode() ? 0xFF8A8A8A : 0xFF333333);
        if (myLayout == null || myLayout.getWidth() != width || !myLayout.getText().toString().equals(content)) {
            myLayout = new StaticLayout(content, myPaint, Math.max(width, 1), Layout.Alignment.ALIGN_NORMAL, 1.4f, 0, false);
        }
        return myLayout;
    }

    /** The text's height, at least the scroll container's. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = layout(width - 2 * padding()).getHeight() + 2 * padding();
        setMeasuredDimension(width, Math.max(height, myContainer != null ? myContainer.getHeight() : 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        canvas.translate(padding(), padding());
        // The whole chapter is drawn as one StaticLayout plus a bookmark ribbon, with no footer,
        // unlike FBReader's widget, which draws prepared page bitmaps and a footer line.
        layout(getWidth() - 2 * padding()).draw(canvas);
        canvas.restore();
        final FBView view = view();
        if (view != null && view.isBookMarkShown()) {
            final float size = 24 * getResources().getDisplayMetrics().density;
            final Path mark = new Path();
            mark.moveTo(getWidth() - 2 * size, 0);
            mark.lineTo(getWidth() - size, 0);
            mark.lineTo(getWidth() - size, size * 1.5f);
            mark.lineTo(getWidth() - 1.5f * size, size);
            mark.lineTo(getWidth() - 2 * size, size * 1.5f);
            mark.close();
            canvas.drawPath(mark, myMarkPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                myDownX = event.getX();
                myDownY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                final float slop = 10 * getResources().getDisplayMetrics().density;
                final FBView view = view();
                // Only a tap that stays within 10 dp on both axes (30 px at density 3) reaches the
                // view. Moves and long presses are not passed on, unlike FBReader's widget, which
                // sends them to the view's finger handlers.
                if (!myShowingInsertPage && view != null
                        && Math.abs(event.getX() - myDownX) < slop && Math.abs(event.getY() - myDownY) < slop) {
                    view.onFingerSingleTap((int) event.getX(), getWidth());
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        final FBView view = view();
        final boolean forward = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT;
        if (view == null || myShowingInsertPage || !(forward || keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
            return false;
        }
        // A key turns a whole chapter here, whereas FBReader's widget runs the action bound to the
        // key, such as turning a page.
        view.turnChapter(forward);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_VOLUME_DOWN || keyCode == KeyEvent.KEYCODE_VOLUME_UP;
    }

    public void repaint() {
        requestLayout();
        invalidate();
    }

    public void setParentContainer(ReadPullScrollView container) {
        myContainer = container;
    }

    /** While an insert page (ad) is being shown, taps and keys do not turn. */
    public void setShowingInsertPage(boolean showing) {
        myShowingInsertPage = showing;
    }

    /** Shows a new chapter from its start, or from its end when it was entered backwards. */
    public void onChapterShown(final boolean toEnd) {
        repaint();
        if (myContainer != null) {
            myContainer.post(new Runnable() {
                public void run() {
                    if (myContainer != null) myContainer.scrollTo(0, toEnd ? getHeight() : 0);
                }
            });
        }
    }

    public void showLoadError(final Runnable retry) {
        closeDialog();
        myDialog = new AlertDialog.Builder(getContext())
                .setMessage("章节加载失败，请检查网络后重试")
                .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        retry.run();
                    }
                })
                .setNegativeButton("取消", null)
                .show();
    }

    public void closeDialog() {
        if (myDialog != null) {
            myDialog.dismiss();
            myDialog = null;
        }
    }

    public void close() {
        closeDialog();
        myContainer = null;
    }
}
