package com.evririo.nl.mobile.bamintict.data;

import java.util.ArrayList;

/**
 * Singleton holding the divisions. The list is static, so every caller shares it.
 */
public class DivisionList {
	// variables
	public static ArrayList<Division> arrList = new ArrayList<Division>();
	private static DivisionList instance = new DivisionList();
	private int currentDivision = 0;

	// constructor
	private DivisionList() {

	}

	// get instance
	public static DivisionList getInstance() {
		return instance;
	}

	// add a division
	public void addDivision(Division main) {
		arrList.add(main);
	}

	// get number of available divisions
	public int getNumberOfDivisions() {
		return arrList.size();
	}

	// get the division at the given index
	public Division getDivisionAt(int index) {
		return arrList.get(index);
	}

	// get current division
	public Division getCurrentDivision() {
		// -1 selects the first division. Any other out-of-range index throws.
		if (this.currentDivision != -1) {
			return arrList.get(currentDivision);
		} else {
			return arrList.get(0);
		}

	}

	public void resetDivisionList() {
		// Replaces the list but keeps the current index as it was.
		arrList = new ArrayList<Division>();
	}

	// get the size
	public int getSize() {
		return arrList.size();
	}

	// set the current division application
	public void setCurrentDivision(int selected) {
		this.currentDivision = selected;
	}

	/**
	 * Gets the index of the current division.
	 * @return The index of the current division.
	 */
	public int whichDivisionIsCurrent() {
		return this.currentDivision;
	}

}
