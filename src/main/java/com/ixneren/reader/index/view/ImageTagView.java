/*
 * Builds one horizontal row of equal-width cells, each an icon above a name, from a list of tags.
 * setTags replaces any cells already there. Icons are loaded through Universal Image Loader, and a
 * tap on a cell opens the tag's url.
 */
package com.ixneren.reader.index.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixneren.reader.index.BoardHelper;
import com.ixneren.reader.index.entity.BoardTag;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

/**
 * One row of picture tags (icon above its name), sharing the width equally; a tap goes to the
 * tag's url through BoardHelper.handleUrl.
 */
public class ImageTagView extends LinearLayout {

    public ImageTagView(Context context) {
        this(context, null);
    }

    public ImageTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setTags(List<BoardTag> tags) {
        removeAllViews();
        if (tags == null) {
            return;
        }
        // Icon side of 44dp in pixels, truncated; for example, 132 at density 3.
        int size = (int) (44 * getResources().getDisplayMetrics().density);
        for (final BoardTag tag : tags) {
            LinearLayout cell = new LinearLayout(getContext());
            cell.setOrientation(VERTICAL);
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            ImageView icon = new ImageView(getContext());
            icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
            cell.addView(icon, new LayoutParams(size, size));
            TextView name = new TextView(getContext());
            name.setText(tag.getName());
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            name.setGravity(Gravity.CENTER);
            cell.addView(name, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    BoardHelper.handleUrl(getContext(), tag.getUrl());
                }
            });
            // Width 0 with weight 1 splits the row evenly, so four tags each get a quarter of it.
            addView(cell, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
            // A tag with no image url keeps an empty 44dp icon slot, so its name stays aligned
            // with the others.
            if (tag.getImageUrl() != null && tag.getImageUrl().length() > 0) {
                ImageLoader.getInstance().displayImage(tag.getImageUrl(), icon);
            }
        }
    }
}
