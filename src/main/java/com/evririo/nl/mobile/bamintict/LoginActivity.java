/*
 * Signs a user in, requests a new account or asks for a password reset against three HTTPS
 * endpoints whose URLs come from string resources, and moves on to DownloadActivity once a login
 * key is held. onCreate fills the User singleton with device details and, if shared preferences
 * already hold a key, restores key and user id and continues without showing any layout; otherwise
 * it shows the form in login mode. The one form toggles between login and account-request modes by
 * swapping field visibility, and onLoginClick picks the task from that mode after validateInput
 * passes. Each AsyncTask shows a blocking progress dialog, posts a form-encoded JSON body, turns
 * the reply into a message string and shows it in onPostExecute.
 */
package com.evririo.nl.mobile.bamintict;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.transition.TransitionManager;
import android.util.Log;
import android.util.Patterns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evririo.nl.mobile.bamintict.data.User;
import com.evririo.nl.mobile.bamintict.utils.BAMFonts;
import com.evririo.nl.mobile.bamintict.utils.Utils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends AppCompatActivity {

    private static final String TAG = LoginActivity.class.getSimpleName();
    /**
     * The "Prefs" file holds the login key and user id between launches.
     */
    private SharedPreferences settings;
    /**
     * One editor is shared by LoginTask, which both writes and removes the key and user id through
     * it.
     */
    private SharedPreferences.Editor editor;
    /**
     * These stay null when a stored key skips the layout; isLoginMode counts that case as login
     * mode.
     */
    private EditText emailET, passwordET, nameET;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.setFullScreen(this);

        // Get user data, see if login is not required
        this.settings = getSharedPreferences("Prefs", MODE_PRIVATE);
        this.editor = settings.edit();
        // Device, OS and app details set here are sent in every request body built by the three
        // tasks.
        User.getInstance().setOSVersion(Build.VERSION.RELEASE);
        User.getInstance().setAppName(getString(R.string.app_id));
        User.getInstance().setDevice(Build.DEVICE + " " + Build.MODEL + " (" + Build.PRODUCT + ")");
        User.getInstance().setVersion("1.1.8");


        // The empty default means an absent key shows the form; any stored key skips it.
        if (!settings.getString("key", "").isEmpty()) {
            User.getInstance().setKey(settings.getString("key", ""));
            User.getInstance().setUserid(settings.getInt("userid", 0));
            User.getInstance().shouldLogin(true);
            onPostLoginResume();
        } else {
            // The fields must be looked up before setCustomFonts and goToLoginMode, which both use
            // them.
            setContentView(R.layout.activity_login);
            nameET = (EditText) findViewById(R.id.login_et_name);
            emailET = (EditText) findViewById(R.id.login_et_email);
            passwordET = (EditText) findViewById(R.id.login_et_password);
            setCustomFonts();
            goToLoginMode();
        }
    }

    private void setCustomFonts() {
        ((TextView) findViewById(R.id.login_label_email)).setTypeface(BAMFonts.getTypeFaceRegular(this));
        ((TextView) findViewById(R.id.login_label_password)).setTypeface(BAMFonts.getTypeFaceRegular(this));
        ((TextView) findViewById(R.id.login_label_name)).setTypeface(BAMFonts.getTypeFaceRegular(this));
        ((TextView) findViewById(R.id.login_continue_btn)).setTypeface(BAMFonts.getTypeFaceRegular(this));
        ((TextView) findViewById(R.id.login_request_account)).setTypeface(BAMFonts.getTypeFaceRegular(this));
        ((TextView) findViewById(R.id.login_forgot_password)).setTypeface(BAMFonts.getTypeFaceRegular(this));
        emailET.setTypeface(BAMFonts.getTypeFaceRegular(this));
        passwordET.setTypeface(BAMFonts.getTypeFaceRegular(this));
        nameET.setTypeface(BAMFonts.getTypeFaceRegular(this));
    }

    private void goToLoginMode() {
        // Begin delayed transition for smooth animations
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The visibility changes that follow are animated; on older systems they apply at
            // once.
            TransitionManager.beginDelayedTransition((ViewGroup) findViewById(R.id.login_root));
        }
        findViewById(R.id.login_label_name).setVisibility(View.GONE);
        findViewById(R.id.login_label_password).setVisibility(View.VISIBLE);
        findViewById(R.id.login_field_divider1).setVisibility(View.GONE);
        findViewById(R.id.login_field_divider2).setVisibility(View.VISIBLE);
        nameET.setVisibility(View.GONE);
        passwordET.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.login_continue_btn)).setText(R.string.str_login_btn);
        ((TextView) findViewById(R.id.login_request_account)).setText(R.string.str_request_account);
    }

    private void goToRequestAccountMode() {
        // Begin delayed transition for smooth animations
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            TransitionManager.beginDelayedTransition((ViewGroup) findViewById(R.id.login_root));
        }
        findViewById(R.id.login_label_name).setVisibility(View.VISIBLE);
        // The password label and field become INVISIBLE, not GONE, so they keep their space, and
        // since isLoginMode tests for VISIBLE this is what marks request mode.
        findViewById(R.id.login_label_password).setVisibility(View.INVISIBLE);
        findViewById(R.id.login_field_divider1).setVisibility(View.VISIBLE);
        findViewById(R.id.login_field_divider2).setVisibility(View.GONE);
        nameET.setVisibility(View.VISIBLE);
        passwordET.setVisibility(View.INVISIBLE);
        ((TextView) findViewById(R.id.login_continue_btn)).setText(R.string.str_request_btn);
        ((TextView) findViewById(R.id.login_request_account)).setText(R.string.dialog_cancel);
    }

    /**
     * The mode is read from the password field's visibility, which only goToLoginMode and
     * goToRequestAccountMode set. Without a layout (a stored key skipped it) it counts as login
     * mode.
     */
    private boolean isLoginMode() {
        return (passwordET == null || passwordET.getVisibility() == View.VISIBLE);
    }

    protected void onPostLoginResume() {
        startActivity(new Intent(this, DownloadActivity.class));
    }

    /**
     * Login mode checks email and password and sends them to LoginTask; request mode checks name
     * and email and sends them, in that order, to RequestLoginTask.
     */
    public void onLoginClick(View view) {
        if (isLoginMode()) {
            if (validateInput(false, true, true)) {
                String email = emailET.getText().toString().trim();
                String pw = passwordET.getText().toString().trim();
                new LoginTask().execute(email, pw);
            }
        } else {
            if (validateInput(true, true, false)) {
                String name = nameET.getText().toString().trim();
                String email = emailET.getText().toString().trim();
                new RequestLoginTask().execute(name, email);
            }
        }
    }

    /**
     * Only the email is checked, whichever mode the form is in.
     */
    public void onForgotClick(View view) {
        if (validateInput(false, true, false)) {
            String email = emailET.getText().toString().trim();
            new ForgotPasswordTask().execute(email);
        }
    }

    public void onRequestClick(View view) {
        if (isLoginMode()) {
            goToRequestAccountMode();
        } else {
            goToLoginMode();
        }
    }

    @Override
    public void onBackPressed() {
        // In request mode back returns to the login form instead of leaving the screen.
        if (!isLoginMode()) {
            goToLoginMode();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Every requested check runs rather than stopping at the first failure, and each failing field
     * takes focus in turn, so the last one wins: an empty password plus a bad email marks both and
     * leaves focus on the email field.
     */
    public boolean validateInput(boolean checkName, boolean checkEmail, boolean checkPassword) {
        boolean success = true;
        if (checkPassword && passwordET.getText().toString().trim().length() < 1) {
            passwordET.setError(getString(R.string.err_field_required));
            passwordET.requestFocus();
            success = false;
        }
        // The matcher gets the raw text, while the tasks are sent the trimmed value.
        if (checkEmail && !Patterns.EMAIL_ADDRESS.matcher(emailET.getText()).matches()) {
            emailET.setError(getString(R.string.err_invalid_email));
            emailET.requestFocus();
            success = false;
        }
        if (checkName && nameET.getText().toString().trim().length() < 1) {
            nameET.setError(getString(R.string.err_field_required));
            nameET.requestFocus();
            success = false;
        }
        return success;
    }



    private class LoginTask extends AsyncTask<String, Integer, String> {
        private ProgressDialog dialog;
        private boolean rememberDetails = false;

        @Override
        protected void onPreExecute() {
            // A non-cancelable dialog blocks input until onPostExecute dismisses it.
            dialog = new ProgressDialog(LoginActivity.this);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) throws ArrayIndexOutOfBoundsException {
            String email = params[0];
            String password = params[1];
            String reply;

            HttpsURLConnection connection = null;
            try {
                URL url = new URL(getString(R.string.url_login));
                connection = (HttpsURLConnection) url.openConnection();
                // Timeouts are in milliseconds: 15 s to connect, 10 s to read.
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                JSONObject obj = new JSONObject();
                obj.put("username", email);
                obj.put("password", password);
                obj.put("version", User.getInstance().getVersion());
                obj.put("os", "ANDROID");
                obj.put("os_version", User.getInstance().getOSVersion());
                obj.put("app", User.getInstance().getAppName());
                obj.put("devicetype", User.getInstance().getDevice());
                obj.put("language", Locale.getDefault().getLanguage());

                // The body is one form field, json, holding the URL-encoded JSON text.
                String payload = "json=" + URLEncoder.encode(obj.toString(), "UTF-8");

                OutputStream os = connection.getOutputStream();
                // After URL-encoding the payload is plain ASCII, so the default charset used by
                // getBytes yields the same bytes as UTF-8.
                os.write(payload.getBytes());
                os.close();
                // Reading the status code sends the request and waits for the reply; a code
                // outside 200 to 299 becomes an "HTTP 404: Not Found" style string that is shown
                // as the error.
                int code = connection.getResponseCode();

                if (code >= 200 && code < 300) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    String line;
                    StringBuilder buffer = new StringBuilder();
                    // readLine drops line breaks, so the lines are joined without separators
                    // before JSON parsing.
                    while ((line = in.readLine()) != null) {
                        buffer.append(line);
                    }
                    in.close();
                    reply = buffer.toString();
                    JSONObject answer = new JSONObject(reply);
                    // A "code" of ok in any case stores key and user id both in the singleton and
                    // in preferences, so the next onCreate skips the form; the reply is then
                    // replaced by the literal "ok" that onPostExecute checks for.
                    if (answer.getString("code").equalsIgnoreCase("ok")) {
                        User.getInstance().setKey(answer.getString("key"));
                        User.getInstance().setUserid(answer.getInt("user_id"));
                        editor.putString("key", answer.getString("key"));
                        editor.putInt("userid", answer.getInt("user_id"));
                        if (rememberDetails) {
                            editor.putString("email", email);
                            editor.putString("password", password);
                        }
                        editor.apply();
                        reply = "ok";
                    } else {
                        // Only an explicit "nok" clears the stored key and user id; any other code
                        // keeps them and gives a generic message.
                        if (answer.getString("code").equalsIgnoreCase("nok")) {
                            Log.e(TAG, "Login failed: " + reply);
                            User.getInstance().setKey("");
                            User.getInstance().setUserid(0);
                            editor.remove("key");
                            editor.remove("userid");
                            editor.apply();
                            reply = getString(R.string.str_incorrect_login);
                        } else {
                            Log.e(TAG, "Login failed: '" + reply + "'");
                            reply = getString(R.string.str_strange_login);
                        }
                    }
                } else {
                    reply = "HTTP " + code + ": " + connection.getResponseMessage();
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "error in login task", e);
                reply = getString(R.string.str_strange_login);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return reply;
        }

        @Override
        protected void onPostExecute(String string) {
            dialog.dismiss();
            // Anything other than "ok" is treated as a message to show in an error dialog.
            if (string.equalsIgnoreCase("ok")) {
                onPostLoginResume();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
                AlertDialog alert = builder.setMessage(string)
                        .setCancelable(true)
                        .setTitle(R.string.str_login_error)
                        .setPositiveButton(R.string.dialog_ok, null)
                        .show();
                // The message view is looked up only after show(), once the dialog has built its
                // views.
                TextView textView = (TextView) alert.findViewById(android.R.id.message);
                textView.setTypeface(BAMFonts.getTypeFaceRegular(getApplicationContext()));
                textView.setGravity(Gravity.CENTER);
            }
        }
    }

    private class ForgotPasswordTask extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog;
        private String email;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(LoginActivity.this);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // The email is taken from strings[0] as passed by onForgotClick.
            email = strings[0];
            String string;
            HttpsURLConnection connection = null;
            try {
                URL url = new URL(getString(R.string.url_forgot));
                connection = (HttpsURLConnection) url.openConnection();
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                JSONObject obj = new JSONObject();
                obj.put("email", email);
                obj.put("version", User.getInstance().getVersion());
                obj.put("os", "ANDROID");
                obj.put("os_version", User.getInstance().getOSVersion());
                obj.put("app", User.getInstance().getAppName());
                obj.put("devicetype", User.getInstance().getDevice());
                obj.put("language", Locale.getDefault().getLanguage());

                String payload = "json=" + URLEncoder.encode(obj.toString(), "UTF-8");

                OutputStream os = connection.getOutputStream();
                os.write(payload.getBytes());
                os.close();
                int code = connection.getResponseCode();

                if (code >= 200 && code < 300) {

                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    String line;
                    StringBuilder buffer = new StringBuilder();
                    while ((line = in.readLine()) != null) {
                        buffer.append(line);
                    }
                    in.close();
                    String reply = buffer.toString();
                    JSONObject answer = new JSONObject(reply);
                    if (answer.getString("code").equalsIgnoreCase("ok")) {
                        // On success the message is formatted with the submitted email.
                        string = getString(R.string.login_forgot_password_email_sent, email);
                    } else {
                        Log.e(TAG, "Forgot password failed. Response: " + answer);
                        // Any code other than ok gives the failure message, and the reply is
                        // logged.
                        string = getString(R.string.login_forgot_password_failed);
                    }
                } else {
                    string = "HTTP " + code + ": " + connection.getResponseMessage();
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "error in forgot password task", e);
                string = getString(R.string.str_strange_login);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return string;
        }

        @Override
        protected void onPostExecute(String string) {
            dialog.dismiss();
            // Success and failure are both shown in the same dialog; only the text differs.
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            AlertDialog alert = builder.setMessage(string)
                    .setCancelable(true)
                    .setPositiveButton(R.string.dialog_ok, null)
                    .show();
            TextView textView = (TextView) alert.findViewById(android.R.id.message);
            textView.setTypeface(BAMFonts.getTypeFaceRegular(getApplicationContext()));
            textView.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Sends an account request for a name and email and, on success, returns the form to login
     * mode.
     */
    private class RequestLoginTask extends AsyncTask<String, Void, String> {
        private ProgressDialog dialog;
        private String name;
        private String email;

        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(LoginActivity.this);
            dialog.setIndeterminate(true);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            // Arguments arrive as name then email, the order onLoginClick uses.
            name = strings[0];
            email = strings[1];
            String string;
            HttpsURLConnection connection = null;
            try {
                URL url = new URL(getString(R.string.url_request));
                connection = (HttpsURLConnection) url.openConnection();
                connection.setReadTimeout(10000);
                connection.setConnectTimeout(15000);
                connection.setDoOutput(true);
                connection.setDoInput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");

                JSONObject obj = new JSONObject();
                obj.put("email", email);
                obj.put("name", name);
                obj.put("version", User.getInstance().getVersion());
                obj.put("os", "ANDROID");
                obj.put("os_version", User.getInstance().getOSVersion());
                obj.put("app", User.getInstance().getAppName());
                obj.put("devicetype", User.getInstance().getDevice());
                obj.put("language", Locale.getDefault().getLanguage());

                String payload = "json=" + URLEncoder.encode(obj.toString(), "UTF-8");

                OutputStream os = connection.getOutputStream();
                os.write(payload.getBytes());
                os.close();
                int code = connection.getResponseCode();

                if (code >= 200 && code < 300) {

                    BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                    String line;
                    StringBuilder buffer = new StringBuilder();
                    while ((line = in.readLine()) != null) {
                        buffer.append(line);
                    }
                    in.close();
                    String reply = buffer.toString();
                    JSONObject answer = new JSONObject(reply);
                    if (answer.getString("code").equalsIgnoreCase("ok")) {
                        string = getString(R.string.login_request_email_sent, email);
                    } else {
                        Log.e(TAG, "Request account failed. Response: " + answer);
                        // A failed request shows the same failure string the password reset uses.
                        string = getString(R.string.login_forgot_password_failed);
                    }
                } else {
                    string = "HTTP " + code + ": " + connection.getResponseMessage();
                }
            } catch (IOException | JSONException e) {
                Log.e(TAG, "error in forgot password task", e);
                string = getString(R.string.str_strange_login);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return string;
        }

        @Override
        protected void onPostExecute(String string) {
            dialog.dismiss();
            boolean success = (string.equals(getString(R.string.login_request_email_sent, email)));
            if (success) {
                // The form goes back to login mode before the dialog opens, so the user can sign
                // in once the account exists.
                goToLoginMode();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this);
            AlertDialog alert = builder.setMessage(string)
                    .setCancelable(true)
                    .setPositiveButton(R.string.dialog_ok, null)
                    .show();
            TextView textView = (TextView) alert.findViewById(android.R.id.message);
            textView.setTypeface(BAMFonts.getTypeFaceRegular(getApplicationContext()));
            textView.setGravity(Gravity.CENTER);
        }
    }
}
