/*
 * Feeds a list view with links. Each row shows the link name, the host of its URL as the subtitle,
 * and, when a thumbnail path is set, an image loaded by BitmapLoader. Rows are recycled through a
 * ViewHolder stored as the row's tag. The holder also keeps the link last bound, so click handlers
 * can reach it. Row backgrounds alternate between two colours by position.
 */
package com.evririo.nl.mobile.bamintict.adapters;

import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evririo.nl.mobile.bamintict.R;
import com.evririo.nl.mobile.bamintict.data.ItemLink;
import com.evririo.nl.mobile.bamintict.utils.BAMFonts;
import com.evririo.nl.mobile.bamintict.utils.BitmapLoader;

import java.util.List;

public class MyLinksAdapter extends BaseAdapter {

    private final List<ItemLink> items;

    public MyLinksAdapter(List<ItemLink> itemLinks) {
        items = itemLinks;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ItemLink getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The link id is the row id; with hasStableIds true, each link's id should be unique and
        // unchanging.
        return getItem(position)._linkID;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View contentview = view;
        ViewHolder holder;
        if (contentview == null) {
            contentview = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_nieuws_layout, viewGroup, false);
            holder = new ViewHolder();
            holder.background = contentview;
            holder.image = (ImageView) contentview.findViewById(R.id.item_icon);
            holder.title = (TextView) contentview.findViewById(R.id.item_title_textview);
            holder.subtitle = (TextView) contentview.findViewById(R.id.item_subtitle_textview);
            // Typefaces are set once at inflation; recycled rows keep them.
            holder.title.setTypeface(BAMFonts.getTypeFaceRegular(viewGroup.getContext()));
            holder.subtitle.setTypeface(BAMFonts.getTypeFaceRegular(viewGroup.getContext()));
            contentview.setTag(holder);
        } else {
            holder = (ViewHolder) contentview.getTag();
        }
        // The colour depends only on position and is reapplied on every bind, since a recycled row
        // keeps its old colour; position 0 gets the "uneven" colour.
        final int color = (position % 2 == 0) ? R.color.item_background_uneven : R.color.item_background_even;
        holder.background.setBackgroundColor(ContextCompat.getColor(viewGroup.getContext(), color));
        final ItemLink item = getItem(position);
        holder.item = item;
        final String title = item._name;
        final String thumb = item._thumb;
        // Only the host part of the URL is shown. getHost returns null when the URL has no host,
        // for example a bare path, which is why the check below also tests for null and then hides
        // the subtitle.
        final String subtitle = Uri.parse(item._url).getHost();
        // set text
        holder.title.setText(title);
        holder.subtitle.setText(subtitle);
        // display/hide fields with no value in it
        holder.title.setVisibility(title.isEmpty() ? View.GONE : View.VISIBLE);
        holder.subtitle.setVisibility(subtitle == null || subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        if (thumb.isEmpty()) {
            holder.image.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            // Clears any picture left from the row's previous link before the loader sets the new
            // thumbnail, so the old image is not shown in the meantime.
            holder.image.setImageDrawable(null);
            BitmapLoader.getInstance().setImageBitmap(holder.image, thumb);
        }
        return contentview;
    }

    public static class ViewHolder {
        public ItemLink item;
        ImageView image;
        TextView title;
        TextView subtitle;
        View background;
    }
}
