/*
 * Holds one content entry; SeenItems builds its seen-tracking key by joining _contentType and
 * _contentID.
 */
package com.evririo.nl.mobile.bamintict.data;

public class ItemContent {

	// public fields
	public String _contentType = "";
	public int _contentID = -1;
	public String _title = "";
	public String _subTitle = "";
	public String _body = "";
	public boolean _isSticky = false;
	public String _imagePath = "";

	// constructor
	public ItemContent() {

	}

}
