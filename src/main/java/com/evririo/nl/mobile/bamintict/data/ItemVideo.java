/*
 * Holds one video entry: id, content type, file, thumbnail and title, all public.
 */
package com.evririo.nl.mobile.bamintict.data;

public class ItemVideo {

	// public fields
	public int _videoId = -1;
	public String _contentType = "";
	public String _file = "";
	public String _thumb = "";
	public String _title = "";

	// constructor
	public ItemVideo() {

	}

}
