/*
 * Holds one event as public fields and turns its separate date and time strings into a Date, using
 * the named time zone or, failing that, a GMT offset.
 */
package com.evririo.nl.mobile.bamintict.data;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class ItemEvents {

	// public fields
	public String _contentType;
	public int eventId = -1;
	public String title = "";
	public String description = "";
	public String date = "";
	public String time = "";
	public String timezone = "";
	public String utc_offset = "";
	public JSONObject json;

	// constructor
	public ItemEvents() {

	}

	public TimeZone getTimezone() {
		TimeZone tz = TimeZone.getTimeZone(timezone);
		// TimeZone.getTimeZone returns GMT for an ID it does not know, so a changed ID means the
		// name was not recognised; an offset of "+02:00" then gives "GMT+02:00".
		if (!tz.getID().equals(timezone)) {
			tz = TimeZone.getTimeZone("GMT" + utc_offset);
		}
		return tz;
	}

	public Date getUtcDate() {
		Date d;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(getTimezone());
			d = sdf.parse(date + " " + this.time);
		} catch (ParseException e) {
			Log.e("ItemEvents", "Unparsable date-time: "+date+" "+ time, e);
			// Unparsable input yields the epoch rather than null, so this method always returns a
			// Date.
			d = new Date(0);
		}
		return d;
	}
}
