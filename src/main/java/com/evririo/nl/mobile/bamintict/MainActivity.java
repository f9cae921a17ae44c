/*
 * Drives the app's home screen: a sliding panel of menu buttons over a blurred header, a list that
 * shows the chosen menu item's contents, and a ViewSwitcher whose second page holds a WebView or a
 * zoomable image for one item. Menu data, images and HTML content come from the DivisionList
 * singleton and files in the app's files directory, picked by the currentTranslation index that
 * setLanguageIcon fixes before any view is filled. A button tap flows through sbbuttoncallback
 * into menuBtnclick, which picks an adapter or a detail page by content type and moves the panel
 * with sendToTop. List taps go to nextplease, and backClick, sendToBottom and onBackPressed undo
 * those steps in reverse order. Survey forms post their answers to a server on a background
 * thread, and language changes recreate the activity with the choice kept in the saved state
 * bundle.
 */
package com.evririo.nl.mobile.bamintict;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.style.UnderlineSpan;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.evririo.nl.mobile.bamintict.adapters.MyEventsAdapter;
import com.evririo.nl.mobile.bamintict.adapters.MyGalleryAdapter;
import com.evririo.nl.mobile.bamintict.adapters.MyLinksAdapter;
import com.evririo.nl.mobile.bamintict.adapters.MyListAdapter;
import com.evririo.nl.mobile.bamintict.adapters.MyMultiAdapter;
import com.evririo.nl.mobile.bamintict.adapters.MyPDFAdapter;
import com.evririo.nl.mobile.bamintict.adapters.MyPDFSAdapter;
import com.evririo.nl.mobile.bamintict.adapters.MyVideoAdapter;
import com.evririo.nl.mobile.bamintict.data.DivisionList;
import com.evririo.nl.mobile.bamintict.data.ImagesContent;
import com.evririo.nl.mobile.bamintict.data.ItemContent;
import com.evririo.nl.mobile.bamintict.data.ItemEvents;
import com.evririo.nl.mobile.bamintict.data.ItemLink;
import com.evririo.nl.mobile.bamintict.data.ItemVideo;
import com.evririo.nl.mobile.bamintict.data.MenuItem;
import com.evririo.nl.mobile.bamintict.data.SeenItems;
import com.evririo.nl.mobile.bamintict.data.User;
import com.evririo.nl.mobile.bamintict.firebase.MyFirebaseInstanceIDService;
import com.evririo.nl.mobile.bamintict.interfaces.SelectableButtonListener;
import com.evririo.nl.mobile.bamintict.touchview.FileTouchImageView;
import com.evririo.nl.mobile.bamintict.utils.BAMFonts;
import com.evririo.nl.mobile.bamintict.utils.EasingInterpolator;
import com.evririo.nl.mobile.bamintict.utils.PdfHandler;
import com.evririo.nl.mobile.bamintict.utils.SettingsSendTask;
import com.evririo.nl.mobile.bamintict.utils.Utils;
import com.evririo.nl.mobile.bamintict.widgets.RoundedImageView;
import com.evririo.nl.mobile.bamintict.widgets.SelectableButton;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.grantland.widget.AutofitTextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements SelectableButtonListener so that every menu button built in fillMenuPanel reports its
 * taps to sbbuttoncallback.
 */
public class MainActivity extends Activity implements SelectableButtonListener {
    /**
     * Log tag used for the form-sending response log.
     */
    private static final String TAG = "TAG";
    /**
     * Name of the private SharedPreferences file opened in onCreate and cleared on logout.
     */
    public static final String PREFS_NAME = "Prefs";

    private View hamburgerBtn;
    private ImageView menuBtn;
    private ImageView logoImage;
    private ImageView blurIV;
    private FrameLayout blurFL;
    private ImageView logoBlurIV;
    private LinearLayout mainContentLayout;
    private RelativeLayout mainSlidingPanel;
    private ImageView topImage;

    /**
     * Index into the current division's translations; menus, titles and logos read from this
     * index, and setLanguageIcon or onActivityResult change it.
     */
    private int currentTranslation = 0;
    /**
     * True only when the single division has more than one usable translation; it decides whether
     * the language button is shown after the panel returns to the bottom.
     */
    private boolean hasMultipleLanguages = false;

    private ImageView logoTopThingy;
    private ImageView logoLayout;
    private LinearLayout menuPanelButtonHolder;

    private AutofitTextView titleTV;
    private FrameLayout slidePanelLayout;

    private ViewSwitcher mViewSwitcher;
    private ListView listView;

    /**
     * True while the panel rests at its starting bottom position; onBackPressed finishes the
     * activity only in that state.
     */
    private boolean isAtBottom = true;
    /**
     * True while the panel is in the half-open hanging position; sendToHanging flips it and
     * sendToTop and sendToBottom clear it.
     */
    private boolean isHangingBool;

    private TextView bannerTitleTV;
    private View evriRioTextBackgroundLL;
    private ImageView backBtn;
    private View backBtnCover;
    private View evririoBanner;
    private WebView wv;

    private Animation logoToLeftAnim;
    private Animation logoToRightAnim;

    /**
     * Answers decoded from the survey page's "send" message; written on the UI thread in
     * shouldOverrideUrlLoading and read by the thread started in shellSendForm.
     */
    JSONArray dataResult;

    private RoundedImageView languageBtn;

    private FileTouchImageView tiv;

    // When set, the settings are sent to the server on resume
    public static boolean fromSettings = false;

    // Set when the activity was opened from a notification
    boolean fromNotifBool;

    private SharedPreferences settings;
    /**
     * Static editor for the PREFS_NAME file, replaced each time onCreate runs and used by the
     * logout dialog to clear the file.
     */
    private static SharedPreferences.Editor editor;

    public String languageChosen;

    /**
     * Animation lengths in milliseconds, from the slow panel slides (750) down to the quick
     * hanging-to-top jump (150).
     */
    private int durationLongest = 750;
    private int durationLong = 550;
    private int durationShort = 350;
    private int durationVeryShort = 150;

    /**
     * Every menu button made by fillMenuPanel, kept so a selection can reset all the others and
     * sendToBottom can deselect all of them.
     */
    private ArrayList<SelectableButton> btnList = new ArrayList<>();
    /**
     * Object handed back by onRetainNonConfigurationInstance, so it survives a configuration
     * change while the activity itself is rebuilt.
     */
    protected MyStateSaver data;

    /**
     * Holder for state retained across configuration changes; doInit starts true and doInit()
     * clears it, so the one-time step runs once for the retained instance.
     */
    private class MyStateSaver {
        public boolean doInit = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Hardware acceleration is requested only from API 17 up; older devices keep the default
        // window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        // Reports the device's push token to the back end each time the activity is created;
        // logout later calls unregisterAsync for the same token.
        MyFirebaseInstanceIDService.notifyServerAsync(this);

        setContentView(R.layout.activity_main);

        // Preferences must be opened before anything uses the static editor, such as the logout
        // dialog.
        settings = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        editor = settings.edit();

        // Restore retained state data
        data = (MyStateSaver) getLastNonConfigurationInstance();

        // A non-null value means the activity is being rebuilt after a configuration change, so
        // the retained holder is reused and doInit keeps its cleared state; otherwise a fresh
        // holder starts with doInit true.
        if (data != null) {
        } else {
            data = new MyStateSaver();
        }

        if(data.doInit){
            //This should happen once only
            doInit();
        }

        // Sliding layout
        slidePanelLayout = (FrameLayout) findViewById(R.id.sliding_layout);

        // Holder of the sliding panel buttons
        menuPanelButtonHolder = (LinearLayout) findViewById(R.id.panel_buttonholder_layout);

        // Main Sliding panel layout
        mainSlidingPanel = (RelativeLayout) findViewById(R.id.main_sliding_layout);

        // Main content within sliding panel layout
        mainContentLayout = (LinearLayout) findViewById(R.id.main_main_layout);

