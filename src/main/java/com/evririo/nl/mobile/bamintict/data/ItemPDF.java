/*
 * Holds one PDF entry: id, name, file, content type, thumbnail, and a table of contents kept as
 * raw JSON.
 */
package com.evririo.nl.mobile.bamintict.data;

import org.json.JSONArray;

public class ItemPDF {

	// public fields
	public int _pdfID = -1;
	public String _name = "";
	public String _file = "";
	public String _contentType = "";
	public String _thumb = "";
	public JSONArray _toc = new JSONArray();

	// constructor
	public ItemPDF() {

	}

}
