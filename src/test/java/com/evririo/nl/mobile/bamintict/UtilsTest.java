/*
 * Covers three helpers: text written and read back through Utils, BitmapScaler.SizedBitmap fitting
 * and cropping a picture, and RoundedImageView drawing the source named in an attribute set. The
 * test pictures come from picture() as two-colour PNGs, so the colour at a corner shows which part
 * of the source a crop kept. NATIVE graphics mode makes drawing and pixel reads real.
 */
package com.evririo.nl.mobile.bamintict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.evririo.nl.mobile.bamintict.utils.BitmapScaler;
import com.evririo.nl.mobile.bamintict.utils.Utils;
import com.evririo.nl.mobile.bamintict.widgets.RoundedImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/** The helpers in utils and widgets: text files, cropped bitmaps and rounded images. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writtenTextReadsBack() throws Exception {
        File file = tmp.newFile("note.txt");
        // readFile returns the text with a trailing "\n", so the expected value has one. The é
        // checks that a non-ASCII character survives the round trip.
        Utils.writeFile(file, "Café news");
        assertEquals("Café news\n", Utils.readFile(file));
    }

    /** A PNG whose first half (top, or left when wide) is red and the rest blue. */
    private String picture(int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        Canvas canvas = new Canvas(bitmap);
        // For 100×200 the clip is 0,0 to 100,100, which is the top half. For 200×100 it is also
        // 0,0 to 100,100, which is the left half.
        canvas.clipRect(0, 0, width > height ? width / 2 : width, width > height ? height : height / 2);
        canvas.drawColor(Color.RED);
        // newFile() with no name makes a unique file on each call, so several pictures can exist
        // in one test.
        File file = tmp.newFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getPath();
    }

    @Test
    public void sizedBitmapFitsOneSideAndCropsTheOther() throws Exception {
        // tall: fitted to the width, the bottom rows kept
        Bitmap tall = BitmapScaler.SizedBitmap(picture(100, 200), 50, 50);
        assertEquals(Color.BLUE, tall.getPixel(0, 0));
        assertEquals(Color.BLUE, tall.getPixel(49, 49));
        // wide: fitted to the height, the left part kept
        Bitmap wide = BitmapScaler.SizedBitmap(picture(200, 100), 50, 50);
        assertEquals(Color.RED, wide.getPixel(0, 0));
        assertEquals(Color.RED, wide.getPixel(49, 49));

        // A path with no file behind it gives null instead of an exception.
        assertNull(BitmapScaler.SizedBitmap(new File(tmp.getRoot(), "missing.png").getPath(), 50, 50));
    }

    @Test
    public void roundedImageShowsItsSourceFromTheLayout() {
        RoundedImageView view = new RoundedImageView(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.src, "@drawable/icon_notification").build());
        // Measuring and laying out at exactly 20×20 gives the view a size before it is drawn into
        // the 20×20 bitmap.
        view.measure(View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 20, 20);
        Bitmap shot = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(shot));
        Bitmap source = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // Only the centre is compared: the pixel drawn at 10,10 must equal the source bitmap's own
        // centre pixel.
        assertEquals(source.getPixel(source.getWidth() / 2, source.getHeight() / 2), shot.getPixel(10, 10));
    }
}
