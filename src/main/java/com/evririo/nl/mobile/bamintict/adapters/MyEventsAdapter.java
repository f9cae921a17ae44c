/*
 * Feeds a list view with events, one row each, showing the title and the event time relative to
 * now. Rows are recycled: a row is inflated only when no old row is passed in. A ViewHolder kept
 * as the row's tag holds its views and the event last bound to it. The list is held by reference,
 * not copied.
 */
package com.evririo.nl.mobile.bamintict.adapters;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evririo.nl.mobile.bamintict.R;
import com.evririo.nl.mobile.bamintict.data.ItemEvents;
import com.evririo.nl.mobile.bamintict.utils.BAMFonts;

import java.util.Date;
import java.util.List;

public class MyEventsAdapter extends BaseAdapter {

    private final List<ItemEvents> list;

    public MyEventsAdapter(List<ItemEvents> itemEvents) {
        this.list = itemEvents;
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public ItemEvents getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The event id is the row id; hasStableIds promises the list view that it stays the same
        // for an item, so ids should be unique within the list.
        return getItem(position).eventId;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        final Context context = parent.getContext();
        final ItemEvents item = getItem(position);
        ViewHolder holder;
        if (view == null) {
            holder = new ViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.item_nieuws_nopic_layout, parent, false);
            holder.itemView = view;
            holder.title = (TextView) view.findViewById(R.id.item_title_textview);
            holder.subtitle = (TextView) view.findViewById(R.id.item_subtitle_textview);
            // Typefaces are set only at inflation, because a recycled row keeps them.
            holder.title.setTypeface(BAMFonts.getTypeFaceRegular(context));
            holder.subtitle.setTypeface(BAMFonts.getTypeFaceRegular(context));
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Public so a click handler that reads the row's tag can find the bound event.
        holder.itemEvents = item;
        final CharSequence title = item.title;
        // Relative to the current time at hour resolution, so an event three hours ahead reads as
        // "in 3 hours". Times more than a week away fall back to a date with weekday. The text is
        // fixed at bind time and changes only when the row is bound again.
        final CharSequence subtitle = DateUtils.getRelativeTimeSpanString(item.getUtcDate().getTime(), new Date().getTime(), DateUtils.HOUR_IN_MILLIS, DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY);
        // set text
        holder.title.setText(title);
        holder.subtitle.setText(subtitle);
        // display/hide fields with no value in it
        holder.title.setVisibility(title.length() == 0 ? View.GONE : View.VISIBLE);
        holder.subtitle.setVisibility(subtitle.length() == 0 ? View.GONE : View.VISIBLE);
        // Set on every bind, because a recycled row keeps the colour of its old position. Position
        // 0 gets the "uneven" colour, matching a count that starts at one.
        final int color = (position % 2 == 0) ? R.color.item_background_uneven : R.color.item_background_even;
        holder.itemView.setBackgroundColor(ContextCompat.getColor(parent.getContext(), color));
        return view;
    }

    public static class ViewHolder {
        public ItemEvents itemEvents;
        TextView title;
        TextView subtitle;
        View itemView;
    }
}
