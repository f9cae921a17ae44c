/*
 * Holds one link entry: id, URL, name, thumbnail, and an optional fixed size whose width and
 * height start at -1.
 */
package com.evririo.nl.mobile.bamintict.data;

public class ItemLink {

	// public fields
	public int _linkID = -1;
	public String _url = "";
	public String _name = "";
	public String _thumb = "";
	public boolean _fixedSizeBool = false;
	public int _fixedWidth = -1;
	public int _fixedHeight = -1;

	// constructor
	public ItemLink() {

	}
	
}
