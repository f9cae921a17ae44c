/*
 * Holds one image entry: its _videoid, a name and a file path.
 */
package com.evririo.nl.mobile.bamintict.data;

public class ImagesContent {

	// public fields
	public int _videoid = -1;
	public String _name = "";
	public String _filepath = "";

	// constructor
	public ImagesContent() {

	}

}
