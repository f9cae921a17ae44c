/*
 * Shows a single PDF item as a one-row list: the count is fixed at one, and every position maps to
 * the same item and id. getView inflates or recycles the row through a ViewHolder kept in the
 * view's tag, shows the PDF name, loads the thumbnail asynchronously through BitmapLoader when a
 * path is set, and colours the background by position.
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
import com.evririo.nl.mobile.bamintict.data.ItemPDF;
import com.evririo.nl.mobile.bamintict.utils.BAMFonts;
import com.evririo.nl.mobile.bamintict.utils.BitmapLoader;

public class MyPDFAdapter extends BaseAdapter {
    private ItemPDF datapdf;

    public MyPDFAdapter(ItemPDF datapdf) {
        this.datapdf = datapdf;

    }

    public int getCount() {
        // Exactly one row, whatever the held item contains.
        return 1;
    }

    /**
     * The index is ignored; every position returns the one held item, and getItemId likewise
     * returns its _pdfID.
     */
    public ItemPDF getItem(int i) {
        return datapdf;
    }

    public long getItemId(int i) {
        return datapdf._pdfID;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final View itemView;
        final ViewHolder holder;
        if (convertView == null) {
            itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pdf_layout, parent, false);
            holder = new ViewHolder();
            // The background colour is applied to this item_background child, not to the inflated
            // root view.
            holder.itemView = itemView.findViewById(R.id.item_background);
            holder.title = (TextView) itemView.findViewById(R.id.item_pdftitle_textview);
            holder.image = (ImageView) itemView.findViewById(R.id.item_thumb);
            holder.title.setTypeface(BAMFonts.getTypeFaceRegular(parent.getContext()));

            itemView.setTag(holder);
        } else {
            itemView = convertView;
            holder = (ViewHolder) itemView.getTag();
        }
        final ItemPDF item = getItem(position);
        holder.itempdf = item;
        holder.title.setText(item._name);
        String thumb = item._thumb;
        // An empty thumb path hides the image; otherwise the old drawable is cleared before the
        // asynchronous load, so a recycled row does not show a stale image.
        if (thumb.isEmpty()) {
            holder.image.setVisibility(View.GONE);
        } else {
            holder.image.setVisibility(View.VISIBLE);
            holder.image.setImageDrawable(null);
            BitmapLoader.getInstance().setImageBitmap(holder.image, thumb);
        }
        // With the count fixed at one, the row sits at position 0 and gets item_background_uneven.
        final int itemBackgroundColor = ((position % 2) == 0) ? R.color.item_background_uneven : R.color.item_background_even;
        holder.itemView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), itemBackgroundColor));
        return itemView;
    }

    public static class ViewHolder {
        View itemView;
        ImageView image;
        TextView title;

        public ItemPDF itempdf;
    }
}