        // Runs after the first layout so getHeight returns the real panel height; the panel then
        // grows by the bottom bar height, for example 1800 px plus a 150 px bar gives 1950 px,
        // which leaves room for the bar under the content.
        mainSlidingPanel.post(new Runnable() {
            @Override
            public void run() {
                View bottomBar = findViewById(R.id.bottom_button_layout);

                int bottomBarHeight = getResources().getDimensionPixelSize(R.dimen.bottom_button_height);
                bottomBar.getLayoutParams().height = bottomBarHeight;

                mainSlidingPanel.getLayoutParams().height = mainSlidingPanel.getHeight() + bottomBarHeight;
                // Request the layout to update itself
                mainSlidingPanel.requestLayout();
            }
        });

        // Makes android draw the blurred background
        blurIV = (ImageView) findViewById(R.id.blur_imageview);
        // Posted so decoding happens after layout; the background always comes from translation 0
        // of division 0, and languageBtn, assigned further down in onCreate, is already set when
        // this runs.
        blurIV.post(new Runnable() {
            @Override
            public void run() { // Post a runnable here to make sure layout is performed
                Bitmap image = BitmapFactory.decodeFile(getFilesDir() + File.separator + DivisionList.getInstance().getDivisionAt(0).getTranslation(0)._background);
                Drawable d = new BitmapDrawable(getResources(), image);
                blurIV.setImageDrawable(d);
                languageBtn.bringToFront();
                blurIV.invalidate();
            }
        });
        logoBlurIV = (ImageView) findViewById(R.id.logo_header_imageview);

        // Full screen image view
        tiv = (FileTouchImageView) findViewById(R.id.touchimageview);

        // App studio banner at top of header
        evririoBanner = findViewById(R.id.evririo_banner);

        // Language selection icon
        languageBtn = (RoundedImageView) findViewById(R.id.language_imagebutton);


        // Restore the chosen language, or fall back to the device language
        if (savedInstanceState != null) {
            // The language is restored from the bundle written by onSaveInstanceState; a missing
            // or empty value falls back to the device language code, such as "nl" or "en".
            languageChosen = savedInstanceState.getString("language");
            if (languageChosen == null || languageChosen.equals("") || languageChosen.equals(null)) {
                languageChosen = Locale.getDefault().getLanguage();
            }
        } else {
            languageChosen = Locale.getDefault().getLanguage();
        }
        // Set up the language button
        setLanguageIcon();

        topImage = (ImageView) findViewById(R.id.top_pic_imageview);
        // Background, logo and the two logo copies are loaded straight from files named by the
        // chosen translation, relative to the app's files directory.
        topImage.setImageDrawable(Drawable.createFromPath(getFilesDir() + File.separator + DivisionList.getInstance().getDivisionAt(0).getTranslation(currentTranslation)._background));

        logoImage = (ImageView) findViewById(R.id.logo_imageview);
        logoImage.setImageDrawable(Drawable.createFromPath(getFilesDir() + File.separator + DivisionList.getInstance().getDivisionAt(0).getTranslation(currentTranslation)._appLogo));

        logoTopThingy = (ImageView) findViewById(R.id.top_image_logo_thingy_imageview);
        logoTopThingy.setImageDrawable(Drawable.createFromPath(getFilesDir() + File.separator + DivisionList.getInstance().getDivisionAt(0).getTranslation(currentTranslation)._appLogo));

        logoLayout = (ImageView) findViewById(R.id.bottom_button_layout_logo);
        logoLayout.setImageDrawable(Drawable.createFromPath(getFilesDir() + File.separator + DivisionList.getInstance().getDivisionAt(0).getTranslation(currentTranslation)._appLogo));

        titleTV = (AutofitTextView) findViewById(R.id.list_title_textview);

        titleTV.setTypeface(BAMFonts.getTypeFaceLight(getApplicationContext()));
        bannerTitleTV = (TextView) findViewById(R.id.banner_textview);
        bannerTitleTV.setTypeface(BAMFonts.getTypeFaceLight(getApplicationContext()));
        bannerTitleTV.setTextSize(18);

        evriRioTextBackgroundLL = findViewById(R.id.banner_text_background);
        // The banner's text view gets its link span here, once its text has been set from the
        // layout.
        setupEvriRioBanner((TextView)evriRioTextBackgroundLL);

        backBtn = (ImageView) findViewById(R.id.back_button);
        backBtnCover = findViewById(R.id.colored_band_header);
        menuBtn = (ImageView) findViewById(R.id.menu_btn);

        // Two-layer drawable, menu bars then close icon, so onBurgerMenuClick can cross-fade
        // between them and reverse it on dismiss.
        TransitionDrawable drawable = new TransitionDrawable(new Drawable[]{
                getResources().getDrawable(R.drawable.icon_menubars),
                getResources().getDrawable(R.drawable.icon_close)
        });
        menuBtn.setImageDrawable(drawable);

        hamburgerBtn = findViewById(R.id.btn_hamburger);

        isHangingBool = false;

