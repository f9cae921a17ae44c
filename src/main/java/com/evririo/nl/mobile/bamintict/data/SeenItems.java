/*
 * Tracks the string keys of items the user has opened in one static in-memory set, and saves that
 * set to the default shared preferences under "seen_items". getAllChildIds derives keys from a
 * menu item's direct children, and both marking and unread counting use it, so the two agree on
 * what counts as an item. Changes stay in memory until commit is called; restore loads the saved
 * set and then drops keys that no current menu item yields.
 */
package com.evririo.nl.mobile.bamintict.data;

import android.content.Context;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Keep track of which items the user has seen. Includes methods for
 * persistence to remember what's seen between sessions.
 */
public class SeenItems {
    // Ids of the items the user has seen.
    private static Set<String> seen = new HashSet<>();


    public static boolean hasSeen(String id) {
        return seen.contains(id);
    }

    public static void setSeen(String id) {
        seen.add(id);
    }

    public static void setSeen(MenuItem menuButton) {
        for (String id : getAllChildIds(menuButton)) {
            setSeen(id);
        }
    }

    public static int getUnreadCount(MenuItem menuButton) {
        int result = 0;
        for (String id : getAllChildIds(menuButton)) {
            if (!hasSeen(id)) {
                result++;
            }
        }
        return result;
    }

    private static List<String> getAllChildIds(MenuItem menuButton) {
        List<String> result = new ArrayList<>();

        // Only the four listed content types produce keys. For example, an ItemContent of type
        // "news" with id 7 gives "news7". Any other menu type yields an empty list, so it never
        // has unread items and setSeen on it does nothing. Nested _subitems are not visited.
        switch (menuButton._contentType) {
            case "system_type_images":
                for (ImagesContent i : menuButton._imagesitems) {
                    result.add("system_image" + i._videoid);
                }
                break;
            case "system_type_contents":
                for (ItemContent i : menuButton._contentitems) {
                    result.add(i._contentType + i._contentID);
                }
                break;
            case "system_type_pdfs":
                for (ItemPDF i : menuButton._pdfItems) {
                    result.add(i._contentType + i._pdfID);
                }
                break;
            case "system_type_events":
                for (ItemEvents i : menuButton._eventsItems) {
                    result.add(i._contentType + i.eventId);
                }
                break;
            default:
                // menuButton is not among the above types,
                // so we don't have any children we can use.
                break;
        }

        return result;
    }


    /**
     * The current set is passed as the default, so when nothing has been saved the in-memory set
     * is kept. Only keys produced by the children of the given top-level items survive the
     * cleanup.
     */
    public static void restore(Context context, List<MenuItem> menu) {
        // Copy the stored set; the instance returned by the preferences must not be modified.
        seen = new HashSet<>(PreferenceManager.getDefaultSharedPreferences(context)
                .getStringSet("seen_items", seen));
        cleanUp(context, menu);
    }

    public static void commit(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putStringSet("seen_items", seen)
                .apply();
    }

    private static void cleanUp(Context context, List<MenuItem> menuButtons) {
        List<String> knownIds = new ArrayList<>();
        for (MenuItem menuButton : menuButtons) {
            knownIds.addAll(getAllChildIds(menuButton));
        }

        int prevSize = seen.size();
        Iterator<String> iter = seen.iterator();
        while (iter.hasNext()) {
            String id = iter.next();
            if (!knownIds.contains(id)) {
                iter.remove();
            }
        }

        // Writes back only when cleanup removed something, so a restore that changes nothing does
        // not write preferences.
        if (seen.size() < prevSize) {
            commit(context);
        }
    }
}
