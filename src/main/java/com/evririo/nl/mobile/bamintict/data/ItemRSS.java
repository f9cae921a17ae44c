/*
 * Holds one RSS entry: a link id defaulting to -1 and its URL.
 */
package com.evririo.nl.mobile.bamintict.data;

public class ItemRSS {

	// public fields
	public int _linkID = -1;
	public String _url = "";

	// constructor
	public ItemRSS() {

	}

}