        listView = (ListView) findViewById(R.id.thelistview);
        // Any list row tap goes to nextplease, which decides what to open from the type of the
        // row's tag.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View clickview, int position, long id) {
                nextplease(clickview);
            }
        });

        // The list starts with the content items of the first menu entry of the current division,
        // and the title below uses that same entry.
        ListAdapter startAdapter = new MyListAdapter(
                DivisionList.getInstance().getCurrentDivision().getTranslation(currentTranslation)._menuData.get(0)._contentitems);
        listView.setAdapter(startAdapter);

        mViewSwitcher = (ViewSwitcher) findViewById(R.id.viewSwitcher);
        blurFL = (FrameLayout) findViewById(R.id.blurholder_framelayout);

        titleTV.setText(DivisionList.getInstance().getCurrentDivision().getTranslation(currentTranslation)._menuData.get(0)._title);

        wv = (WebView) findViewById(R.id.the_webview);
        // Taps on the page pull focus to the WebView, which form fields in the loaded page need in
        // order to accept typing; returning false leaves the touch for the WebView to handle as
        // usual.
        wv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        if (!v.hasFocus()) {
                            v.requestFocus();
                        }
                        break;
                }
                return false;
            }
        });

        // Builds the menu button rows; it relies on currentTranslation already being fixed by
        // setLanguageIcon.
        fillMenuPanel();

        // The blur holder and then the language button are raised in this order so the button ends
        // up above the blurred header.
        blurFL.bringToFront();
        languageBtn.bringToFront();

        // Set pivot location for when main panel springs from bottom
        mainContentLayout.setPivotY(slidePanelLayout.getMeasuredHeight());
        mainContentLayout.setPivotX(slidePanelLayout.getMeasuredWidth() * 0.5f);
    }

    /**
     * Turns the first occurrence of the domain text inside the banner into an underlined, tappable
     * link. If the text is absent, indexOf gives -1 and the banner is left unchanged.
     * LinkMovementMethod is what makes the URLSpan react to taps.
     */
    private void setupEvriRioBanner(TextView view) {
        String domainToFind = "EvriRio.nl";
        String bannerText = view.getText().toString();
        int start = bannerText.indexOf(domainToFind);
        int end = start + domainToFind.length();
        if (start >= 0) {
            Spannable spannableText = new SpannableString(bannerText);
            spannableText.setSpan(new UnderlineSpan(), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableText.setSpan(new URLSpan("https://maker.example"), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            view.setText(spannableText);
            view.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * Hands the state holder to the system so getLastNonConfigurationInstance in the next onCreate
     * can return it.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return data;
    }

    /*
     * Called once, when no retained state exists yet.
     */
    protected void doInit(){
        // Clearing the flag on the retained holder stops a rebuilt activity from repeating the
        // one-time work.
        data.doInit = false;
    }

    public void onEvririoBannerClick(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.maker.example"));
        startActivity(intent);
    }

    /**
     * Menu button (top right of main activity)
     */
    public void onBurgerMenuClick(View view) {
        // Cross-fades from the menu-bars layer to the close layer in 120 ms while the popup is
        // open.
        final TransitionDrawable drawable = (TransitionDrawable) menuBtn.getDrawable();
        drawable.setCrossFadeEnabled(true);
        drawable.startTransition(120);

        View content = LayoutInflater.from(this).inflate(R.layout.popup_menu, null);
        int menuWidth = getResources().getDimensionPixelSize(R.dimen.menu_layout_width);
        // The last argument makes the popup focusable; the popup's own background is reused as its
        // window background so it draws as laid out.
        PopupWindow p = new PopupWindow(content, menuWidth, WindowManager.LayoutParams.WRAP_CONTENT, true);
        p.setBackgroundDrawable(content.getBackground());
        p.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                // Whichever way the popup closes, the icon fades back to the menu bars over 180
                // ms.
                drawable.reverseTransition(180);
            }
        });
        p.showAsDropDown(view);
    }

    public void onMenuSettingsClick(View view) {
        startActivity(new Intent(this, SettingsActivity.class));
    }

    public void onMenuLogoutClick(View view) {
        showLogoutDialog();
    }

    /**
     * Shows a confirmation dialog for logging off.
     * Once confirmed, logs off the user and redirects
     * them to the login screen.
     */
    public void showLogoutDialog() {
        // Confirming runs the logout steps in order: unregister the push token, log off, drop
        // cached divisions, wipe both preference stores, then open the login screen and finish
        // this activity so back does not return here. Cancel just closes the dialog.
        new AlertDialog.Builder(this)
                .setMessage(R.string.confirm_logout)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Remove this device's push token at the back-end
                        MyFirebaseInstanceIDService.unregisterAsync(MainActivity.this);
                        // Log off the user
                        User.getInstance().logOff();
                        // Clear the cached divisions
                        DivisionList.getInstance().resetDivisionList();

                        // Clear preferences
                        editor.clear().apply();
                        // The default preferences are a separate store from PREFS_NAME, so both
                        // are cleared.
                        PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit().clear().apply();

                        // Start the login activity
                        startActivity(new Intent(MainActivity.this, LoginActivity.class));

                        // Finish this one
                        finish();
                    }
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .show();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The flag follows the latest intent only; an intent without the "fromnotif" extra resets
        // it to false.
        if (intent.getBooleanExtra("fromnotif", false)) {
            fromNotifBool = true;
        } else {
            fromNotifBool = false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // SettingsActivity sets this static flag; the settings are sent once on the next resume
        // and the result is shown as a short toast on success or a long one on failure.
        if (fromSettings) {
            SettingsSendTask task = new SettingsSendTask(this);
            task.setCallback(new SettingsSendTask.Callback() {
                @Override
                public void onSuccess(String response) {
                    Toast.makeText(MainActivity.this, "Settings saved.", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFailure(Throwable e) {
                    Toast.makeText(MainActivity.this, R.string.settings_notifications_update_failed, Toast.LENGTH_LONG).show();
                }
            });
            task.execute();
            // Reset the flag so the settings are sent only once
            fromSettings = false;
        }
        // Both logo shift animations are loaded again on every resume and then used by
        // shiftLogoRight and shiftLogoLeft.
        logoToLeftAnim = AnimationUtils.loadAnimation(this, R.anim.anim_shift_left);
        logoToRightAnim = AnimationUtils.loadAnimation(this, R.anim.anim_shift_right);

        // Make the language button visible or gone depending on the number of languages
        if (languageBtn == null) {
            languageBtn = (RoundedImageView) findViewById(R.id.language_imagebutton);
            if (hasMultipleLanguages) {
                languageBtn.setVisibility(View.VISIBLE);
            } else {
                languageBtn.setVisibility(View.GONE);
            }
        }
        // The banner starts fully transparent on each resume; sendToHanging fades it in, and the
        // other moves fade it out only when alpha is 1.
        evririoBanner.setAlpha(0);
    }

    /**
     * Lays out the main menu as rows of two buttons, each row a weighted LinearLayout added to the
     * button holder. Each button carries its MenuItem as tag, its unread count from SeenItems and
     * this activity as listener. An odd count leaves the last row with one button.
     */
    private void fillMenuPanel() {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        LinearLayout.LayoutParams paramsbtn = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);

        ArrayList<MenuItem> mainmenu = DivisionList.getInstance().getDivisionAt(0).getTranslation(currentTranslation)._menuData;
        int sizeOfMenu = mainmenu.size();

        // Two buttons per row
        for (int i = 0; i < sizeOfMenu; i++) {
            LinearLayout ll = new LinearLayout(this);
            ll.setLayoutParams(params);

            SelectableButton sBTn = new SelectableButton(this);

            MenuItem thetag = null;
            // The tag is found by title; when titles repeat, the last item with that title wins.
            for (MenuItem m : mainmenu) {
                if (m._title.equals(mainmenu.get(i)._title)) {
                    thetag = m;
                }
            }
            sBTn.setTag(thetag);
            sBTn.setText(mainmenu.get(i)._title);
            sBTn.setTextColor(getResources().getColor(R.color.btn_text_color));
            sBTn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            sBTn.setLayoutParams(paramsbtn);
            sBTn.setAllCaps(false);
            sBTn.setGravity(Gravity.CENTER);
            sBTn.setTypeface(BAMFonts.getTypeFaceRegular(getApplicationContext()));
            sBTn.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_selectable_btn));
            sBTn.setUnreadCount(SeenItems.getUnreadCount(mainmenu.get(i)));
            sBTn.setSBListener(this);

            ll.addView(sBTn);
            btnList.add(sBTn);
            // Moves to the partner item for this row; the bound check below leaves out the second
            // button when the first was the last item.
            i++;
            if (i < sizeOfMenu) {
                SelectableButton stBTn = new SelectableButton(this);

                MenuItem thetagt = null;
                for (MenuItem m : mainmenu) {
                    if (m._title.equals(mainmenu.get(i)._title)) {
                        thetagt = m;
                    }
                }
                stBTn.setTag(thetagt);
                stBTn.setText(mainmenu.get(i)._title);
                stBTn.setTextColor(getResources().getColor(R.color.btn_text_color));
                stBTn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
                stBTn.setLayoutParams(paramsbtn);
                stBTn.setAllCaps(false);
                stBTn.setGravity(Gravity.CENTER);
                stBTn.setTypeface(BAMFonts.getTypeFaceRegular(getApplicationContext()));
                stBTn.setBackground(ContextCompat.getDrawable(this, R.drawable.bg_selectable_btn));
                stBTn.setUnreadCount(SeenItems.getUnreadCount(mainmenu.get(i)));
                stBTn.setSBListener(this);

                ll.addView(stBTn);

                btnList.add(stBTn);
            }

            // At this point i is the index of the row's second item (or past the end), so i / 2 is
            // the row number: with items 0 and 1, 1 / 2 = 0; with 2 and 3, 3 / 2 = 1; with a lone
            // item 4, i is 5 and 5 / 2 = 2.
            menuPanelButtonHolder.addView(ll, (i / 2));

        }
        // Rows are added under the language button in the hierarchy, so it is raised again to stay
        // on top.
        languageBtn.bringToFront();
    }

    /**
     * Called by a SelectableButton when tapped: every other button is deselected and reset, so
     * only the tapped one stays selected, and then its item is opened.
     */
    @Override
    public void sbbuttoncallback(View v) {
        for (SelectableButton sb : btnList) {
            if (sb != v) {
                sb.setSelected(false);
                sb.setPressed(false);
                sb.reset();
            }
        }

        // Below API 17 the list is made visible first in case it was left invisible.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (listView.getVisibility() == View.INVISIBLE) {
                listView.setVisibility(View.VISIBLE);
            }
        }
        menuBtnclick(v);
    }

    /**
     * Open the content item based on the selected button from the home menu.
     * @param v View clicked.
     */
    private void menuBtnclick(View v) {
        // The tag was set by fillMenuPanel. Marking it seen and committing right away lets the
        // button show its updated unread count at once.
        MenuItem item = (MenuItem) v.getTag();
        // Mark item as seen
        SeenItems.setSeen(item);
        SeenItems.commit(this);
        // Update button
        ((SelectableButton) v).setUnreadCount(SeenItems.getUnreadCount(item));

        String titleStr = "";
        // A null title leaves the toolbar title empty.
        try {
            titleStr = item._title;
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // Update toolbar title
        titleTV.setText(titleStr);
        setBackBtnVisible(false);

        // Animate content view, rotation and pivot point
        ValueAnimator rotscaleAnim = ObjectAnimator.ofFloat(mainContentLayout, "rotationX", 0);
        rotscaleAnim.setDuration(250);
        rotscaleAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mainContentLayout.setLayerType(View.LAYER_TYPE_NONE, null);
                mainContentLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        });
        // Set pivot location for when main panel springs from bottom
        mainContentLayout.setPivotY(slidePanelLayout.getMeasuredHeight());
        rotscaleAnim.start();

        // Branches on the item's content type. List-type items set a matching adapter, animate the
        // list in and raise the panel with sendToTop; when the switcher shows its detail page (tag
        // "1"), backClick returns to the list. Single-page items load the detail view and call
        // nextplease when the list page (tag "0") is showing.
        if (item._contentType.equals("system_menu")) {
            ListAdapter adapter = new MyMultiAdapter(item._subitems);
            listView.setAdapter(adapter);
            startListViewAnimation();
            sendToTop(v);
            if (mViewSwitcher.getCurrentView().getTag().equals("1")) {
                backClick(v);
            }
        } else if (item._contentType.equals("system_type_contents")) {
            ListAdapter adapter = new MyListAdapter(item._contentitems);
            listView.setAdapter(adapter);
            startListViewAnimation();
            sendToTop(v);
            if (mViewSwitcher.getCurrentView().getTag().equals("1")) {
                backClick(v);
            }
        } else if (item._contentType.equals("system_type_pdf")) {
            ListAdapter adapter = new MyPDFAdapter(item._pdfItem);
            listView.setAdapter(adapter);
            startListViewAnimation();
            sendToTop(v);
            if (mViewSwitcher.getCurrentView().getTag().equals("1")) {
                backClick(v);
            }

        } else if (item._contentType.equals("system_type_pdfs")) {
            ListAdapter adapter = new MyPDFSAdapter(item._pdfItems);
            listView.setAdapter(adapter);
            startListViewAnimation();
            sendToTop(v);
            if (mViewSwitcher.getCurrentView().getTag().equals("1")) {
                backClick(v);
            }
        } else if (item._contentType.equals("system_type_link")) {
            // A single link leaves the panel and list as they are and opens the URL outside the
            // app.
            openExternalLink(item._linkitem);
        } else if (item._contentType.equals("system_type_links")) {
            ListAdapter adapter = new MyLinksAdapter(item._linkitems);
            listView.setAdapter(adapter);
            startListViewAnimation();
            sendToTop(v);
            if (mViewSwitcher.getCurrentView().getTag().equals("1")) {
                backClick(v);
            }
        } else if (item._contentType.equals("system_type_content")) {
            // Only the first content item is shown, loaded into the WebView before the switcher
            // moves to the page.
            sendToTop(v);
            setupItemContent(item._contentitems.get(0));
            if (mViewSwitcher.getCurrentView().getTag().equals("0")) {
                nextplease(v);
            }
        } else if (item._contentType.equals("system_type_enquette")) {
            sendToTop(v);

            String javascriptStr = "";
            String cssStr = "";
            try {
                // The survey page is built from the form script and the shared content stylesheet
                // in assets; a missing asset leaves that part empty instead of stopping the page.
                javascriptStr = loadFile("form.ui.js", false);
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                cssStr = loadFile("content.style.css", false);
            } catch (IOException e) {
                e.printStackTrace();
            }

            String finalWebString = createWebString(cssStr, javascriptStr, "", "", "");

            // Relative paths in the HTML resolve against the app's files directory.
            String baseurl = "file://" + getFilesDir() + "/";

            // The first survey entry's data is turned into text once and inserted as the argument
            // of Form.init after the page loads.
            final String scriptStr = item._enquetteitems.get(0)._data.toString();

            wv.getSettings().setJavaScriptEnabled(true);
            wv.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    String webstr = "javascript:Form.init(" + scriptStr + ")";
                    view.loadUrl(webstr);

                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView wv, String url) {
                    // The form reports back through shell:// urls
                    String[] split = url.split("://");
                    if (split[0].equals("shell") && split.length > 1) {
                        String[] params = split[1].split("-___-");
                        if (params[0].equals("invalid")) {

                            // "invalid" shows a bilingual alert that required fields are empty.
                            alertBoxBuilder(getResources().getString(R.string.fields_no_input_nl), getResources().getString(R.string.fields_no_input_en));

                        } else if (params[0].equals("send")) {
                            try {
                                // The answers arrive as Base64 text of a JSON array; if decoding
                                // or parsing fails, the previous dataResult is sent as it is.
                                dataResult = new JSONArray(new String(Base64.decode(params[1], Base64.DEFAULT)));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            int menuId = item._menuID;
                            shellSendForm(menuId);
                        }
                    }
                    return true;
                }
            });

            wv.loadDataWithBaseURL(baseurl, finalWebString, "text/html", "UTF-8", null);
            // The switcher moves to the WebView only if the list page is showing, so a second tap
            // does not slide past the page.
            if (mViewSwitcher.getCurrentView().getTag().equals("0")) {
                nextplease(v);
            }
        } else if (item._contentType.equals("system_type_images")) {
            ListAdapter adapter = new MyGalleryAdapter(item._imagesitems);
            listView.setAdapter(adapter);
            startListViewAnimation();
            sendToTop(v);
            if (mViewSwitcher.getCurrentView().getTag().equals("1")) {
                backClick(v);
            }
        } else if (item._contentType.equals("system_type_events")) {
            ListAdapter adapter = new MyEventsAdapter(item._eventsItems);
            listView.setAdapter(adapter);
            startListViewAnimation();
            sendToTop(v);
            if (mViewSwitcher.getCurrentView().getTag().equals("1")) {
                backClick(v);
            }
        } else if (item._contentType.equals("system_type_video") || item._contentType.equals("system_type_videos")) {
            List<ItemVideo> items = item._videoItems;
            if (items.size() == 1) {
                openVideoPlayer(items.get(0));
            } else {
                ListAdapter adapter = new MyVideoAdapter(items);
                listView.setAdapter(adapter);
                startListViewAnimation();
                sendToTop(v);
                if (mViewSwitcher.getCurrentView().getTag().equals("1")) {
                    backClick(v);
                }
            }
        }
    }

    /**
     * Plays the delayed slide-up animation on the list each time its adapter changes.
     */
    private void startListViewAnimation() {
        Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_slidetotop_intoview_delayed);
        listView.startAnimation(anim);
    }

    public void openVideoPlayer(ItemVideo item) {
        // Video files are stored by name in the app's files directory. A missing file or a
        // directory silently does nothing.
        File file = new File(getFilesDir(), item._file);

        // Do nothing if the file doesn't exist
        if (!file.exists() || file.isDirectory()) {
            return;
        }

        // Explicit intent: the file URI is the data and VideoActivity is the target, so no chooser
        // appears.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(file), this, VideoActivity.class);
        startActivity(intent);
    }

    public void openExternalLink(ItemLink item) {
        // An empty URL is ignored; any other value is handed to whatever app handles ACTION_VIEW
        // for it.
        if (!item._url.isEmpty()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(item._url));
            startActivity(intent);
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void showTimer(WebView wv, final ItemEvents item) {
        String url = "file:///android_asset/timer/events.html";
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setLoadWithOverviewMode(true);
        wv.getSettings().setUseWideViewPort(true);
        wv.loadUrl(url);
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(final WebView wv, String url) {
                // Seconds left are clamped at 0 and truncated: an event 90,500 ms ahead gives 90,
                // one already past gives 0.
                int secondsLeft = (int) Math.max(0, (item.getUtcDate().getTime() - System.currentTimeMillis()) / 1000);
                // Quote the texts as JavaScript string literals
                String javascript = String.format(Locale.US, "setEvent(%s, %s, %d);", JSONObject.quote(item.title), JSONObject.quote(item.description), secondsLeft);
                // evaluateJavascript exists from API 19; older versions run the same script
                // through a javascript: URL.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    wv.evaluateJavascript(javascript, null);
                } else {
                    wv.loadUrl("javascript:" + javascript);
                }
            }

        });

    }

    /**
     * Posts the survey answers off the UI thread, as one form field "json" holding a URL-encoded
     * JSON object with the menu id, the answers and device details. Any status outside 200 to 299,
     * any I/O or JSON error, or a status other than "ok" in the reply ends in the bilingual error
     * alert. Alerts are posted with runOnUiThread because dialogs must be built on the UI thread.
     */
    private void shellSendForm(final int menuId) {
        Thread t = new Thread() {
            @Override
            public void run() {
                JSONObject json = new JSONObject();

                String locURL = "https://forms.maker.example/gateway/post_results.php";

                try {
                    URL url = new URL(locURL);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    connection.setDoOutput(true);
                    connection.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");

                    json.put("menu_id", menuId);
                    json.put("data", dataResult);
                    json.put("devicetype", User.getInstance().getDevice());
                    json.put("os", "ANDROID");
                    json.put("version", "1.1.8");
                    json.put("os_version", User.getInstance().getOSVersion());
                    json.put("app", getString(R.string.app_id));
                    // Writing the body opens the connection; closing the writer finishes the
                    // request body before the response code is read.
                    Writer writer = new OutputStreamWriter(connection.getOutputStream());

                    writer.write("json=" + URLEncoder.encode(json.toString(), "UTF-8"));
                    writer.close();

                    // connect and check for answer
                    int code = connection.getResponseCode();
                    // With HTTP_OK = 200 this accepts 200 to 299 only; for example 302 or 500
                    // throw and reach the error alert.
                    if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_OK + 100) {
                        throw new IOException("HTTP not OK. " + code + ": " + connection.getResponseMessage());
                    }

                    String response = Utils.readStream(connection.getInputStream(), true);
                    Log.i(TAG, "Send form response: " + response);

                    JSONObject responseJson = new JSONObject(response);
                    String status = responseJson.getString("status");
                    // The reply must be a JSON object with a "status" string; a missing field
                    // throws and is treated as a send error.
                    if (status.equalsIgnoreCase("ok")) {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                alertBoxBuilder(getString(R.string.send_nl), getString(R.string.send_en));
                            }
                        });

                    } else {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                alertBoxBuilder(getString(R.string.send_error_nl), getString(R.string.send_error_en));
                            }
                        });
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            alertBoxBuilder(getString(R.string.send_error_nl), getString(R.string.send_error_en));
                        }
                    });
                }
            }
        };
        t.start();
    }

    /**
     * Shows a modal alert in Dutch when the device language is "nl" and in English otherwise. The
     * dialog cannot be cancelled, so the custom OK button placed as its view is the only way to
     * close it.
     */
    private void alertBoxBuilder(String alertStringsNl, String alertStringsEn) {
        // Create a button
        final Button dismissme = new Button(this);
        dismissme.setText("OK");

        // Alert box
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        String alert1;

        if (Locale.getDefault().getLanguage().equals("nl")) {
            alert1 = alertStringsNl;
        } else if (Locale.getDefault().getLanguage().equals("en")) {
            alert1 = alertStringsEn;
        } else {
            alert1 = alertStringsEn;
        }
        builder.setMessage(alert1).setCancelable(false);

        // Add the button
        builder.setView(dismissme);

        // Create the alert
        final AlertDialog alert = builder.create();
        alert.show();

        // Button functionality
        dismissme.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                alert.dismiss();
            }
        });

        // main TextView that shows the message in the alert.
        TextView mMessageTextView = (TextView) alert.findViewById(android.R.id.message);
        mMessageTextView.setGravity(Gravity.CENTER);

    }
    /**
     * Slides the panel up by the content height so the list fills the screen, straightens the
     * content's tilt, hides the blurred header and language button once the slide ends, and fades
     * out the banner if visible. Afterwards the panel is neither hanging nor at the bottom.
     */
    public void sendToTop(View v) {
        isAtBottom = false;
        // The two branches differ only in using the measured height while hanging and the laid-out
        // height otherwise; both move the panel to minus that height, for example -1200 px for a
        // 1200 px content layout.
        if (isHangingBool) {
            float minus = mainContentLayout.getMeasuredHeight();
            ValueAnimator anim = ObjectAnimator.ofFloat(mainSlidingPanel, "translationY", -minus);
            anim.setInterpolator(new EasingInterpolator(EasingInterpolator.EaseCurve.EXPO, EasingInterpolator.EaseType.IN_OUT));
            anim.setDuration(durationLongest);
            anim.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(Animator animation) {
                    // Hardware layers are used only while the slide runs and removed again at its
                    // end.
                    mainSlidingPanel.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    languageBtn.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    blurIV.setVisibility(View.GONE);
                    logoBlurIV.setVisibility(View.GONE);
                    languageBtn.setVisibility(View.GONE);
                    mainSlidingPanel.setLayerType(View.LAYER_TYPE_NONE, null);
                    languageBtn.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            });

            ValueAnimator rotscaleAnim = ObjectAnimator.ofFloat(mainContentLayout, "rotationX", 0);
            rotscaleAnim.setDuration(durationShort);
            rotscaleAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mainContentLayout.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            });

            // Set pivot location for when main panel springs from bottom
            mainContentLayout.setPivotY(slidePanelLayout.getMeasuredHeight());
            mainContentLayout.setPivotX(slidePanelLayout.getMeasuredWidth() * 0.5f);

            // The banner is faded only when fully opaque; otherwise its alpha is set to 0
            // directly.
            if (evririoBanner.getAlpha() == 1) {
                AlphaAnimation alphanim = new AlphaAnimation(1, 0);
                alphanim.setDuration(500);
                alphanim.setFillAfter(true);
                evririoBanner.startAnimation(alphanim);
            } else {
                evririoBanner.setAlpha(0);
            }
            rotscaleAnim.start();
            anim.start();
        } else {
            float minus = mainContentLayout.getHeight();
            ValueAnimator anim = ObjectAnimator.ofFloat(mainSlidingPanel, "translationY", -minus);
            anim.setInterpolator(new EasingInterpolator(EasingInterpolator.EaseCurve.EXPO, EasingInterpolator.EaseType.IN_OUT));
            anim.setDuration(durationLongest);
            anim.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(Animator animation) {
                    mainSlidingPanel.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    languageBtn.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    blurIV.setVisibility(View.GONE);
                    logoBlurIV.setVisibility(View.GONE);
                    languageBtn.setVisibility(View.GONE);
                    mainSlidingPanel.setLayerType(View.LAYER_TYPE_NONE, null);
                    languageBtn.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            });

            ValueAnimator rotscaleAnim = ObjectAnimator.ofFloat(mainContentLayout, "rotationX", 0);
            rotscaleAnim.setDuration(durationShort);
            rotscaleAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mainContentLayout.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            });

            // Set pivot location for when main panel springs from bottom
            mainContentLayout.setPivotY(slidePanelLayout.getMeasuredHeight());
            mainContentLayout.setPivotX(slidePanelLayout.getMeasuredWidth() * 0.5f);

            if (evririoBanner.getAlpha() == 1) {
                AlphaAnimation alphanim = new AlphaAnimation(1, 0);
                alphanim.setDuration(500);
                alphanim.setFillAfter(true);
                evririoBanner.startAnimation(alphanim);
            } else {
                evririoBanner.setAlpha(0);
            }
            rotscaleAnim.start();
            anim.start();
        }
        isHangingBool = false;
    }


    /**
     * Toggles the half-open hanging position. From hanging it jumps up to the top in 150 ms;
     * otherwise it slides the panel up so the menu buttons show above the tilted content and fades
     * the banner in.
     */
    public void sendToHanging(View v) {
        isAtBottom = false;
        mainContentLayout.setPivotX(slidePanelLayout.getMeasuredWidth() * 0.5f);


        if (isHangingBool) {
            // From hanging the panel goes to minus the content's measured height, the same target
            // sendToTop uses, with the content's tilt reset.
            float minus = mainContentLayout.getMeasuredHeight();
            ValueAnimator anim = ObjectAnimator.ofFloat(mainSlidingPanel, "translationY", -minus);
            anim.setInterpolator(new EasingInterpolator(EasingInterpolator.EaseCurve.EXPO, EasingInterpolator.EaseType.IN_OUT));
            anim.setDuration(durationVeryShort);

            anim.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(Animator animation) {
                    mainSlidingPanel.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mainSlidingPanel.setLayerType(View.LAYER_TYPE_NONE, null);
                }


                @Override
                public void onAnimationRepeat(Animator animation) {
                }

            });

            ValueAnimator rotscaleAnim = ObjectAnimator.ofFloat(mainContentLayout, "rotationX", 0);
            rotscaleAnim.setDuration(durationShort);
            rotscaleAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mainContentLayout.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            });

            // Set pivot location for when main panel springs from bottom
            mainContentLayout.setPivotY(slidePanelLayout.getMeasuredHeight());
            if (evririoBanner.getAlpha() == 1) {
                AlphaAnimation alphanim = new AlphaAnimation(1, 0);
                alphanim.setDuration(500);
                alphanim.setFillAfter(true);
                evririoBanner.startAnimation(alphanim);
            }
            rotscaleAnim.start();
            anim.start();
        } else {
            float minus;
            // The rise is the button holder's height minus the blur frame's height, for example
            // 600 - 200 = 400 px; without on-screen keys the collapsed-panel dimension is added as
            // well.
            if(hasSoftKeys(this.getWindowManager())){
                minus = menuPanelButtonHolder.getMeasuredHeight() - blurFL.getMeasuredHeight();
            } else {
                minus = menuPanelButtonHolder.getMeasuredHeight() - blurFL.getMeasuredHeight() + getResources().getDimension(R.dimen.slidingpanel_whenontop_collapsed_height);
            }
            ValueAnimator anim = ObjectAnimator.ofFloat(mainSlidingPanel, "translationY", -minus);
            anim.setInterpolator(new EasingInterpolator(EasingInterpolator.EaseCurve.EXPO, EasingInterpolator.EaseType.IN_OUT));
            anim.setDuration(durationLongest);
            anim.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mainSlidingPanel.setLayerType(View.LAYER_TYPE_NONE, null);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

            });

            // Tilts the content 15 degrees around the pivot at the bottom of the sliding layout,
            // timed with the slide.
            ValueAnimator rotAnim = ObjectAnimator.ofFloat(mainContentLayout, "rotationX", 15);
            rotAnim.setDuration(durationLong);
            rotAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mainContentLayout.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            });
            ValueAnimator pivotAnim = ObjectAnimator.ofFloat(mainContentLayout, "pivotY", slidePanelLayout.getMeasuredHeight());
            pivotAnim.setDuration(durationLong);

            // Alpha is set to 1 first, so later moves see an opaque banner and fade it out.
            evririoBanner.setAlpha(1);
            AlphaAnimation alphanim = new AlphaAnimation(0, 1);
            alphanim.setDuration(500);
            alphanim.setFillAfter(true);

            pivotAnim.start();
            rotAnim.start();
            anim.start();
            evririoBanner.startAnimation(alphanim);
        }

        // The toggle runs after either branch, so hanging becomes not hanging and the other way
        // round.
        isHangingBool = !isHangingBool;
    }

    /**
     * Returns the panel to its starting position: all menu buttons are deselected, the blurred
     * header and logo show again, and the language button stays hidden until the slide ends and
     * then returns only when several languages exist.
     */
    public void sendToBottom(View v) {
        isAtBottom = true;
        for (SelectableButton sb : btnList) {
            sb.setSelected(false);
            sb.setPressed(false);
            sb.reset();
        }
        blurIV.setVisibility(View.VISIBLE);
        logoBlurIV.setVisibility(View.VISIBLE);

        languageBtn.setVisibility(View.GONE);

        if (isHangingBool) {
            isHangingBool = false;
            // The target is minus the content layout's y position, and the tilt goes to 10
            // degrees; from hanging the tilt takes 150 ms, otherwise 550 ms.
            float minus = -mainContentLayout.getY();
            ValueAnimator anim = ObjectAnimator.ofFloat(mainSlidingPanel, "translationY", minus);
            anim.setInterpolator(new EasingInterpolator(EasingInterpolator.EaseCurve.EXPO, EasingInterpolator.EaseType.IN_OUT));
            anim.setDuration(durationLongest);
            anim.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(Animator animation) {
                    mainSlidingPanel.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    blurIV.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                    logoBlurIV.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (hasMultipleLanguages) {
                        languageBtn.setVisibility(View.VISIBLE);
                    }
                    mainSlidingPanel.setLayerType(View.LAYER_TYPE_NONE, null);
                    blurIV.setLayerType(View.LAYER_TYPE_NONE, null);
                    logoBlurIV.setLayerType(View.LAYER_TYPE_NONE, null);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            ValueAnimator rotAnim = ObjectAnimator.ofFloat(mainContentLayout, "rotationX", 10);
            rotAnim.setDuration(durationVeryShort);
            rotAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mainContentLayout.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            });
            ValueAnimator pivotAnim = ObjectAnimator.ofFloat(mainContentLayout, "pivotY", slidePanelLayout.getMeasuredHeight());
            pivotAnim.setDuration(durationVeryShort);

            if (evririoBanner.getAlpha() == 1) {
                AlphaAnimation alphanim = new AlphaAnimation(1, 0);
                alphanim.setDuration(500);
                alphanim.setFillAfter(true);
                evririoBanner.startAnimation(alphanim);
            } else {
                evririoBanner.setAlpha(0);
            }

            pivotAnim.start();
            rotAnim.start();
            anim.start();
        } else {
            isHangingBool = false;
            float minus = -mainContentLayout.getY();
            ValueAnimator anim = ObjectAnimator.ofFloat(mainSlidingPanel, "translationY", minus);
            anim.setInterpolator(new EasingInterpolator(EasingInterpolator.EaseCurve.EXPO, EasingInterpolator.EaseType.IN_OUT));
            anim.setDuration(durationLongest);

            anim.addListener(new AnimatorListenerAdapter() {

                @Override
                public void onAnimationStart(Animator animation) {

                    mainSlidingPanel.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if (hasMultipleLanguages) {
                        languageBtn.setVisibility(View.VISIBLE);
                    }
                    mainSlidingPanel.setLayerType(View.LAYER_TYPE_NONE, null);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

            mainContentLayout.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            ValueAnimator rotAnim = ObjectAnimator.ofFloat(mainContentLayout, "rotationX", 10);
            rotAnim.setDuration(durationLong);
            rotAnim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mainContentLayout.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            });
            ValueAnimator pivotAnim = ObjectAnimator.ofFloat(mainContentLayout, "pivotY", slidePanelLayout.getMeasuredHeight());
            pivotAnim.setDuration(durationLong);

            mainContentLayout.setPivotX(slidePanelLayout.getMeasuredWidth() * 0.5f);

            if (evririoBanner.getAlpha() == 1) {
                AlphaAnimation alphanim = new AlphaAnimation(1, 0);
                alphanim.setDuration(500);
                alphanim.setFillAfter(true);
                evririoBanner.startAnimation(alphanim);
            } else {
                evririoBanner.setAlpha(0);
            }

            pivotAnim.start();
            rotAnim.start();
            anim.start();
        }
    }

    /**
     * Reports on-screen navigation keys by comparing the full display size with the size apps may
     * use; any gap in width or height counts. For example a 1920 px real height and 1794 px usable
     * height give true.
     */
    public static boolean hasSoftKeys(WindowManager windowManager){
        boolean hasSoftwareKeys;
        Display d = windowManager.getDefaultDisplay();

        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        d.getRealMetrics(realDisplayMetrics);

        int realHeight = realDisplayMetrics.heightPixels;
        int realWidth = realDisplayMetrics.widthPixels;

        DisplayMetrics displayMetrics = new DisplayMetrics();
        d.getMetrics(displayMetrics);

        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;

        hasSoftwareKeys =  (realWidth - displayWidth) > 0 || (realHeight - displayHeight) > 0;
        return hasSoftwareKeys;
    }


    /**
     * Back steps out one level at a time: from the detail page to the list, then from a raised
     * panel to the bottom, and only from the bottom does it leave the activity.
     */
    @Override
    public void onBackPressed() {
        if (mViewSwitcher.getDisplayedChild() > 0) {
            backClick(backBtn);
        } else if (!isAtBottom) {
            sendToBottom(logoImage);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Acts only when the requested state differs from the button's enabled state. Showing moves
     * the header band right by the back button's right edge; hiding moves it back to 0 with the
     * same decelerating motion.
     */
    private void setBackBtnVisible(boolean visible) {
        if (backBtn.isEnabled() != visible) {
            backBtn.setEnabled(visible);
            int offset = backBtn.getRight();

            TimeInterpolator interpolator = new DecelerateInterpolator(2f);
            if (visible) {
                backBtnCover.animate()
                        .translationX(offset)
                        .setInterpolator(interpolator);
            } else {
                backBtnCover.animate()
                        .translationX(0)
                        .setInterpolator(interpolator);
            }
        }
    }

    /**
     * Opens whatever a tapped view stands for, chosen by the type of its tag. List rows carry
     * adapter ViewHolders, menu buttons carry a MenuItem. Content, images and events slide the
     * switcher forward with left-moving animations; PDFs, links and videos open other activities
     * without moving it.
     */
    public void nextplease(View v) {
        mViewSwitcher.setInAnimation(this, R.anim.anim_slidetoleft_intoview);
        mViewSwitcher.setOutAnimation(this, R.anim.anim_slidetoleft_outofview);
        if (v.getTag() instanceof MyListAdapter.ViewHolder) {
            setBackBtnVisible(true);
            tiv.setVisibility(View.GONE);
            setupItemContent(((MyListAdapter.ViewHolder) v.getTag()).itemcontent);
            mViewSwitcher.showNext();
        } else if (v.getTag() instanceof MyPDFSAdapter.ViewHolder) {
            setBackBtnVisible(false);
            tiv.setVisibility(View.GONE);
            PdfHandler pdf = new PdfHandler(this);
            // PDFs are passed to PdfHandler as absolute paths inside the files directory.
            pdf.openPdf(new File(getFilesDir(), ((MyPDFSAdapter.ViewHolder) v.getTag()).itempdf._file).getAbsolutePath());
        } else if (v.getTag() instanceof MyPDFAdapter.ViewHolder) {
            setBackBtnVisible(false);
            tiv.setVisibility(View.GONE);
            PdfHandler pdf = new PdfHandler(this);
            pdf.openPdf(new File(getFilesDir(), ((MyPDFAdapter.ViewHolder) v.getTag()).itempdf._file).getAbsolutePath());
        } else if (v.getTag() instanceof MyGalleryAdapter.ViewHolder) {
            setBackBtnVisible(true);
            tiv.setVisibility(View.VISIBLE);
            // Gallery images are shown full screen in the zoomable image view, which backClick
            // clears again.
            File imgFile = new File(getFilesDir() + File.separator + ((MyGalleryAdapter.ViewHolder) v.getTag()).imagesContent._filepath);
            shiftLogoRight();
            tiv.setUrl(imgFile);
            mViewSwitcher.showNext();

        } else if (v.getTag() instanceof MyEventsAdapter.ViewHolder) {
            setBackBtnVisible(true);

            tiv.setVisibility(View.GONE);
            shiftLogoRight();
            ItemEvents item = ((MyEventsAdapter.ViewHolder) v.getTag()).itemEvents;
            showTimer(wv, item);
            mViewSwitcher.showNext();
        } else if (v.getTag() instanceof MyMultiAdapter.ViewHolder) {
            // Entries from a mixed list are handled by their own content type; types other than
            // those listed do nothing.
            tiv.setVisibility(View.GONE);
            MenuItem item = ((MyMultiAdapter.ViewHolder) v.getTag()).item;
            switch(item._contentType) {
                case "system_type_pdf":
                    PdfHandler pdf = new PdfHandler(this);
                    pdf.openPdf(new File(getFilesDir(), item._pdfItem._file).getAbsolutePath());
                    break;
                case "system_type_video":
                    if (!item._videoItems.isEmpty()) {
                        openVideoPlayer(item._videoItems.get(0));
                    }
                    break;
                case "system_type_content":
                    if (!item._contentitems.isEmpty()) {
                        setBackBtnVisible(true);
                        setupItemContent(item._contentitems.get(0));
                        mViewSwitcher.showNext();
                    }
                    break;
                case "system_type_contents":
                    ListAdapter contentAdapter = new MyListAdapter(item._contentitems);
                    listView.setAdapter(contentAdapter);
                    startListViewAnimation();
                    // The list restarts fully transparent and fades in alongside the slide-up
                    // animation.
                    listView.setAlpha(0.0f);
                    listView.animate().alpha(1.0f);
                    break;
                case "system_type_link":
                    openExternalLink(item._linkitem);
                    break;
                case "system_type_images":
                    List<ImagesContent> images = item._imagesitems;
                    // A single image opens the full-screen view; any other count, including zero,
                    // replaces the list with a gallery adapter.
                    if (images.size() == 1) {
                        setBackBtnVisible(true);
                        tiv.setVisibility(View.VISIBLE);
                        shiftLogoRight();
                        tiv.setUrl(new File(getFilesDir() + File.separator + images.get(0)._filepath));
                        mViewSwitcher.showNext();
                    } else {
                        ListAdapter galleryAdapter = new MyGalleryAdapter(item._imagesitems);
                        listView.setAdapter(galleryAdapter);
                        startListViewAnimation();
                        listView.setAlpha(0.0f);
                        listView.animate().alpha(1.0f);
                    }
                    break;
                default:
                    break;
            }
        } else if (v.getTag() instanceof MyLinksAdapter.ViewHolder) {
            final ItemLink link = ((MyLinksAdapter.ViewHolder) v.getTag()).item;
            openExternalLink(link);
        } else if (v.getTag() instanceof MyVideoAdapter.ViewHolder) {
            final ItemVideo item = ((MyVideoAdapter.ViewHolder) v.getTag()).item;
            openVideoPlayer(item);
        } else if (((MenuItem) v.getTag())._contentType.equals("system_type_content")) {
            setBackBtnVisible(false);
            tiv.setVisibility(View.GONE);
            mViewSwitcher.showNext();
        } else if (((MenuItem) v.getTag())._contentType.equals("system_type_enquette")) {
            setBackBtnVisible(false);
            tiv.setVisibility(View.GONE);
            mViewSwitcher.showNext();
        }
    }

    /**
     * Builds the article HTML from the content script, the shared stylesheet, and the item's
     * title, optional image and body, loads it against the files directory and shifts the logo
     * right. Link taps are then routed by type instead of loading inside the WebView.
     */
    private void setupItemContent(ItemContent item) {
        String javascriptStr = "";
        String cssStr = "";
        try {
            javascriptStr = loadFile("content.ui.js", false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            cssStr = loadFile("content.style.css", false);
        } catch (IOException e) {
            e.printStackTrace();
        }
        String imgstr = "";
        // An image tag is added only when the path ends in jpg or png and has a name before the
        // extension: "img/photo.jpg" has 'o' before ".jpg" and is used, while "img/.jpg" has '/'
        // and is left out.
        if (item._imagePath.endsWith("jpg") && !String.valueOf(item._imagePath.charAt(item._imagePath.indexOf(".jpg") - 1)).equals("/")
                || item._imagePath.endsWith("png") && !String.valueOf(item._imagePath.charAt(item._imagePath.indexOf(".png") - 1)).equals("/")) {
            imgstr = String.format(getResources().getString(R.string.img_str), item._imagePath);
        }
        String finalWebString = createWebString(cssStr, javascriptStr, item._title, imgstr, item._body);
        String baseurl = "file://" + getFilesDir() + "/";

        shiftLogoRight();
        wv.getSettings().setJavaScriptEnabled(true);

        // The MIME type names UTF-8 as well, so non-ASCII text in the generated page shows
        // correctly.
        wv.loadDataWithBaseURL(baseurl, finalWebString, "text/html; charset=UTF-8", "UTF-8", null);

        // Add listener that gets used when a link is tapped
        wv.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView v, String u) {
                Uri uri = Uri.parse(u);
                // Open PDF's with the PDF reader
                if (uri.getScheme().equals("file") && uri.getLastPathSegment().endsWith(".pdf")) {
                    PdfHandler pdfHandler = new PdfHandler(MainActivity.this);
                    pdfHandler.openPdf(uri.getPath());
                } else if (uri.getScheme().startsWith("http") && isVideoPath(uri.getPath())) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri, MainActivity.this, VideoActivity.class);
                    startActivity(intent);
                } else { // Open other links in the default browser
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
                return true;
            }
        });
    }

    /**
     * Matches a path ending in .mp4, .mov, .m4v or .mpg with at least one character before it; the
     * match is case-sensitive, so "/clip.mp4" matches and "/clip.MP4" does not.
     */
    private boolean isVideoPath(String path) {
        return path.matches("^.+(\\.mp4|\\.mov|\\.m4v|\\.mpg)$");
    }

    /**
     * Both shifts reuse the animations loaded in onResume.
     */
    private void shiftLogoRight() {
        logoImage.startAnimation(logoToRightAnim);
    }

    private void shiftLogoLeft() {
        logoImage.startAnimation(logoToLeftAnim);
    }

    /**
     * Leaves the detail page with right-moving animations, hides the back button, and drops the
     * full-screen image.
     */
    public void backClick(View v) {
        if (backBtn.getVisibility() != View.GONE) {
            shiftLogoLeft();
        }
        setBackBtnVisible(false);
        // Needs to unload the image so it doesn't cache it
        tiv.setUrl(null);

        mViewSwitcher.setInAnimation(this, R.anim.anim_slidetoright_intoview);
        mViewSwitcher.setOutAnimation(this, R.anim.anim_slidetoright_outofview);
        // The page is blanked 300 ms later, so it stays visible while it slides out and no old
        // content shows when the page is next opened.
        mViewSwitcher.postDelayed(new Runnable() {

            @Override
            public void run() {
                wv.loadUrl("about:blank");
            }
        }, 300);

        mViewSwitcher.showPrevious();
    }

    /**
     * Reads a whole text file either from res/raw, found by name at run time, or from assets, and
     * returns it decoded with the platform's default charset. Failures to open are passed to the
     * caller as IOException.
     */
    public String loadFile(String fileName, boolean loadFromRawFolder) throws IOException {
        InputStream is;
        if (loadFromRawFolder) {
            int resID = getResources().getIdentifier(this.getPackageName() + ":raw/" + fileName, null, null);
            is = getResources().openRawResource(resID);
        } else {
            AssetManager am = getResources().getAssets();
            is = am.open(fileName);
        }
        // The buffer is sized by available() and filled by one read call.
        byte[] buffer = new byte[is.available()];
        is.read(buffer);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        baos.write(buffer);
        baos.close();
        is.close();

        return baos.toString();
    }

    /**
     * Fills the html_str resource's five placeholders in this order: stylesheet, script, title,
     * image markup and body.
     */
    private String createWebString(String css, String javascript, String title, String image, String body) {
        return String.format(getResources().getString(R.string.html_str), css, javascript, title, image, body);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves the chosen language under "language", which both onCreate and
        // onRestoreInstanceState read back, so the choice outlives recreate().
        outState.putString("language", languageChosen);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle icicle) {
        super.onRestoreInstanceState(icicle);
        languageChosen = icicle.getString("language");

    }

    /**
     * Chooses currentTranslation from languageChosen and shows the matching language icon when the
     * only division has several translations. With more than one division, none of the language
     * state is changed here.
     */
    private void setLanguageIcon() {
        // Pick the translation and icon for the chosen language
        String lanstr;
        Options ops;
        String impicdir = "";
        if (DivisionList.getInstance().getSize() == 1) {
            if (DivisionList.getInstance().getCurrentDivision().getNumberOfLanguages() > 1) {
                // Several languages show the button even when none matches the chosen language;
                // the current translation then stays.
                hasMultipleLanguages = true;
                languageBtn.setVisibility(View.VISIBLE);
                impicdir = getFilesDir() + File.separator + DivisionList.getInstance().getCurrentDivision().getTranslation(currentTranslation)._languageIcon;

                // Each translation code is compared by its first two letters, and the last match
                // wins. With codes "nl_NL" and "en_GB" and languageChosen "en", index 1 is chosen.
                // Any translation with an empty code switches to single-language mode with
                // translation 0 and stops the loop.
                for (int i = 0; i < DivisionList.getInstance().getCurrentDivision().getNumberOfLanguages(); i++) {
                    lanstr = DivisionList.getInstance().getCurrentDivision().getTranslation(i)._languageCode;
                    if (lanstr.equals("")) {
                        hasMultipleLanguages = false;
                        currentTranslation = 0;
                        languageBtn.setVisibility(View.GONE);
                        File baseDirFile = getFilesDir();
                        impicdir = baseDirFile + File.separator + DivisionList.getInstance().getCurrentDivision().getTranslation(0)._languageIcon;

                        break;
                    } else {
                        String twoLetterCode = lanstr.substring(0, 2);
                        if (languageChosen.equals(twoLetterCode)) {
                            currentTranslation = i;
                            File baseDirFile = getFilesDir();
                            impicdir = baseDirFile + File.separator + DivisionList.getInstance().getCurrentDivision().getTranslation(i)._languageIcon;
                        }
                    }
                }

            } else {
                currentTranslation = 0;
                hasMultipleLanguages = false;
                languageBtn.setVisibility(View.GONE);
            }
        }

        // Decode options that keep the icon at its stored pixel size, with no density scaling or
        // dithering, in full 32-bit colour.
        ops = new Options();
        ops.inPurgeable = false;
        ops.inDensity = 0;
        ops.inDither = false;
        ops.inScaled = false;
        ops.inPreferredConfig = Bitmap.Config.ARGB_8888;
        ops.inJustDecodeBounds = false;

        // The icon path starts as the current translation's icon and is replaced by the matched
        // one; without several languages the button stays hidden.
        if (hasMultipleLanguages) {
            languageBtn.setImageBitmap(BitmapFactory.decodeFile(impicdir, ops));
            languageBtn.setClickable(true);
            languageBtn.setActivated(true);
            languageBtn.bringToFront();
        } else {
            languageBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the language picker through the implicit action formed from the package name, passing
     * the current translation index; the answer comes back in onActivityResult under request code
     * 101.
     */
    public void languageSelectClick(View v) {
        Intent intent = new Intent(getPackageName() + ".PICLANGUAGE");
        intent.putExtra("langcurrent", currentTranslation);
        startActivityForResult(intent, 101);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // On a confirmed pick the returned code is matched exactly against each translation code.
        // A match sets currentTranslation and shortens languageChosen to two letters, for example
        // "en_GB" becomes "en"; without a match the full code stays. recreate() then rebuilds the
        // screen, and onSaveInstanceState carries the choice into the new onCreate.
        switch (requestCode) {
            case 101:
                if (resultCode == RESULT_OK) {
                    String langcode = data.getStringExtra("langcode");
                    languageChosen = langcode;

                    for (int i = 0; i < DivisionList.getInstance().getCurrentDivision().getNumberOfLanguages(); i++) {
                        if (languageChosen.equals(DivisionList.getInstance().getCurrentDivision().getTranslation(i)._languageCode)) {
                            languageChosen = langcode.substring(0, 2);
                            currentTranslation = i;
                            break;
                        }
                    }
                    setLanguageIcon();
                    recreate();

                }
                break;
        }
    }
}
