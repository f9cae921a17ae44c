/*
 * Resolves the launcher entry the way a home screen would, opens that activity and checks the
 * login form in its start state. It then renders the window to a PNG under target/screens. NATIVE
 * graphics mode makes the draw calls produce real pixels, so the saved image shows the screen as
 * drawn.
 */
package com.evririo.nl.mobile.bamintict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as the launcher does and saves the first screen to target/screens/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartAppTest {

    @Test
    public void launcherShowsLoginScreen() throws Exception {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The first activity matching MAIN with the LAUNCHER category in this package must be
        // LoginActivity. An empty result list would throw on get(0).
        ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        assertEquals(LoginActivity.class.getName(), info.activityInfo.name);

        Activity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertEquals(activity.getString(R.string.str_login_btn),
                ((TextView) activity.findViewById(R.id.login_continue_btn)).getText().toString());
        // In the start state only the password field shows and the name field is gone.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.login_et_password).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.login_et_name).getVisibility());
        // A non-empty file is the only check made on the image itself.
        assertTrue(screenshot(activity, "start").length() > 0);
    }

    /** Draws the activity's window into target/screens/NAME.png. */
    static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view has its laid-out size only after setup(). Bitmap.createBitmap throws if
        // either side is zero.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative, so the file lands under the working directory of the test run.
        // mkdirs creates the folder on first use.
        File file = new File("target/screens", name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
