/*
 * Holds one menu entry as a tree node: its id, parent id, content type and title, nested
 * _subitems, and one list or single object for each kind of content it can show. Every collection
 * starts empty and every single object starts with default values, so no field is null until it is
 * reassigned.
 */
package com.evririo.nl.mobile.bamintict.data;

import java.util.ArrayList;

public class MenuItem {

	// public fields
	public int _menuID = -1;
	public int _parentID = -1;
	public String _contentType = "";
	public String _title = "";
	public ArrayList<MenuItem> _subitems = new ArrayList<MenuItem>(0);
	public ItemLink _linkitem = new ItemLink();
	public ArrayList<ItemLink> _linkitems = new ArrayList<ItemLink>(0);
	public ArrayList<ItemContent> _contentitems = new ArrayList<ItemContent>(0);
	public ArrayList<EnquetteContent> _enquetteitems = new ArrayList<EnquetteContent>(0);
	public ArrayList<ImagesContent> _imagesitems = new ArrayList<ImagesContent>(0);
	public ItemRSS _rssitem = new ItemRSS();
	public ItemPDF _pdfItem = new ItemPDF();
	// Events menu item support
	public ArrayList<ItemEvents> _eventsItems = new ArrayList<ItemEvents>(0);
	// Pdf menu item support
	public ArrayList<ItemPDF> _pdfItems = new ArrayList<ItemPDF>(0);
	// Video menu item support
	public ArrayList<ItemVideo> _videoItems = new ArrayList<ItemVideo>(0);

	// constructor
	public MenuItem() {

	}

	

}
