/*
 * Holds one enquette option: an id, defaulting to -1, and its text.
 */
package com.evririo.nl.mobile.bamintict.data;

public class EnquetteOptions {

	// public fields
	public int _id = -1;
	public String _option = "";

	// constructor
	public EnquetteOptions() {

	}
	
}
