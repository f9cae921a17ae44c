/*
 * Holds one division: an integer id and a list of per-language DivisionTranslation objects, which
 * callers fill through addTranslation or replace through setLanguages, and read by position or by
 * language code.
 */
package com.evririo.nl.mobile.bamintict.data;

import java.util.ArrayList;

public class Division {
	// private variables
	private int id = 0;
	private ArrayList<DivisionTranslation> languagesArray = new ArrayList<DivisionTranslation>();

	// constructor
	public Division() {

	}

	public int getID() {
		return this.id;
	}

	public void setID(int theid) {
		this.id = theid;
	}

	public ArrayList<DivisionTranslation> getLanguages() {
		return this.languagesArray;
	}

	public void setLanguages(ArrayList<DivisionTranslation> lang) {
		this.languagesArray = lang;
	}

	public void addTranslation(DivisionTranslation lan) {
		this.languagesArray.add(lan);
	}

	public int getNumberOfLanguages() {
		return languagesArray.size();
	}

	public DivisionTranslation getTranslation(int index) {
		return languagesArray.get(index);
	}

	/**
	 * Returns the first translation whose _languageCode equals code, or the first translation in
	 * the list if none matches; with an empty list, get(0) throws IndexOutOfBoundsException.
	 */
	public DivisionTranslation getTranslation(String code) {
		for (int i = 0; i < languagesArray.size(); i++) {
			if (languagesArray.get(i)._languageCode.equals(code)) {
				return languagesArray.get(i);
			}
		}
		return languagesArray.get(0);
	}

}
