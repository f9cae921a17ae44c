/*
 * Feeds a list view with gallery entries, one row per ImagesContent, showing its name and a
 * thumbnail loaded by BitmapLoader when a file path is set. Rows are recycled: a new row is
 * inflated only when none is passed in. A ViewHolder stored as the row's tag keeps the views and
 * the entry last bound, so click handlers can reach it. Row backgrounds alternate between two
 * colours by position.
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
import com.evririo.nl.mobile.bamintict.data.ImagesContent;
import com.evririo.nl.mobile.bamintict.utils.BAMFonts;
import com.evririo.nl.mobile.bamintict.utils.BitmapLoader;

import java.util.ArrayList;

public class MyGalleryAdapter extends BaseAdapter {

    private ArrayList<ImagesContent> data;

    public MyGalleryAdapter(ArrayList<ImagesContent> itemselems) {
        data = itemselems;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public ImagesContent getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The video id is the row id; because hasStableIds is true, the list view treats it as
        // unique and unchanging for each entry.
        return getItem(position)._videoid;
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
            holder.background = view;
            holder.image = (ImageView) view.findViewById(R.id.item_icon);
            holder.title = (TextView) view.findViewById(R.id.item_title_textview);
            holder.subtitle = (TextView) view.findViewById(R.id.item_subtitle_textview);
            holder.title.setTypeface(BAMFonts.getTypeFaceRegular(parent.getContext()));
            holder.subtitle.setTypeface(BAMFonts.getTypeFaceRegular(parent.getContext()));
            view.setTag(holder);
        } else {
            // A recycled row keeps the holder made at inflation; only the fields set below change.
            holder = (ViewHolder) view.getTag();
        }
        final ImagesContent item = getItem(position);
        holder.imagesContent = item;
        final String title = item._name;
        // The entry's file path is also the thumbnail source.
        final String thumb = item._filepath;
        // The subtitle is always empty here, so the visibility check below hides the subtitle view
        // in every row.
        final String subtitle = "";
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
            // A recycled row may still hold the previous entry's picture; clearing it first stops
            // that picture from showing until the loader sets the new one.
            holder.image.setImageDrawable(null);
            BitmapLoader.getInstance().setImageBitmap(holder.image, thumb);
        }
        // Set on every bind, because a recycled row keeps its old colour. Even positions, starting
        // at 0, use the "uneven" colour.
        final int color = (position % 2 == 0) ? R.color.item_background_uneven : R.color.item_background_even;
        holder.background.setBackgroundColor(ContextCompat.getColor(parent.getContext(), color));
        return view;
    }

    public static class ViewHolder {
        public ImagesContent imagesContent;
        ImageView image;
        TextView title;
        TextView subtitle;
        View background;
    }
}
