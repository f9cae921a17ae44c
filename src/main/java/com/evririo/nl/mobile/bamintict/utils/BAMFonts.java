package com.evririo.nl.mobile.bamintict.utils;

import android.content.Context;
import android.graphics.Typeface;

/**
 * A singleton class that loads and stores a static reference to the required BAM fonts.
 */
public class BAMFonts
{
    /**
     * Each typeface is created from assets once and kept for the life of the process.
     */
    private static Typeface bold;
    private static Typeface regular;
    private static Typeface light;

    /**
     * Returns the bold version of the font defined in the assets folder.
     *
     * @param mContext the activity context
     * @return the type face bold
     */
    public static Typeface getTypeFaceBold(Context mContext)
    {
        // The context is read only on the first call, to reach the assets, and is never stored.
        if(bold ==null)
            bold = Typeface.createFromAsset(mContext.getAssets(),"fonts/dtlargo-bold.otf");
        return bold;
    }

    /**
     * Returns the regular version of the font defined in the assets folder.
     *
     * @param mContext the activity context
     * @return the type face regular
     */
    public static Typeface getTypeFaceRegular(Context mContext)
    {
        if(regular ==null)
            regular = Typeface.createFromAsset(mContext.getAssets(),"fonts/dtlargo-regular.otf");
        return regular;
    }

    /**
     * Returns the light version of the font defined in the assets folder.
     *
     * @param mContext the activity context
     * @return the type face light
     */
    public static Typeface getTypeFaceLight(Context mContext)
    {
        if(light ==null)
            light = Typeface.createFromAsset(mContext.getAssets(),"fonts/dtlargo-light.otf");
        return light;
    }

}
