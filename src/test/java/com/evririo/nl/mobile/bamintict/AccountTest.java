/*
 * Tests the login screen under Robolectric, each against a freshly started back-end process with
 * empty state. They type into the form, click its buttons, pump the main looper until a started
 * activity or an alert appears, then check the shared preferences, the user singleton, the views
 * and the state the back-end writes to disk.
 */
package com.evririo.nl.mobile.bamintict;

import static com.evririo.nl.mobile.bamintict.Backend.dialogMessage;
import static com.evririo.nl.mobile.bamintict.Backend.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.evririo.nl.mobile.bamintict.data.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Log in, request an account, reset a password, a stored key. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    private Activity login;

    @Before
    public void setUp() throws Exception {
        // A fresh back-end per test, so requests and tokens left by earlier tests are not seen.
        Backend.fresh();
        login = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private void type(int id, String text) {
        ((EditText) login.findViewById(id)).setText(text);
    }

    @Test
    public void logInStoresKeyAndOpensDownload() throws Exception {
        type(R.id.login_et_email, "demo@example.com");
        type(R.id.login_et_password, "demo123");
        login.findViewById(R.id.login_continue_btn).performClick();
        // The next screen does not start at once, so the looper is pumped until one is queued;
        // peek leaves it in place for getNextStartedActivity.
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(DownloadActivity.class.getName(), next.getComponent().getClassName());
        String key = login.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getString("key", "");
        // The stored key must be 32 characters and match the one the user singleton holds, with
        // user id 7 saved beside it.
        assertEquals(32, key.length());
        assertEquals(key, User.getInstance().getKey());
        assertEquals(7, login.getSharedPreferences("Prefs", Context.MODE_PRIVATE).getInt("userid", 0));
    }

    @Test
    public void wrongPasswordShowsIncorrectLogin() throws Exception {
        type(R.id.login_et_email, "demo@example.com");
        type(R.id.login_et_password, "wrong");
        login.findViewById(R.id.login_continue_btn).performClick();
        // dialogMessage waits for an alert that is not a progress dialog, so the error text is
        // read after any busy indicator.
        assertEquals(login.getString(R.string.str_incorrect_login), dialogMessage());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void badFieldsGetErrorsAndNothingIsSent() {
        type(R.id.login_et_email, "not an email");
        login.findViewById(R.id.login_continue_btn).performClick();
        assertNotNull(((EditText) login.findViewById(R.id.login_et_email)).getError());
        assertNotNull(((EditText) login.findViewById(R.id.login_et_password)).getError());
        // No dialog at all shows the invalid fields stopped the request before any progress dialog
        // could open.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void requestAccountSendsNameAndEmailAndReturnsToLogin() throws Exception {
        login.findViewById(R.id.login_request_account).performClick();
        assertEquals(android.view.View.VISIBLE, login.findViewById(R.id.login_et_name).getVisibility());
        // An ampersand in the name and a plus in the address check that both reach the back-end
        // without being altered by form or URL encoding.
        type(R.id.login_et_name, "Jan & Co");
        type(R.id.login_et_email, "new+news@example.com");
        login.findViewById(R.id.login_continue_btn).performClick();

        assertEquals(login.getString(R.string.login_request_email_sent, "new+news@example.com"), dialogMessage());
        assertEquals(android.view.View.VISIBLE, login.findViewById(R.id.login_et_password).getVisibility());
        // The first request the back-end recorded, read from its state file.
        JSONObject request = Backend.state().getJSONArray("requests").getJSONObject(0);
        assertEquals("new+news@example.com", request.getString("email"));
        assertEquals("Jan & Co", request.getString("name"));
    }

    @Test
    public void backInRequestModeReturnsToLoginMode() {
        login.findViewById(R.id.login_request_account).performClick();
        login.onBackPressed();
        assertEquals(login.getString(R.string.str_login_btn),
                ((TextView) login.findViewById(R.id.login_continue_btn)).getText().toString());
        // Back in request mode switches the button text back to login and must not finish the
        // activity.
        assertEquals(false, login.isFinishing());
    }

    @Test
    public void forgotPasswordNamesTheEmail() throws Exception {
        type(R.id.login_et_email, "demo@example.com");
        login.findViewById(R.id.login_forgot_password).performClick();
        assertEquals(login.getString(R.string.login_forgot_password_email_sent, "demo@example.com"), dialogMessage());
    }

    @Test
    public void forgotPasswordForUnknownEmailFails() throws Exception {
        type(R.id.login_et_email, "nobody@example.com");
        login.findViewById(R.id.login_forgot_password).performClick();
        assertEquals(login.getString(R.string.login_forgot_password_failed), dialogMessage());
    }

    @Test
    public void storedKeySkipsLoginScreen() {
        RuntimeEnvironment.getApplication().getSharedPreferences("Prefs", Context.MODE_PRIVATE).edit()
                .putString("key", "stored").putInt("userid", 7).commit();
        // A second login screen built with a key already stored goes straight to the download
        // screen without inflating the form.
        Activity second = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(DownloadActivity.class.getName(),
                shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        assertNull(second.findViewById(R.id.login_et_email));
        assertEquals("stored", User.getInstance().getKey());
        // back from the download screen to this blank one, and back again, leaves
        second.onBackPressed();
        // Finishing here shows the blank screen does not stay on the back stack.
        assertTrue(second.isFinishing());
    }
}
