/*
 * Builds the rows of the search suggestion list. Each row shows the suggested word, with the first
 * occurrence of the typed text coloured, and a leading icon chosen by the item's type. Types 2 and
 * 3 also show a label image beside the text. setMindItems stores the typed text together with the
 * items, so the highlighting matches the text the suggestions were fetched for.
 */
package com.ixneren.reader.search;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixneren.reader.ui.adapter.BaseListAdapter;
import com.mianfeia.book.R;

import java.util.List;

public class SearchMindAdapter extends BaseListAdapter<SearchMindItem> {

    private int highlightColor;
    private String keyword;

    public SearchMindAdapter(Context context) {
        super(context);
        highlightColor = context.getResources().getColor(R.color.orange_9c);
    }

    /**
     * The word is kept only through this method. A plain setItems call keeps whatever word was set
     * before.
     */
    public void setMindItems(List<SearchMindItem> items, String word) {
        keyword = word;
        super.setItems(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder = null;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_search_mind_layout, null);
            viewHolder = new ViewHolder();
            viewHolder.textView = convertView.findViewById(R.id.item_search_mind_text_view);
            viewHolder.typeIcon = convertView.findViewById(R.id.item_search_mind_type_view);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        SearchMindItem item = getItem(position);
        SpannableString text = new SpannableString(item.getWord());
        // Highlights only the first match, and the match is case-sensitive. For the word "abcab"
        // and the keyword "ab", characters 0 to 2 are coloured. A word that does not contain the
        // keyword is shown plain.
        if (!TextUtils.isEmpty(keyword)) {
            int start = item.getWord().indexOf(keyword);
            if (start >= 0) {
                ForegroundColorSpan span = new ForegroundColorSpan(highlightColor);
                text.setSpan(span, start, start + keyword.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        viewHolder.textView.setText(text);

        Drawable iconIn = null;
        if (item.getType() == 2) {
            iconIn = context.getResources().getDrawable(R.drawable.icon_search_mind_author);
            viewHolder.typeIcon.setImageResource(R.drawable.icon_search_mind_author_txt);
            viewHolder.typeIcon.setVisibility(View.VISIBLE);
        } else if (item.getType() == 3) {
            iconIn = context.getResources().getDrawable(R.drawable.icon_search_mind_category);
            viewHolder.typeIcon.setImageResource(R.drawable.icon_search_mind_category_txt);
            viewHolder.typeIcon.setVisibility(View.VISIBLE);
        } else {
            iconIn = context.getResources().getDrawable(R.drawable.icon_search_hint);
            viewHolder.typeIcon.setImageBitmap(null);
            viewHolder.typeIcon.setVisibility(View.GONE);
        }
        // The icon is given its intrinsic size before it is set as the text's left drawable.
        iconIn.setBounds(0, 0, iconIn.getIntrinsicWidth(), iconIn.getIntrinsicHeight());
        viewHolder.textView.setCompoundDrawablesWithIntrinsicBounds(iconIn, null, null, null);

        return convertView;
    }

    class ViewHolder {
        TextView textView;
        ImageView typeIcon;
    }
}
