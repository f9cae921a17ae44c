/*
 * Checks two data rules under Robolectric, which supplies the preferences: unread counts follow
 * the ids stored as seen, with restore dropping ids that no menu item has any more, and an event's
 * date and time become an instant through its named zone or, failing that, its fixed offset.
 */
package com.evririo.nl.mobile.bamintict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.preference.PreferenceManager;

import com.evririo.nl.mobile.bamintict.data.ImagesContent;
import com.evririo.nl.mobile.bamintict.data.ItemContent;
import com.evririo.nl.mobile.bamintict.data.ItemEvents;
import com.evririo.nl.mobile.bamintict.data.MenuItem;
import com.evririo.nl.mobile.bamintict.data.SeenItems;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

/** The rules the main screen rests on: unread ids and their cleanup, and event times. */
@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

    /**
     * One image child per id; the seen ids below name each as system_image followed by that id.
     */
    private static MenuItem images(int... ids) {
        MenuItem item = new MenuItem();
        item._contentType = "system_type_images";
        for (int id : ids) {
            ImagesContent image = new ImagesContent();
            image._videoid = id;
            item._imagesitems.add(image);
        }
        return item;
    }

    @Test
    public void unreadCountsFollowChildIdsAndRestoreDropsIdsNoLongerInTheMenu() {
        Context app = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putStringSet("seen_items", new HashSet<>(Arrays.asList("system_image1", "system_image9", "news3"))).commit();
        MenuItem photos = images(1, 2);
        MenuItem news = new MenuItem();
        news._contentType = "system_type_contents";
        ItemContent content = new ItemContent();
        content._contentType = "news";
        content._contentID = 3;
        news._contentitems.add(content);
        MenuItem link = new MenuItem();
        link._contentType = "system_type_link";

        SeenItems.restore(app, Arrays.asList(photos, news, link));

        // Photos has ids 1 and 2 with only 1 seen, so one unread; news 3 is seen, so none.
        assertEquals(1, SeenItems.getUnreadCount(photos));
        assertEquals(0, SeenItems.getUnreadCount(news));
        assertEquals("types without children count nothing", 0, SeenItems.getUnreadCount(link));
        // Restore wrote the pruned set back, without image 9.
        assertEquals(new HashSet<>(Arrays.asList("system_image1", "news3")),
                PreferenceManager.getDefaultSharedPreferences(app).getStringSet("seen_items", null));

        SeenItems.setSeen(photos);
        assertEquals(0, SeenItems.getUnreadCount(photos));
        SeenItems.restore(app, Collections.singletonList(photos));
        // restore reads the stored set again, and setSeen alone did not write image 2 into it.
        assertFalse("not committed, so not kept", SeenItems.hasSeen("system_image2"));
    }

    @Test
    public void eventTimeUsesItsZoneOrFallsBackToTheOffset() {
        ItemEvents event = new ItemEvents();
        event.date = "2030-06-01";
        event.time = "10:00:00";
        event.timezone = "Europe/Amsterdam";
        event.utc_offset = "+05:00";
        // A zone name the zone database knows takes precedence over the offset.
        assertEquals("Europe/Amsterdam", event.getTimezone().getID());
        assertEquals(1906531200000L, event.getUtcDate().getTime());

        // An unknown zone id makes the offset the zone; the expected instant moves 10,800,000 ms,
        // three hours, earlier, since +05:00 is three hours ahead of the named zone on that day.
        event.timezone = "Office/Time";
        assertEquals("GMT+05:00", event.getTimezone().getID());
        assertEquals(1906520400000L, event.getUtcDate().getTime());

        // A time that cannot be parsed gives 0 ms rather than an exception.
        event.time = "ten o'clock";
        assertEquals(0L, event.getUtcDate().getTime());
    }
}
