/*
 * Plain data holder for one language version of a division: its display strings, language id, code
 * and names, and that language's menu items and categories. Every field is public and starts empty
 * or at -1.
 */
package com.evririo.nl.mobile.bamintict.data;

import java.util.ArrayList;

public class DivisionTranslation {

	// public fields
	public String _name = "";
	public String _icon = "";
	public String _background = "";
	public String _appLogo = "";
	public String _appText = "";
	public int _languageID = -1;
	public String _languageCode = "";
	public String _languageIcon = "";
	public String _languageLongName = "";
	public ArrayList<MenuItem> _menuData = new ArrayList<MenuItem>();
	public ArrayList<Category> _categories = new ArrayList<Category>();


	// constructor
	public DivisionTranslation() {

	}



}
