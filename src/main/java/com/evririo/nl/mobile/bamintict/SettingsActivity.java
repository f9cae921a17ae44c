/*
 * Shows a settings screen with one preference fragment that lists a checkbox per category of the
 * current division, for choosing which categories send push notifications. On a fresh start,
 * onCreate adds the fragment and clears a shared static change flag. The fragment's change
 * listener sets that flag whenever a checkbox is toggled. finish() brings MainActivity back,
 * copies the flag into MainActivity.fromSettings so it can react to the new choices, and plays the
 * reverse slide animation.
 */
package com.evririo.nl.mobile.bamintict;

import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.evririo.nl.mobile.bamintict.data.Category;
import com.evririo.nl.mobile.bamintict.data.DivisionList;

import java.util.List;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Static so the static nested fragment can set it. It is reset when the screen is first
     * created (not when it is recreated, e.g. on rotation) and handed to MainActivity.fromSettings
     * in finish().
     */
    private static boolean hasChanged = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The screen slides in here; finish() plays the mirror pair, fading back in and sliding
        // out, so leaving undoes the entry.
        overridePendingTransition(R.anim.anim_slidetoright_intoview, android.R.anim.fade_out);
        setContentView(R.layout.activity_settings);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // display preference fragment; a recreated screen gets its fragment back by itself
        if (savedInstanceState == null) {
            hasChanged = false;
            getFragmentManager().beginTransaction().add(R.id.settings_content_view, new PushNotificationFragment(), "preferences").commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow behaves like the back key, which ends in finish() and so also
        // returns to MainActivity with the change flag.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void finish() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP closes any activities above an existing MainActivity in the task, so the user
        // lands back on it instead of on a copy stacked above.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        // Set before super.finish() so the value is in place when MainActivity comes back. It
        // stays true if any checkbox changed during this visit, even if it was switched back.
        MainActivity.fromSettings = hasChanged;
        super.finish();
        overridePendingTransition(android.R.anim.fade_in, R.anim.anim_slidetoleft_outofview);
    }

    /**
     * Static, so the framework can recreate it after a configuration change; it can reach only
     * static members of the outer class, which is why the flag is static.
     */
    public static class PushNotificationFragment extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

        @Override
        public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Starts from an empty screen built in code; the entries are added in onViewCreated.
            setPreferenceScreen(getPreferenceManager().createPreferenceScreen(getActivity()));
        }

        @Override
        public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // create preference for push notifications
            PreferenceCategory notifications = new PreferenceCategory(getActivity());
            notifications.setOrderingAsAdded(true);
            notifications.setTitle(getString(R.string.settings_notifications));
            getPreferenceScreen().addPreference(notifications);
            // introduction text
            Preference description = new Preference(getActivity());
            description.setShouldDisableView(false);
            description.setEnabled(false);
            description.setSelectable(false);
            description.setSummary(R.string.settings_notifications_desc);
            notifications.addPreference(description);
            // add category preference buttons
            List<Category> categories = DivisionList.getInstance().getCurrentDivision().getTranslation(0)._categories;
            for (Category category : categories) {
                CheckBoxPreference checkbox = new CheckBoxPreference(getActivity());
                checkbox.setDefaultValue(true);
                checkbox.setPersistent(true);
                checkbox.setKey(getKey(category.id));
                checkbox.setTitle(category.title);
                checkbox.setOnPreferenceChangeListener(this);
                notifications.addPreference(checkbox);
            }
        }

        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Sets the shared flag and returns true, which accepts the new checked state so it is
            // stored.
            return hasChanged = true;
        }
    }

    /**
     * Builds the preference key for a category's checkbox, for example id 12 gives
     * "notification_12"; code that reads the setting must use this same key.
     */
    public static String getKey(int categoryId) {
        return "notification_" + categoryId;
    }
}
