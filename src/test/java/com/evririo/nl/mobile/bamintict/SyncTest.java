/*
 * Runs the real login and download screens against the test back-end and checks what a sync leaves
 * behind. That covers files in the app's files dir, the parsed menu in DivisionList, the category
 * choice in both the back-end state and the default preferences, and the screen opened next. logIn
 * and sync are shared with other test classes; logIn runs first whenever a logged-in user is
 * needed. After a first sync, several tests call drainAsyncTasks so that later requests meet a
 * settled back-end.
 */
package com.evririo.nl.mobile.bamintict;

import static com.evririo.nl.mobile.bamintict.Backend.dialogMessage;
import static com.evririo.nl.mobile.bamintict.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.evririo.nl.mobile.bamintict.data.DivisionList;
import com.evririo.nl.mobile.bamintict.data.MenuItem;
import com.evririo.nl.mobile.bamintict.data.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The sync from the file list to the next screen, and the category choice. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private Context app;

    @Before
    public void setUp() throws Exception {
        // A fresh back-end for each test keeps stored tokens and category choices from carrying
        // over between tests.
        Backend.fresh();
        app = RuntimeEnvironment.getApplication();
    }

    /** Logs in with the sample account through the login screen. */
    static void logIn() throws InterruptedException {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.login_et_email)).setText("demo@example.com");
        ((EditText) login.findViewById(R.id.login_et_password)).setText("demo123");
        login.findViewById(R.id.login_continue_btn).performClick();
        // Login finishes later, so the test polls until an activity start is recorded. It then
        // takes that start off the queue so a later peek sees only the next one.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        shadowOf(login).getNextStartedActivity();
    }

    /** Runs DownloadActivity until it opens the next screen, and returns that intent. */
    static Intent sync() throws InterruptedException {
        // setup() brings the activity up, which starts the sync. The returned intent is only
        // recorded, not launched, so callers start the next screen themselves.
        Activity download = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        waitFor(() -> shadowOf(download).peekNextStartedActivity() != null);
        return shadowOf(download).getNextStartedActivity();
    }

    /**
     * Default preferences, where the per-category switches are stored under
     * SettingsActivity.getKey(id).
     */
    private SharedPreferences defaults() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    @Test
    public void firstSyncDownloadsEverythingAndOpensSettings() throws Exception {
        logIn();
        Intent next = sync();

        // A first sync ends in settings, where the categories are chosen.
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
        for (String file : new String[]{"menu.json", "img/background.png", "pdf/handbook.pdf", "video/intro.mp4"}) {
            assertTrue(file, new File(app.getFilesDir(), file).isFile());
        }
        // The sample menu has two languages, and the first item of the first language is "News".
        assertEquals(2, DivisionList.getInstance().getCurrentDivision().getNumberOfLanguages());
        assertEquals("News", DivisionList.getInstance().getCurrentDivision().getTranslation(0)._menuData.get(0)._title);
        // The server never had a choice, so the local one (every category) was sent
        waitFor(() -> stateHasCategories());
        assertEquals("[1,2,3]", Backend.state().getJSONObject("categories").getJSONObject("7")
                .getJSONArray("selected_categories").toString());
    }

    private boolean stateHasCategories() {
        // Until the back-end holds a categories object, getJSONObject throws. Returning false
        // keeps waitFor polling.
        try {
            return Backend.state().getJSONObject("categories").has("7");
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void laterSyncFetchesOnlyChangesDeletesRemovedAndTakesServerCategories() throws Exception {
        logIn();
        sync();
        Backend.drainAsyncTasks();
        File unchanged = new File(app.getFilesDir(), "img/logo.png");
        // Sets a fixed old timestamp. A re-download would overwrite it, so the kept value shows
        // the file was skipped.
        assertTrue(unchanged.setLastModified(1000000000L));
        // This file is listed locally but not on the server, so the sync must delete it.
        File removed = new File(app.getFilesDir(), "img/old.png");
        Files.write(removed.toPath(), new byte[]{1});
        // A file next to the files dir, reached from the list as "../outside.txt". The sync must
        // leave it in place.
        File outside = new File(app.getFilesDir().getParentFile(), "outside.txt");
        Files.write(outside.toPath(), new byte[]{1});
        File list = new File(app.getFilesDir(), "filelist.txt");
        // The local file list is a JSON array of entries with to, md5, from and size. Both fake
        // entries are appended to it.
        JSONArray old = new JSONArray(new String(Files.readAllBytes(list.toPath()), "UTF-8"));
        old.put(new JSONObject().put("to", "img/old.png").put("md5", "x").put("from", "x").put("size", 1));
        old.put(new JSONObject().put("to", "../outside.txt").put("md5", "x").put("from", "x").put("size", 1));
        Files.write(list.toPath(), old.toString().getBytes("UTF-8"));
        // Category 1 is switched off locally. The server's choice of [1,2,3] must win, as the last
        // assert checks.
        defaults().edit().putBoolean(SettingsActivity.getKey(1), false).commit();

        Intent next = sync();

        // A later sync goes to the main screen by action name instead of to settings.
        assertEquals(app.getPackageName() + ".MAINACT", next.getAction());
        assertEquals(1000000000L, unchanged.lastModified());
        assertFalse(removed.exists());
        assertTrue("a path outside the files dir is never deleted", outside.exists());
        // menu.json changed on the server (the category choice is in it), so it came again
        assertTrue(new String(Files.readAllBytes(new File(app.getFilesDir(), "menu.json").toPath()), "UTF-8")
                .contains("\"selected_categories\":[1,2,3]"));
        // The server's choice is written to the preferences
        assertTrue(defaults().getBoolean(SettingsActivity.getKey(1), false));
    }

    @Test
    public void rejectedKeyLogsOut() throws Exception {
        // The unknown key is set both in memory and in the "Prefs" file. The back-end rejects it,
        // after which the stored key must be emptied.
        User.getInstance().setKey("unknown");
        app.getSharedPreferences("Prefs", 0).edit().putString("key", "unknown").commit();
        Intent next = sync();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("", app.getSharedPreferences("Prefs", 0).getString("key", ""));
    }

    @Test
    public void offlineFirstRunClosesTheApp() throws Exception {
        // No active network, and no "hasrunbefore" flag set, so this counts as a first run.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity download = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        assertEquals(app.getString(R.string.nok_connection_first_en), dialogMessage());
        okButton().performClick();
        // OK on the first-run dialog closes the download screen instead of moving on.
        assertTrue(download.isFinishing());
    }

    private static Button okButton() {
        // The latest dialog's custom view is the OK button itself.
        return (Button) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
    }

    @Test
    public void offlineLaterRunContinuesWithCachedMenuAndDropsBrokenItems() throws Exception {
        // Marks an earlier run, so the cached menu.json below is used instead of closing the app.
        app.getSharedPreferences("Prefs", 0).edit().putBoolean("hasrunbefore", true).commit();
        // Five items. Item 1 is complete; 2 has no content_type; 3 is a link type with no link; 4
        // is a content type with no object; 5 is a links type with one entry. Only 1 and 5 may
        // survive parsing.
        String menu = "[{\"division_id\":1,\"languages\":[{\"language_code\":\"en_GB\",\"categories\":[],"
                + "\"user_categories\":{\"last_change\":\"2020-01-01 00:00:00\",\"selected_categories\":[]},\"data\":["
                + "{\"menu_id\":1,\"content_type\":\"system_type_contents\",\"title\":\"Kept\",\"data\":[]},"
                + "{\"menu_id\":2,\"title\":\"No type\",\"data\":[]},"
                + "{\"menu_id\":3,\"content_type\":\"system_type_link\",\"title\":\"No link\",\"data\":[]},"
                + "{\"menu_id\":4,\"content_type\":\"system_type_content\",\"title\":\"No object\",\"data\":[]},"
                + "{\"menu_id\":5,\"content_type\":\"system_type_links\",\"title\":\"One link\",\"data\":[{\"url\":\"https://example.org\"}]}]}]}]";
        Files.write(new File(app.getFilesDir(), "menu.json").toPath(), menu.getBytes("UTF-8"));
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        Activity download = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        assertEquals(app.getString(R.string.nok_connection_en), dialogMessage());
        okButton().performClick();

        assertEquals(app.getPackageName() + ".MAINACT", shadowOf(download).getNextStartedActivity().getAction());
        List<MenuItem> items = DivisionList.getInstance().getCurrentDivision().getTranslation(0)._menuData;
        // Items 2, 3 and 4 are dropped, leaving "Kept" and the single link in that order.
        assertEquals(2, items.size());
        assertEquals("Kept", items.get(0)._title);
        // a single link of "links" is kept as the one link, not as a list
        assertEquals("https://example.org", items.get(1)._linkitem._url);
        assertTrue(items.get(1)._linkitems.isEmpty());
    }

    @Test
    public void unreachableServerOnLaterRunCountsAsOffline() throws Exception {
        logIn();
        sync();
        Backend.drainAsyncTasks();
        // After a good first run the back-end is stopped, so the next request fails the same way
        // as having no network.
        Backend.stop();
        Activity download = Robolectric.buildActivity(DownloadActivity.class).setup().get();
        assertEquals(app.getString(R.string.nok_connection_en), dialogMessage());
        okButton().performClick();
        assertEquals(app.getPackageName() + ".MAINACT", shadowOf(download).getNextStartedActivity().getAction());
    }

    @Test
    public void changedCategoryIsSentWhenBackOnMainScreen() throws Exception {
        // a model name with an ampersand is sent in every request body
        ShadowBuild.setModel("AT&T Radiant Core");
        logIn();
        sync();
        Backend.drainAsyncTasks();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        ListView list = controller.get().getFragmentManager().findFragmentByTag("preferences").getView().findViewById(android.R.id.list);
        // Two rows come before the three category rows, so position 2 is the first category, key
        // 1.
        assertEquals(2 + 3, list.getAdapter().getCount());
        list.performItemClick(null, 2, 0);
        assertFalse(defaults().getBoolean(SettingsActivity.getKey(1), true));
        // turning the device keeps one list and the change
        Activity settings = controller.recreate().get();
        assertEquals(1, ((ViewGroup) settings.findViewById(R.id.settings_content_view)).getChildCount());
        // back and up end in finish(); Robolectric's back press skips the override, so call it
        settings.finish();
        // finish() starts the main screen, and that intent is reused below.
        Intent back = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

        // Back on the main screen the changed choice is sent. The toast marks that it arrived,
        // after which the back-end holds [2,3] for user 7.
        Robolectric.buildActivity(MainActivity.class, back).setup();
        waitFor(() -> "Settings saved.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("[2,3]", Backend.state().getJSONObject("categories").getJSONObject("7")
                .getJSONArray("selected_categories").toString());
    }
}
