/*
 * Binds a list of menu entries of mixed content types to list rows, recycling row views through a
 * ViewHolder stored in each view's tag. getView picks a title, a subtitle and a thumbnail path for
 * each entry by switching on its content type string. It then hides empty text views, and either
 * hides the icon or loads the thumbnail asynchronously through the shared BitmapLoader. Video
 * entries also get a play-icon overlay taken from MyVideoAdapter, and rows alternate between two
 * background colours by position.
 */
package com.evririo.nl.mobile.bamintict.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evririo.nl.mobile.bamintict.R;
import com.evririo.nl.mobile.bamintict.data.ImagesContent;
import com.evririo.nl.mobile.bamintict.data.ItemContent;
import com.evririo.nl.mobile.bamintict.data.ItemLink;
import com.evririo.nl.mobile.bamintict.data.ItemPDF;
import com.evririo.nl.mobile.bamintict.data.ItemVideo;
import com.evririo.nl.mobile.bamintict.data.MenuItem;
import com.evririo.nl.mobile.bamintict.utils.BAMFonts;
import com.evririo.nl.mobile.bamintict.utils.BitmapLoader;
import com.evririo.nl.mobile.bamintict.widgets.RoundedImageView;

import java.util.List;

public class MyMultiAdapter extends BaseAdapter {
    /**
     * Held by reference, not copied; getCount and getItem read this list directly on every call.
     */
    private final List<MenuItem> items;

    public MyMultiAdapter(List<MenuItem> items) {
        this.items = items;
    }

    public int getCount() {
        return items.size();
    }

    public MenuItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Row ids come from each entry's _menuID; because hasStableIds returns true, the list view
     * treats an equal id as the same entry across data changes.
     */
    public long getItemId(int position) {
        final MenuItem item = getItem(position);
        return item._menuID;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final Context context = parent.getContext();
        View itemView;
        final ViewHolder holder;
        // A null convertView means there is no row to recycle: inflate the layout, look its views
        // up once and keep them in a ViewHolder set as the tag, so recycled rows skip findViewById
        // and the typeface setup.
        if (convertView == null) {
            itemView = LayoutInflater.from(context).inflate(R.layout.item_nieuws_layout, parent, false);
            holder = new ViewHolder();
            holder.itemView = itemView;
            holder.image = (RoundedImageView) itemView.findViewById(R.id.item_icon);
            holder.title = (TextView) itemView.findViewById(R.id.item_title_textview);
            holder.subtitle = (TextView) itemView.findViewById(R.id.item_subtitle_textview);

            holder.title.setTypeface(BAMFonts.getTypeFaceRegular(context));
            holder.subtitle.setTypeface(BAMFonts.getTypeFaceRegular(context));
            itemView.setTag(holder);
        } else {
            itemView = convertView;
            holder = (ViewHolder) itemView.getTag();
        }
        // Colour alternates with position: 0 gets item_background_uneven, 1 item_background_even,
        // 2 uneven again. It is set on every bind because a recycled row keeps the colour of its
        // earlier position.
        final int itemBackgroundColor = ((position % 2) == 0) ? R.color.item_background_uneven : R.color.item_background_even;
        holder.itemView.setBackgroundColor(ContextCompat.getColor(context, itemBackgroundColor));

        final MenuItem item = getItem(position);
        holder.item = item;
        final String title = item._title;
        // These defaults stay when the content type matches no case: empty subtitle, empty thumb
        // and no play icon, so only the title shows and the icon is hidden.
        String subtitle = "";
        String thumb = "";
        boolean showVideoPlayIcon = false;
        switch (item._contentType) {
            case "system_type_link": {
                final ItemLink link = item._linkitem;
                thumb = link._thumb;
                final Uri url = Uri.parse(link._url);
                subtitle = url.getHost();
                // Urls without a host (e.g. no scheme) give no subtitle
                if (subtitle == null) {
                    subtitle = "";
                }
            } break;
            case "system_type_pdf": {
                final ItemPDF pdfItem = item._pdfItem;
                thumb = pdfItem._thumb;
                subtitle = pdfItem._name;
            } break;
            case "system_type_contents":
            case "system_type_content": {
                // Only the first content entry feeds the row; an empty list falls back to a fresh
                // ItemContent instead of reading index 0.
                final ItemContent content = item._contentitems.isEmpty() ?
                        new ItemContent() : item._contentitems.get(0);
                subtitle = content._subTitle;
                thumb = content._imagePath;
            } break;
            // The subtitle is a count such as "3 Images" and the thumb is the first image's file
            // path, or empty when there are no images.
            case "system_type_images": {
                subtitle = getImagesSubtitle(item._imagesitems);
                thumb = getImagesThumb(item._imagesitems);
            } break;
            case "system_type_video": {
                showVideoPlayIcon = true;
                // Like the content case, only the first video is used, with a fresh ItemVideo when
                // the list is empty.
                final ItemVideo video = item._videoItems.isEmpty() ?
                        new ItemVideo() : item._videoItems.get(0);
                thumb = video._thumb;
                subtitle = video._title;
            } break;
        }
        holder.title.setText(title);
        holder.subtitle.setText(subtitle);
        holder.title.setVisibility(title.isEmpty() ? View.GONE : View.VISIBLE);
        holder.subtitle.setVisibility(subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        // The icon is hidden only when there is no thumb and no play overlay; a video with an
        // empty thumb still shows the icon so the overlay stays visible.
        if (TextUtils.isEmpty(thumb) && !showVideoPlayIcon) {
            holder.image.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            // Clearing the drawable first keeps a recycled row from showing the previous entry's
            // image while the new one loads; the loader's last flag is false for videos and true
            // for all other types.
            holder.image.setImageDrawable(null);
            BitmapLoader.getInstance().setImageBitmap(holder.image, thumb, !showVideoPlayIcon);
            final Drawable playDraw = showVideoPlayIcon ? getVideoPlayDrawable(context) : null;
            // Null for non-video rows removes a play overlay left on a recycled row by an earlier
            // video entry.
            holder.image.setForegroundDrawable(playDraw);
        }

        return itemView;
    }

    public static class ViewHolder {
        View itemView;
        RoundedImageView image;
        TextView title;
        TextView subtitle;

        /**
         * Public and set on every bind, so code holding a row view can reach its current entry
         * through getTag.
         */
        public MenuItem item;
    }

    private String getImagesSubtitle(List<ImagesContent> imageContents) {
        final int numImages = imageContents.size();
        // Pluralises by count: 1 gives "1 Image", 0 gives "0 Images", 5 gives "5 Images".
        return numImages + " Image" + (numImages == 1 ? "" : "s");
    }

    private String getImagesThumb(List<ImagesContent> imageContents) {
        return !imageContents.isEmpty() ? imageContents.get(0)._filepath : "";
    }

    private Drawable getVideoPlayDrawable(Context context) {
        return MyVideoAdapter.getVideoPlayDrawable(context);
    }

}
