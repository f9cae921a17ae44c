/*
 * Tests the main screen under Robolectric with native graphics, so drawn pixels can be read. Each
 * test starts a fresh back-end, logs in and syncs through SyncTest and drains queued AsyncTasks;
 * open() then syncs again and builds MainActivity from the intent that sync returns. Helpers find
 * panel buttons by their text, tap them with real touch events, click list rows and read what the
 * web view loaded or which intent started. After each action the main looper is idled for two
 * simulated seconds so posted work and animations finish before the asserts.
 */
package com.evririo.nl.mobile.bamintict;

import static com.evririo.nl.mobile.bamintict.Backend.dialogMessage;
import static com.evririo.nl.mobile.bamintict.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.evririo.nl.mobile.bamintict.adapters.MyGalleryAdapter;
import com.evririo.nl.mobile.bamintict.adapters.MyListAdapter;
import com.evririo.nl.mobile.bamintict.adapters.MyMultiAdapter;
import com.evririo.nl.mobile.bamintict.data.User;
import com.evririo.nl.mobile.bamintict.widgets.SelectableButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** The main screen on the stand-in's sample content. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    /**
     * Kept so the current activity can be fetched again after a language change.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        Backend.fresh();
        SyncTest.logIn();
        SyncTest.sync();
        // Runs everything queued on the serial AsyncTask executor so far, so work left by the
        // first sync is done before the test begins.
        Backend.drainAsyncTasks();
        // FileProvider keeps the files dir of an earlier test's app in a static cache
        Field cache = FileProvider.class.getDeclaredField("sCache");
        // Reflection on the private field; clearing it makes FileProvider build its roots again
        // for this test's files directory.
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /** A later sync, then the main screen it opens. */
    private void open() throws Exception {
        // Syncs again and builds the activity from the intent that sync returns, as it would start
        // after a real sync.
        Intent next = SyncTest.sync();
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = controller.get();
        settle();
    }

    private static void settle() {
        // Advances the main looper's clock by two seconds, running everything posted within that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    private SelectableButton button(String title) {
        // Buttons sit in rows inside the panel layout; the search goes row by row and returns the
        // first button whose text matches exactly.
        ViewGroup rows = main.findViewById(R.id.panel_buttonholder_layout);
        for (int r = 0; r < rows.getChildCount(); r++) {
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int b = 0; b < row.getChildCount(); b++) {
                SelectableButton button = (SelectableButton) row.getChildAt(b);
                if (button.getText().toString().equals(title)) {
                    return button;
                }
            }
        }
        throw new AssertionError("no button " + title);
    }

    /** A finger down and up on the button, as the user taps it. */
    private void tap(String title) {
        SelectableButton button = button(title);
        // Centre of the button in its own coordinates; down at 0 ms and up at 10 ms make a short
        // tap that goes through the button's own touch handling, not performClick.
        float x = button.getWidth() / 2f, y = button.getHeight() / 2f;
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        settle();
    }

    private ListView list() {
        return main.findViewById(R.id.thelistview);
    }

    private void clickRow(int position) {
        ListAdapter adapter = list().getAdapter();
        // The row view is built fresh from the adapter only to pass to performItemClick, together
        // with the adapter's id for that position.
        list().performItemClick(adapter.getView(position, null, list()), position, adapter.getItemId(position));
        settle();
    }

    private int shownChild() {
        // 0 is the list side of the switcher and 1 the detail side, as the asserts below expect.
        return ((ViewSwitcher) main.findViewById(R.id.viewSwitcher)).getDisplayedChild();
    }

    private ShadowWebView web() {
        return shadowOf((WebView) main.findViewById(R.id.the_webview));
    }

    /** What the web view tells its client once the page has loaded. */
    private void pageFinished() {
        // Robolectric's web view loads no pages, so the client's finish callback is called by hand
        // with the last loaded URL.
        web().getWebViewClient().onPageFinished(main.findViewById(R.id.the_webview), web().getLastLoadedUrl());
    }

    private Intent started() {
        // Takes and removes the next started intent, so successive asserts each check a new start.
        return shadowOf(main).getNextStartedActivity();
    }

    private void assertPdf(String file) {
        Intent pdf = started();
        assertEquals(Intent.ACTION_VIEW, pdf.getAction());
        assertEquals("application/pdf", pdf.getType());
        assertEquals("content", pdf.getData().getScheme());
        // A content URI whose path ends with the file's relative path, with read permission
        // granted to the viewer.
        assertTrue(pdf.getData().getPath().endsWith(file));
        assertTrue((pdf.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    private void assertVideo(String file) {
        Intent video = started();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertTrue(video.getData().getPath().endsWith(file));
    }

    private void assertBrowser(String url) {
        Intent browser = started();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(url, browser.getDataString());
    }

    private boolean badgeShown(String title) {
        SelectableButton button = button(title);
        Bitmap bitmap = Bitmap.createBitmap(button.getWidth(), button.getHeight(), Bitmap.Config.ARGB_8888);
        button.draw(new Canvas(bitmap));
        // 11 dp in pixels; the sampled point is 2.2 radii in from the right edge and 1.5 radii
        // down, e.g. density 2 and a 300-pixel-wide button give radius 22, x 251 and y 33.
        float radius = main.getResources().getDisplayMetrics().density * 11;
        return bitmap.getPixel((int) (button.getWidth() - radius * 2.2f), (int) (radius * 1.5f))
                == main.getResources().getColor(R.color.badge_color);
    }

    @Test
    public void homeShowsDivisionAndUnreadCountsThatClearWhenOpened() throws Exception {
        // one news item is new since the last run
        Context app = RuntimeEnvironment.getApplication();
        // Copied into a new set, since the set getStringSet returns must not be changed in place.
        Set<String> seen = new HashSet<>(PreferenceManager.getDefaultSharedPreferences(app).getStringSet("seen_items", null));
        // Removing one id the earlier sync marked as seen makes that news item unread when the
        // screen opens.
        assertTrue(seen.remove("content11"));
        PreferenceManager.getDefaultSharedPreferences(app).edit().putStringSet("seen_items", seen).commit();
        open();

        assertNotNull(((ImageView) main.findViewById(R.id.top_pic_imageview)).getDrawable());
        // Nine rows of buttons, and three entries in the list shown first.
        assertEquals(9, ((LinearLayout) main.findViewById(R.id.panel_buttonholder_layout)).getChildCount());
        assertEquals(3, list().getAdapter().getCount());
        assertEquals("News", ((TextView) main.findViewById(R.id.list_title_textview)).getText().toString());
        assertTrue(badgeShown("News"));
        assertFalse(badgeShown("Events"));
        StartAppTest.screenshot(main, "main");

        tap("News");
        // Opening News clears its badge.
        assertFalse(badgeShown("News"));
    }

    @Test
    public void listsAndPagesOpen() throws Exception {
        open();
        tap("News");
        assertTrue(list().getAdapter() instanceof MyListAdapter);
        clickRow(0);
        assertEquals(1, shownChild());
        // The article is handed to the web view as data with a base URL, so its HTML can be
        // searched as a string.
        String page = web().getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("<h1 class=\"title\">New office opens</h1>"));
        assertTrue(page.contains("<img class=\"header-image\" src=\"img/news.png\"/>"));
        assertTrue(page.contains("h1.title")); // the page's style sheet
        StartAppTest.screenshot(main, "content");

        tap("About us");
        assertEquals(1, shownChild());
        assertTrue(web().getLastLoadDataWithBaseURL().data.contains("About us"));

        tap("Photos");
        assertEquals(0, shownChild());
        assertTrue(list().getAdapter() instanceof MyGalleryAdapter);
        clickRow(1);
        assertEquals(1, shownChild());
        View picture = main.findViewById(R.id.touchimageview);
        assertEquals(View.VISIBLE, picture.getVisibility());
        // The picture decodes in the background; the loop waits until the image view inside the
        // zoomable layout has a drawable.
        waitFor(() -> ((ImageView) ((ViewGroup) picture).getChildAt(0)).getDrawable() != null);
        StartAppTest.screenshot(main, "picture");

        tap("Events");
        assertEquals(2, list().getAdapter().getCount());
        View row = list().getAdapter().getView(0, null, list());
        // An event row has a non-empty subtitle.
        assertFalse(((TextView) row.findViewById(R.id.item_subtitle_textview)).getText().toString().isEmpty());
        clickRow(0);
        assertEquals("file:///android_asset/timer/events.html", web().getLastLoadedUrl());
        pageFinished();
        // Once the page finishes, the event's title and place are passed to the page's script; the
        // rest of the call is not checked.
        assertTrue(web().getLastEvaluatedJavascript().startsWith("setEvent(\"Annual meeting\", \"In the main hall\", "));

        tap("Survey");
        assertEquals(1, shownChild());
        assertTrue(web().getLastLoadDataWithBaseURL().data.contains("var Form"));
        pageFinished();
        // After the form page loads, its questions go to the script, the first with id 141.
        assertTrue(web().getLastLoadedUrl().startsWith("javascript:Form.init([{\"id\":141"));
    }

    @Test
    public void documentsLinksAndVideosAreHandedOn() throws Exception {
        open();
        tap("Handbook");
        assertEquals(1, list().getAdapter().getCount());
        clickRow(0);
        assertPdf("pdf/handbook.pdf");

        tap("Documents");
        clickRow(1);
        assertPdf("pdf/holidays.pdf");

        tap("Website");
        // A link button opens the browser directly, with no list in between.
        assertBrowser("https://www.example.org/");

        tap("Links");
        assertEquals(2, list().getAdapter().getCount());
        clickRow(1);
        assertBrowser("https://mail.example.org/");

        tap("Intro video");
        // A video button starts VideoActivity with the file as its data.
        assertVideo("video/intro.mp4");

        tap("Videos");
        assertEquals(2, list().getAdapter().getCount());
        clickRow(1);
        assertVideo("video/tour.mp4");
    }

    @Test
    public void subMenuRowsOpenTheirOwnScreens() throws Exception {
        open();
        tap("More");
        assertTrue(list().getAdapter() instanceof MyMultiAdapter);
        // The seven rows lead to different kinds of screen: a page, a list, a PDF, a video, a
        // link, a picture and a gallery.
        assertEquals(7, list().getAdapter().getCount());
        clickRow(0);
        assertEquals(1, shownChild());
        assertTrue(web().getLastLoadDataWithBaseURL().data.contains("Our history"));

        // Rows that switch the screen need the sub-menu tapped again; the PDF, video and link rows
        // leave the list in place, so rows 3 to 5 follow without a tap.
        tap("More");
        clickRow(2);
        assertPdf("pdf/safety.pdf");
        clickRow(3);
        assertVideo("video/tour.mp4");
        clickRow(4);
        assertBrowser("https://jobs.example.org/");
        clickRow(5);
        assertEquals(1, shownChild());
        assertEquals(View.VISIBLE, main.findViewById(R.id.touchimageview).getVisibility());

        tap("More");
        clickRow(6);
        assertTrue(list().getAdapter() instanceof MyGalleryAdapter);
        assertEquals(2, list().getAdapter().getCount());
        tap("More");
        clickRow(1);
        assertTrue(list().getAdapter() instanceof MyListAdapter);
    }

    @Test
    public void contentPageLinksOpenPdfVideoOrBrowser() throws Exception {
        open();
        tap("About us");
        WebView view = main.findViewById(R.id.the_webview);
        String base = web().getLastLoadDataWithBaseURL().baseUrl;
        // Links inside the page pass through the client: a file under the page's base URL opens as
        // a PDF, a video URL goes to VideoActivity unchanged, other links go to the browser.
        web().getWebViewClient().shouldOverrideUrlLoading(view, base + "pdf/handbook.pdf");
        assertPdf("pdf/handbook.pdf");
        web().getWebViewClient().shouldOverrideUrlLoading(view, "https://localhost/files/video/intro.mp4");
        Intent video = started();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("https://localhost/files/video/intro.mp4", video.getDataString());
        web().getWebViewClient().shouldOverrideUrlLoading(view, "https://www.example.org/");
        assertBrowser("https://www.example.org/");
    }

    @Test
    public void formReportsMissingAnswersAndSendsAnswers() throws Exception {
        open();
        tap("Survey");
        WebView view = main.findViewById(R.id.the_webview);
        // The form page talks to the app through shell URLs; one the app does not recognise is
        // answered with the no-input message.
        web().getWebViewClient().shouldOverrideUrlLoading(view, "shell://invalid");
        assertEquals(main.getString(R.string.fields_no_input_en), dialogMessage());

        // Clearing the latest alert makes dialogMessage wait for the next one instead of reading
        // the previous.
        ShadowAlertDialog.reset();
        String broken = Base64.encodeToString("not json".getBytes("UTF-8"), Base64.NO_WRAP);
        // The answers follow the send marker as base64; text that is not JSON ends in the send
        // error.
        web().getWebViewClient().shouldOverrideUrlLoading(view, "shell://send-___-" + broken);
        assertEquals(main.getString(R.string.send_error_en), dialogMessage());

        ShadowAlertDialog.reset();
        // The answer mixes an ampersand, a plus and an accented letter, checking it arrives intact
        // through base64 and UTF-8.
        String answers = "[{\"id\":141,\"enquette_type\":\"text\",\"answer\":\"ICT & HR + é\"}]";
        web().getWebViewClient().shouldOverrideUrlLoading(view,
                "shell://send-___-" + Base64.encodeToString(answers.getBytes("UTF-8"), Base64.NO_WRAP));
        assertEquals(main.getString(R.string.send_en), dialogMessage());
        JSONObject form = Backend.state().getJSONArray("forms").getJSONObject(0);
        // The back-end stored the form under menu id 14.
        assertEquals(14, form.getInt("menu_id"));
        assertEquals("ICT & HR + é", form.getJSONArray("data").getJSONObject(0).getString("answer"));
    }

    private TextView popupItem(int index) {
        // Each call opens the popup again and returns one of its text rows; 0 leads to settings
        // and 1 to logout in the tests below.
        main.findViewById(R.id.btn_hamburger).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return (TextView) ((ViewGroup) popup.getContentView()).getChildAt(index);
    }

    @Test
    public void burgerMenuOpensSettingsAndLogsOut() throws Exception {
        open();
        // Waits until the back-end holds a token for user 7, so its later absence shows logout
        // removed it.
        waitFor(() -> tokenOf("7") != null);
        popupItem(0).performClick();
        assertEquals(SettingsActivity.class.getName(), started().getComponent().getClassName());

        popupItem(1).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.confirm_logout), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();

        assertEquals(LoginActivity.class.getName(), started().getComponent().getClassName());
        assertTrue(main.isFinishing());
        // Logout empties the stored key and the default preferences and sets the user id to -1.
        assertEquals("", main.getSharedPreferences("Prefs", 0).getString("key", ""));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(main).getAll().isEmpty());
        assertEquals(-1, User.getInstance().getUserid());
        waitFor(() -> tokenOf("7") == null);
    }

    static String tokenOf(String userId) {
        try {
            // Null when there is no token, no tokens object or no readable state, so polling it
            // never throws.
            return Backend.state().getJSONObject("tokens").optString(userId, null);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void languagePickerShowsTheScreenInTheChosenLanguage() throws Exception {
        open();
        View language = main.findViewById(R.id.language_imagebutton);
        assertEquals(View.VISIBLE, language.getVisibility());
        language.performClick();
        // The picker is started for a result; the test builds it itself from the same intent.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(main.getPackageName() + ".PICLANGUAGE", pick.getAction());

        Activity picker = Robolectric.buildActivity(LanguagePickActivity.class, pick).setup().get();
        ViewGroup rows = picker.findViewById(R.id.languagepicker_linlay);
        assertEquals(2, rows.getChildCount());
        // The second of the two language rows.
        rows.getChildAt(1).findViewById(R.id.lang_click_layout).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // Robolectric does not return the picker's result to the main screen, so onActivityResult
        // is called directly.
        main.onActivityResult(101, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        settle();
        // The activity may be rebuilt for the new language, so the current instance is fetched
        // again from the controller.
        main = controller.get();
        assertEquals("Nieuws", button("Nieuws").getText().toString());
        assertEquals("Nieuws", ((TextView) main.findViewById(R.id.list_title_textview)).getText().toString());
    }

    @Test
    public void languageButtonShowsWhenNoTranslationMatchesTheDevice() throws Exception {
        // With German as the default locale, which the content has no translation for, the
        // language button shows and English text is used.
        Locale.setDefault(Locale.GERMAN);
        open();
        assertEquals(View.VISIBLE, main.findViewById(R.id.language_imagebutton).getVisibility());
        assertEquals("News", button("News").getText().toString());
    }

    @Test
    public void closingTheLanguagePickerChangesNothing() throws Exception {
        open();
        main.findViewById(R.id.language_imagebutton).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        Activity picker = Robolectric.buildActivity(LanguagePickActivity.class, pick).setup().get();
        ViewGroup root = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        // The first child of the picker's root closes it without a choice; the cancelled result is
        // passed on anyway.
        root.getChildAt(0).performClick();
        assertTrue(picker.isFinishing());
        main.onActivityResult(101, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        settle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
        assertEquals("News", button("News").getText().toString());
    }

    @Test
    public void panelMovesBetweenBottomHangingAndTop() throws Exception {
        open();
        View panel = main.findViewById(R.id.main_sliding_layout);
        // Starting translation of the sliding panel, in pixels.
        float atBottom = panel.getTranslationY();
        main.findViewById(R.id.bottom_button_layout).performClick();
        settle();
        // Clicking the bottom bar moves the panel by more than half a pixel.
        assertNotEquals(atBottom, panel.getTranslationY(), 0.5f);
        assertEquals(1f, main.findViewById(R.id.evririo_banner).getAlpha(), 0f);

        tap("News");
        // Opening a list lifts the panel by the full height of the main layout, to the top.
        assertEquals(-main.findViewById(R.id.main_main_layout).getHeight(), panel.getTranslationY(), 0.5f);
        assertEquals(View.GONE, main.findViewById(R.id.blur_imageview).getVisibility());

        clickRow(0);
        // Back steps down one level each time: detail to list, list to the home panel, then out of
        // the activity.
        main.onBackPressed();
        settle();
        assertEquals(0, shownChild());
        main.onBackPressed();
        settle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.blur_imageview).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.language_imagebutton).getVisibility());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void bannerLinksToTheMaker() throws Exception {
        open();
        TextView banner = main.findViewById(R.id.banner_text_background);
        URLSpan[] links = ((Spanned) banner.getText()).getSpans(0, banner.getText().length(), URLSpan.class);
        // The banner text carries a link span; clicking the banner itself opens the browser at a
        // different address than the span's.
        assertEquals("https://maker.example", links[0].getURL());
        main.findViewById(R.id.evririo_banner).performClick();
        assertBrowser("http://www.maker.example");
    }
}
