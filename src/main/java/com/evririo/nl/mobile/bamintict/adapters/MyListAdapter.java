/*
 * Feeds a list view with content items. Each row shows the title, the subtitle and, when an image
 * path is set, an image loaded by BitmapLoader. Rows are recycled: a new row is inflated only when
 * no old one is passed in. A ViewHolder kept as the row's tag holds the views and the item last
 * bound, for click handlers. Sticky items get their own background colour, and the other rows
 * alternate by position.
 */
package com.evririo.nl.mobile.bamintict.adapters;

import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evririo.nl.mobile.bamintict.R;
import com.evririo.nl.mobile.bamintict.data.ItemContent;
import com.evririo.nl.mobile.bamintict.utils.BAMFonts;
import com.evririo.nl.mobile.bamintict.utils.BitmapLoader;

import java.util.ArrayList;

public class MyListAdapter extends BaseAdapter {

    private ArrayList<ItemContent> data;

    public MyListAdapter(ArrayList<ItemContent> itemselems) {
        data = itemselems;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public ItemContent getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The content id is the row id; with hasStableIds true it must stay the same for an item
        // and be unique in the list.
        return getItem(position)._contentID;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nieuws_layout, parent, false);
            holder = new ViewHolder();
            holder.itemView = view;
            holder.image = (ImageView) view.findViewById(R.id.item_icon);
            holder.title = (TextView) view.findViewById(R.id.item_title_textview);
            holder.subtitle = (TextView) view.findViewById(R.id.item_subtitle_textview);
            holder.title.setTypeface(BAMFonts.getTypeFaceRegular(parent.getContext()));
            holder.subtitle.setTypeface(BAMFonts.getTypeFaceRegular(parent.getContext()));
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        final ItemContent item = getItem(position);
        // Public so code that reads the row's tag, such as a click handler, can reach the bound
        // item.
        holder.itemcontent = item;
        final String title = item._title;
        final String subtitle = item._subTitle;
        final String thumb = item._imagePath;
        // set text
        holder.title.setText(title);
        holder.subtitle.setText(subtitle);
        // display/hide fields with no value in it
        holder.title.setVisibility(title.isEmpty() ? View.GONE : View.VISIBLE);
        holder.subtitle.setVisibility(subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        if (thumb.isEmpty()) {
            holder.image.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            // Clears the image left from the row's previous item, so it does not show until the
            // loader sets the new one.
            holder.image.setImageDrawable(null);
            BitmapLoader.getInstance().setImageBitmap(holder.image, thumb);
        }
        final int color;
        // The sticky colour overrides the alternating pattern. Positions still count sticky rows,
        // so a non-sticky item at position 3 after sticky items at 0 to 2 gets the "even" colour.
        if (item._isSticky) {
            color = R.color.item_background_sticky;
        } else {
            color = (position % 2 == 0) ? R.color.item_background_uneven : R.color.item_background_even;
        }
        holder.itemView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), color));
        return view;
    }

    public static class ViewHolder {
        public ItemContent itemcontent;
        ImageView image;
        TextView title;
        TextView subtitle;
        View itemView;
    }
}
