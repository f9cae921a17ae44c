/*
 * Public-field holder for one enquette entry: raw JSON data, id, type, text, a required flag kept
 * as a string, and a list of EnquetteOptions.
 */
package com.evririo.nl.mobile.bamintict.data;

import java.util.ArrayList;

import org.json.JSONArray;

public class EnquetteContent {

	// public fields
	public JSONArray _data = new JSONArray();
	public int _id = -1;
	public String _enquette_type = "";
	public String _text = "";
	public String _required = "";
	public ArrayList<EnquetteOptions> _options = new ArrayList<EnquetteOptions>();

	// constructor
	public EnquetteContent() {

	}

}
