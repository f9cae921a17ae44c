/*
 * Static helpers for window setup and file work: one lets an activity draw under the status bar,
 * one pair computes and checks an MD5 over a text field followed by the start of a file, and the
 * rest read and write text. The digest covers at most 8 MiB including the field text, so a stored
 * checksum matches only if it was made over the same field and the same capped content. Most open
 * and read failures are logged and turned into null or false, while calculateMD5 rethrows read
 * errors as RuntimeException.
 */
package com.evririo.nl.mobile.bamintict.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
    private final static String TAG = "MD5";

    @SuppressLint("InlinedApi")
    public static void setFullScreen(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            activity.getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
            } else {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

        }
    }

    /**
     * Hex case is ignored, so upper- and lower-case checksums both match; empty input or a failed
     * digest gives false, but a read error inside calculateMD5 escapes as a RuntimeException.
     */
    public static boolean checkMD5(String md5, File updateFile, String tofield) {
        boolean valid;
        if (TextUtils.isEmpty(md5) || updateFile == null) {
            Log.e(TAG, "MD5 string empty or updateFile null");
            return false;
        }

        final String calculatedDigest = calculateMD5(updateFile, tofield);
        if (calculatedDigest == null) {
            Log.e(TAG, "calculatedDigest null");
            return false;
        }

        valid = calculatedDigest.equalsIgnoreCase(md5);

        return valid;
    }

    /**
     * Hashes the UTF-8 bytes of filetofield, then file bytes until 8388608 bytes in total have
     * been fed, and returns 32 lowercase hex characters, or null if MD5 is unavailable or the file
     * cannot be opened.
     */
    public static String calculateMD5(final File updateFile, final String filetofield) {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            Log.e(TAG, "Exception while getting digest", e);
            return null;
        }

        // Hash the field text first; it counts towards the 8 MiB limit
        int maxSize = 8388608;
        int sizelocal = 0;
        try {
            digest.update(filetofield.getBytes("UTF-8"), 0, filetofield.getBytes("UTF-8").length);
            sizelocal += filetofield.getBytes("UTF-8").length;
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        }
        InputStream is;
        try {
            is = new FileInputStream(updateFile);
        } catch (FileNotFoundException e) {
            Log.e(TAG, "Exception while getting FileInputStream", e);
            return null;
        }

        byte[] buffer = new byte[8192];
        byte[] lastbuffer;
        try {
            int read;
            // sizelocal advances by a whole buffer on each pass; once the next full buffer would
            // pass the cap, a last buffer sized to the remaining room is read once and the loop
            // ends. Example with 10 bytes of field text and full reads: 1023 buffers bring
            // sizelocal to 8380426, then the last buffer holds 8388608 - 8380426 = 8182 bytes, for
            // 8388608 in total.
            while ((sizelocal) <= maxSize) {
                if ((sizelocal + buffer.length) > maxSize) {
                    lastbuffer = new byte[maxSize - sizelocal];
                    read = is.read(lastbuffer);
                    if (read > 0) {
                        digest.update(lastbuffer, 0, read);
                    }
                    break;
                } else {
                    read = is.read(buffer);
                    if (read > 0) {
                        digest.update(buffer, 0, read);
                    }
                }
                // A non-positive read ends the loop, which is how files shorter than the cap
                // finish.
                if (read <= 0) {
                    break;
                }
                sizelocal += buffer.length;
            }
            byte[] md5sum = digest.digest();

            // Signum 1 reads the 16 digest bytes as an unsigned number, and toString(16) drops
            // leading zeros, so a digest whose first byte is 0x0a gives 31 digits until the
            // padding restores the leading 0.
            final BigInteger bigInt = new BigInteger(1, md5sum);
            String output = bigInt.toString(16);
            // Fill to 32 chars
            output = String.format("%32s", output).replace(' ', '0');
            return output;
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, "Exception on closing MD5 input stream", e);
            }
        }
    }

    /**
     * Each line is followed by "\n", so line endings become "\n" and a final newline is added even
     * when the input had none; the stream is closed only when forceClose is true, otherwise the
     * caller still owns it.
     */
    public static String readStream(InputStream inputStream,
                                    boolean forceClose) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream));
            String line;
            StringBuilder content = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                content.append(line).append("\n");
            }
            return content.toString();
        } finally {
            if (reader != null && forceClose) {
                try {
                    reader.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Decodes the file as UTF-8 and appends "\n" after every line, and an empty file yields an
     * empty string.
     */
    public static String readFile(File exportFile) {
        StringBuilder buffer = new StringBuilder();
        FileInputStream fIn = null;
        try {
            fIn = new FileInputStream(exportFile);
            BufferedReader myReader = new BufferedReader(new InputStreamReader(fIn, "UTF-8"));
            String readString;
            while ((readString = myReader.readLine()) != null) {
                buffer.append(readString).append("\n");
            }
        } catch (IOException e) {
            Log.e("Util", "Error reading file " + exportFile, e);
            // null, so a failed read is not taken for the file's text
            return null;
        } finally {
            if (fIn != null) {
                try {
                    fIn.close();
                } catch (IOException e) {
                }
            }
        }
        return buffer.toString();
    }

    /**
     * Replaces any existing content with the UTF-8 bytes of c; write errors are only logged, so
     * the caller cannot tell whether the file was written.
     */
    public static void writeFile(File exportFile, String c) {
        FileOutputStream fout = null;
        try {
            fout = new FileOutputStream(exportFile);
            DataOutputStream dout = new DataOutputStream(fout);
            dout.write(c.getBytes("UTF-8"));
            dout.close();
        } catch (IOException e) {
            Log.e("Util", "Error writing to file " + exportFile, e);
        } finally {
            if (fout != null) {
                try {
                    fout.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
