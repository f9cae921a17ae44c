/*
 * Binds a list of video items to rows in the shared news-item layout, each showing the video title
 * and its thumbnail under a play-icon overlay. Rows are recycled through a ViewHolder stored in
 * the view's tag, and the background alternates by position. The static getVideoPlayDrawable
 * builds the overlay with insets scaled to screen density; MyMultiAdapter also calls it for its
 * video rows.
 */
package com.evririo.nl.mobile.bamintict.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evririo.nl.mobile.bamintict.R;
import com.evririo.nl.mobile.bamintict.data.ItemVideo;
import com.evririo.nl.mobile.bamintict.utils.BAMFonts;
import com.evririo.nl.mobile.bamintict.utils.BitmapLoader;
import com.evririo.nl.mobile.bamintict.widgets.RoundedImageView;

import java.util.List;

public class MyVideoAdapter extends BaseAdapter {
    private final List<ItemVideo> items;

    public MyVideoAdapter(List<ItemVideo> items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public ItemVideo getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids come from _videoId; because hasStableIds returns true, the list view matches
        // rows across data changes by this value.
        return getItem(position)._videoId;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final View itemView;
        final ViewHolder holder;
        if (convertView == null) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_nieuws_layout, parent, false);
            holder = new ViewHolder();
            // The background colour is set on the inflated root itself, not on a child view.
            holder.background = itemView;
            holder.image = (RoundedImageView) itemView.findViewById(R.id.item_icon);
            holder.title = (TextView) itemView.findViewById(R.id.item_title_textview);
            holder.subtitle = (TextView) itemView.findViewById(R.id.item_subtitle_textview);

            holder.title.setTypeface(BAMFonts.getTypeFaceRegular(parent.getContext()));
            holder.subtitle.setTypeface(BAMFonts.getTypeFaceRegular(parent.getContext()));
            itemView.setTag(holder);
        } else {
            itemView = convertView;
            holder = (ViewHolder) itemView.getTag();
        }
        final int backGroundColor = (position%2 == 0) ? R.color.item_background_uneven : R.color.item_background_even;
        holder.background.setBackgroundColor(ContextCompat.getColor(parent.getContext(), backGroundColor));
        final ItemVideo item = getItem(position);
        holder.item = item;
        final String title = item._title;
        // The subtitle is always empty here, so the subtitle view is always hidden.
        final String subTitle = "";
        final String thumb = item._thumb;

        holder.title.setText(title);
        holder.subtitle.setText(subTitle);
        holder.title.setVisibility(title.isEmpty() ? View.GONE : View.VISIBLE);
        holder.subtitle.setVisibility(subTitle.isEmpty() ? View.GONE : View.VISIBLE);
        // The overlay is set on every row, so the play icon shows even when a video has no thumb.
        holder.image.setForegroundDrawable(getVideoPlayDrawable(itemView.getContext()));
        // The image is cleared on every bind; with an empty thumb no load starts, so the row keeps
        // a blank image under the play icon. The loader's flag is always false here.
        holder.image.setImageDrawable(null);
        if (!thumb.isEmpty()) {
            BitmapLoader.getInstance().setImageBitmap(holder.image, thumb, false);
        }
        return itemView;
    }

    public static class ViewHolder {
        View background;
        RoundedImageView image;
        TextView title;
        TextView subtitle;

        public ItemVideo item;
    }

    /**
     * Wraps ic_play_video in a new InsetDrawable with 8 dp of space above and below and none at
     * the sides, converting dp to pixels by screen density: density 2.0 gives 16 px, and density
     * 1.33 gives 10.64, rounded to 11 px.
     */
    public static Drawable getVideoPlayDrawable(Context context) {
        final Drawable playIcon = ContextCompat.getDrawable(context, R.drawable.ic_play_video);
        final float distScale = context.getResources().getDisplayMetrics().density;
        final int insetPx = Math.round(8 * distScale);
        return new InsetDrawable(playIcon, 0, insetPx, 0, insetPx);
    }
}
