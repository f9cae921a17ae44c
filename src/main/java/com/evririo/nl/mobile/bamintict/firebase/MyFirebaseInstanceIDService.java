/*
 * Keeps the notification server's record of this device's Firebase token in step with the
 * logged-in user. onTokenRefresh and other callers use notifyServerAsync to register the current
 * token and user id, and unregisterAsync to remove the last registered pair. Both run on a
 * background thread pool and post through sendToServer. The private "FirebaseID" preferences
 * remember the token and user id the server last accepted, which lets a registration be skipped
 * when nothing changed and tells unregistering what to remove.
 */
package com.evririo.nl.mobile.bamintict.firebase;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.evririo.nl.mobile.bamintict.R;
import com.evririo.nl.mobile.bamintict.data.User;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseInstanceIDService extends FirebaseInstanceIdService {
    public static final String SHARED_PREFS_NAME = "FirebaseID";
    private static final String TAG = SHARED_PREFS_NAME;

    /**
     * Preference keys for the last token and user id the server confirmed; both are cleared
     * together after a rejected registration or after unregistering.
     */
    public static final String KEY_LAST_TOKEN_SENT = "LastTokenSent";
    public static final String KEY_REGISTERED_USER_ID = "RegisteredUserId";
    static final String SERVER_URL = "https://notify.example/gateway/register_ios.php";

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        super.onTokenRefresh();
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + (refreshedToken != null ? "received" : "null"));

        // The user id is -1 until it is set and again after logOff, so a refresh before login
        // sends nothing; a later notifyServerAsync call reads the current token at that time.
        if (isLoggedIn(this)) {
            // Only send updated token if we're logged in to send with user Id.
            notifyServerAsync(this);
        }

    }
    private static boolean isLoggedIn(Context context) {
        return User.getInstance().getUserid() >= 0;
    }

    private static String getUserId(Context context) {
        return String.valueOf(User.getInstance().getUserid());
    }


    /**
     * Persist device token with user id at the back-end in an AsyncTask.
     */
    public static void notifyServerAsync(final Context context) {
        Log.d(TAG, "notifyServerAsync()");

        if (!isLoggedIn(context)) {
            Log.e(TAG, "Not logged in. Not sending token without user info");
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                SharedPreferences settings = getSharedPreference(context);
                String token = FirebaseInstanceId.getInstance().getToken();
                String userId = getUserId(context);
                // Empty defaults make a first run differ from the current pair, so the token is
                // sent.
                String lastTokenSent = settings.getString(KEY_LAST_TOKEN_SENT, "");
                String lastUserRegistered = settings.getString(KEY_REGISTERED_USER_ID, "");

                // A null token means Firebase has none yet, so nothing is sent; when one arrives,
                // onTokenRefresh retries if the user is logged in.
                if (token == null) {
                    Log.e(TAG, "No Token to register. Waiting on firebase backend?");
                } else if (token.equals(lastTokenSent) && TextUtils.equals(userId, lastUserRegistered)) {
                    Log.i(TAG, "Token already registered for this user.");

                } else {
                    // Send the token to the notifications server.
                    String responseBody = sendToServer(context, "register", token, userId);

                    // sendToServer returns an empty string on any network or HTTP failure. new
                    // JSONObject("") then throws, so the catch logs the failure and the stored
                    // preferences stay as they were.
                    try {
                        // parse response
                        JSONObject json = new JSONObject(responseBody);
                        // A response such as {"status":"OK"} matches case-insensitively and
                        // records the pair, so identical later calls are skipped; a missing status
                        // gives an empty string and counts as a failure.
                        if (json.optString("status").equalsIgnoreCase("ok")) {
                            // save things to preferences
                            settings.edit()
                                    .putString(KEY_REGISTERED_USER_ID, userId)
                                    .putString(KEY_LAST_TOKEN_SENT, token)
                                    .apply();
                            Log.i(TAG, "Sent token to server: success");
                        } else {
                            // Clearing both keys after a rejection makes the next call send again
                            // instead of treating an older pair as registered.
                            settings.edit().clear().apply();
                            Log.e(TAG, "Sent token to server: failure. " + responseBody);
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "Failed to read server response: '" + responseBody + "'");
                    }
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static void unregisterAsync(final Context context) {
        Log.d(TAG, "unregisterAsync()");
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                SharedPreferences settings = getSharedPreference(context);
                // The token and user id come from the last registration, not from Firebase,
                // because the instance id is deleted just below and this stored pair is what the
                // server knows.
                String token = settings.getString(KEY_LAST_TOKEN_SENT, "");
                String userId = settings.getString(KEY_REGISTERED_USER_ID, "");

                // The instance id is deleted even when no token was ever registered; a failure
                // here is only logged and does not stop the unregister request.
                try {
                    FirebaseInstanceId.getInstance().deleteInstanceId();
                } catch (IOException e) {
                    Log.e(TAG, "Failed to delete Firebase Instance Id", e);
                }

                // An empty stored token means nothing was registered, or the last registration was
                // rejected and cleared.
                if (token.isEmpty()) {
                    Log.e(TAG, "No Token registered. Nothing to unregister");
                } else {
                    // Have the token unregistered at the back-end.
                    String responseBody = sendToServer(context, "unregister", token, userId);
                    // Preferences are cleared whatever the response, including the empty string
                    // returned by a failed request.
                    Log.i(TAG, "Unregister complete. Response = '" + responseBody + "'");

                    // Clear the token in local storage.
                    settings.edit().clear().apply();
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public static SharedPreferences getSharedPreference(Context context) {
        return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Posts one register or unregister request and returns the response body with its line breaks
     * removed. It returns an empty string if building the JSON, connecting, writing or reading
     * fails, or if the status is not 2xx; errors are logged, never thrown.
     */
    private static String sendToServer(Context context, String action, String token, String userId) {
        String appId = context.getString(R.string.app_id);
        HttpURLConnection connection = null;
        Writer writer = null;
        BufferedReader reader = null; // For responses
        String responseBody = "";
        try {
            JSONObject json = new JSONObject();
            json.put("action", action);
            json.put("app", appId);
            json.put("user_id", userId);
            json.put("deviceToken", token);
            json.put("enviroment", "Production");
            json.put("os", "ANDROID");
            json.put("os_version", Build.VERSION.RELEASE);
            json.put("language", Locale.getDefault().getLanguage());

            URL url = new URL(SERVER_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true); // Result expected
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");

            writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
            // The body is a form field named json whose value is the JSON text, for example
            // json={"action":"register",...}.
            writer.write("json=");
            writer.write(json.toString());
            // Closing the writer here sends the body before getResponseCode is called; the finally
            // block closes it again, which has no effect on a writer that is already closed.
            writer.close();

            int responseCode = connection.getResponseCode();
            // Any status outside 200 to 299, such as 404 or 500, becomes an IOException, so it
            // joins the same catch path and the method returns an empty string.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP not OK exception. code " + responseCode
                        + ": " + connection.getResponseMessage());
            } else {
                InputStream inStream = connection.getInputStream();
                StringBuilder stringBuilder = new StringBuilder();

                reader = new BufferedReader(new InputStreamReader(inStream));
                String line;
                while ((line = reader.readLine()) != null) {
                    stringBuilder.append(line);
                }
                responseBody = stringBuilder.toString();
            }
        } catch (IOException | JSONException e) {
            Log.e(TAG, "Error while notifying notify server", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    // Ignore
                }
            }
        }
        return responseBody;
    }
}
