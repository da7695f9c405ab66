/*
 * Renders a list of strings as rows and highlights every row equal to the stored selection;
 * setting a new selection redraws the whole list, and getView restyles each row from scratch so
 * recycled rows never keep stale highlighting.
 */
package com.ixneren.reader.index.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixneren.reader.ui.adapter.BaseListAdapter;
import com.mianfeia.book.R;

public class BookStacksLeftAdapter extends BaseListAdapter<String> {

    /**
     * Compared by string equality, so every row whose text equals it is highlighted; null
     * highlights nothing.
     */
    private String selectedItem;

    public BookStacksLeftAdapter(Context context) {
        super(context);
    }

    public void setSelectedItem(String selectedItem) {
        this.selectedItem = selectedItem;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.item_book_stacks_left_layout, null);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(R.id.item_stacks_left_tv);
            holder.icon = convertView.findViewById(R.id.item_stacks_left_iv);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        String item = getItem(position);
        holder.textView.setText(item);
        // Both branches set all three styles because convertView may be a recycled row last styled
        // for another item; INVISIBLE rather than GONE keeps the icon's space so the text of every
        // row lines up.
        if (item.equals(selectedItem)) {
            convertView.setBackgroundColor(0xFFFFFFFF);
            holder.textView.setTextColor(context.getResources().getColor(R.color.orange_font));
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            convertView.setBackgroundColor(0x00000000);
            holder.textView.setTextColor(context.getResources().getColor(R.color.black_main));
            holder.icon.setVisibility(View.INVISIBLE);
        }

        return convertView;
    }

    class ViewHolder {
        TextView textView;
        View icon;
    }
}
