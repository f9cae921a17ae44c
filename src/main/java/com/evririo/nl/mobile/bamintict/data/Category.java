package com.evririo.nl.mobile.bamintict.data;

/**
 * Plain holder for one category; id and title are assigned directly.
 */
public class Category {

    /**
     * The identifier of the category.
     */
    public int id;

    /**
     * The title of the category.
     */
    public String title;

}
