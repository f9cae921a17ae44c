/*
 * Posts the user's enabled categories, along with device and app details, to a server endpoint off
 * the main thread, then reports the outcome to a listener. The background step builds a JSON
 * object from the User singleton and the category preferences, sends it URL-encoded as a form
 * field, and reads the reply. Failures are returned as the exception object instead of being
 * thrown, so onPostExecute can route them to onFailure and text replies to onSuccess. If no
 * callback is set when the task finishes, the result is dropped.
 */
package com.evririo.nl.mobile.bamintict.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.evririo.nl.mobile.bamintict.R;
import com.evririo.nl.mobile.bamintict.SettingsActivity;
import com.evririo.nl.mobile.bamintict.data.Category;
import com.evririo.nl.mobile.bamintict.data.DivisionList;
import com.evririo.nl.mobile.bamintict.data.User;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsSendTask extends AsyncTask<String, Integer, Object> {
    private static final String TAG = SettingsSendTask.class.getSimpleName();

    private final Context context;
    private final List<Category> allCategories;
    private SettingsSendTask.Callback callback;

    /**
     * Takes the categories from translation 0 of the current division and keeps the application
     * context, so the task holds no reference to an activity.
     */
    public SettingsSendTask(Context context) {
        this.context = context.getApplicationContext();
        this.allCategories = DivisionList.getInstance().getCurrentDivision().getTranslation(0)._categories;
    }

    /**
     * Uses the given context as is, and the caller decides which categories are considered.
     */
    public SettingsSendTask(final Context context, final List<Category> allCategories) {
        this.context = context;
        this.allCategories = allCategories;
    }

    public void setCallback(final SettingsSendTask.Callback callback) {
        this.callback = callback;
    }

    /**
     * A category with no stored preference counts as enabled because the default is true, so on a
     * fresh install every id is sent; an empty category list gives an empty array.
     */
    private JSONArray getSelectedCategories() {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final JSONArray array = new JSONArray();

        for (Category item : allCategories) {
            final boolean enabled = prefs.
                    getBoolean(SettingsActivity.getKey(item.id), true);
            if (enabled) {
                array.put(item.id);
            }
        }

        return array;
    }

    @Override
    protected Object doInBackground(String... params) {
        HttpsURLConnection connection = null;
        try {
            final URL url = new URL(context.getString(R.string.url_send_categories));
            connection = (HttpsURLConnection) url.openConnection();
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(15000);
            connection.setDoOutput(true);
            connection.setDoInput(true);
            connection.setRequestMethod("POST");
            connection.setAllowUserInteraction(false);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
            connection.setUseCaches(false);

            DataOutputStream out = new DataOutputStream(
                    connection.getOutputStream());
            OutputStreamWriter wr = new OutputStreamWriter(out);
            // The JSON travels as a single form field named json, URL-encoded so characters such
            // as & or = inside it cannot split the form body.
            final String jsonData = "json=" + URLEncoder.encode(jsonStringForRequest().toString(), "UTF-8");
            wr.write(jsonData);
            wr.close();

            final String response = readResponse(connection);
            // No readable answer, or an error status, is a failure
            if (response == null || connection.getResponseCode() >= 300) {
                throw new IOException("Settings not sent: HTTP " + connection.getResponseCode());
            }
            return response;
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return e;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    @Override
    protected void onPostExecute(final Object result) {
        if (callback != null) {
            // doInBackground returns either a non-null reply string or the exception, so result is
            // never null here.
            if (result instanceof Throwable) {
                callback.onFailure((Throwable) result);
            } else {
                callback.onSuccess(result.toString());
            }
        }
    }

    private JSONObject jsonStringForRequest() throws JSONException {
        JSONObject json = new JSONObject();
        // The login key is sent only when the user is expected to log in; the other fields are
        // always included.
        if (User.getInstance().shouldLogin())
            json.put("key", User.getInstance().getKey());
        json.put("version", User.getInstance().getVersion());
        json.put("os", "ANDROID");
        json.put("os_version", User.getInstance().getOSVersion());
        json.put("app", User.getInstance().getAppName());
        json.put("devicetype", User.getInstance().getDevice());
        json.put("categories", getSelectedCategories());

        return json;
    }

    /**
     * Reads the reply body, or the error body when getInputStream throws, as it does for error
     * statuses, with each line followed by the platform line separator; returns null when no
     * stream is available or reading fails.
     */
    private String readResponse(HttpsURLConnection con) {
        String returnstr = null;
        try {
            StringBuilder str = new StringBuilder();
            con.connect();
            InputStream is;
            try {
                is = con.getInputStream();
            } catch (Exception exception) {
                Log.e(TAG, exception.getMessage());
                is = con.getErrorStream();
            }

            if (is != null) {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line;

                while ((line = br.readLine()) != null) {
                    str.append(line + System.getProperty("line.separator"));
                }
                returnstr = str.toString();
            }
        } catch (IOException e) {
            Log.e(TAG, e.toString());
        }

        return returnstr;
    }

    public interface Callback {
        void onSuccess(final String response);

        void onFailure(final Throwable error);
    }
}
