/*
 * Tests the sums that Utils.checkMD5 and Utils.calculateMD5 give for synced files. The expected
 * sum is built by hand: it hashes the target path text first and the file bytes after it. A second
 * test writes three files that differ only before or past an 8 MiB mark, which shows where hashing
 * stops.
 */
package com.evririo.nl.mobile.bamintict;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evririo.nl.mobile.bamintict.utils.Utils;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;

/** The md5 check that decides which files a sync fetches again. */
@RunWith(RobolectricTestRunner.class)
public class Md5Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File write(String name, byte[] bytes) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), bytes);
        return file;
    }

    @Test
    public void md5CoversTheToTextAndTheBytes() throws Exception {
        File file = write("a.png", "picture".getBytes("UTF-8"));
        MessageDigest digest = MessageDigest.getInstance("MD5");
        // The path goes into the digest before the content, so the sum is MD5 of "img/a.png"
        // followed by "picture". For that reason the same file checked as "img/b.png" must fail.
        digest.update("img/a.png".getBytes("UTF-8"));
        // BigInteger drops leading zero digits, so a digest whose first byte is 0x0f prints only
        // 31 hex digits. Formatting with %32s pads it with spaces, and the replace turns those
        // into zeros. The upper-case copy passed in the next call shows the check ignores case.
        String expected = String.format("%32s", new BigInteger(1, digest.digest("picture".getBytes("UTF-8"))).toString(16)).replace(' ', '0');

        assertTrue(Utils.checkMD5(expected.toUpperCase(), file, "img/a.png"));
        assertFalse("another place gives another sum", Utils.checkMD5(expected, file, "img/b.png"));
        assertFalse(Utils.checkMD5("", file, "img/a.png"));
    }

    @Test
    public void onlyTheFirstEightMebibytesCount() throws Exception {
        // 8388608 is 8 × 1024 × 1024, and the array starts as all zeros. Files.write saves the
        // bytes as they are at that moment, but the same array is edited between writes, so the
        // third file holds both changes.
        byte[] bytes = new byte[8388608 + 100];
        File first = write("first.bin", bytes);
        bytes[8388608 + 50] = 1;
        File changedPastCap = write("second.bin", bytes);
        bytes[100] = 1;
        File changedBeforeCap = write("third.bin", bytes);

        String sum = Utils.calculateMD5(first, "big.bin");
        assertEquals(sum, Utils.calculateMD5(changedPastCap, "big.bin"));
        assertFalse(sum.equals(Utils.calculateMD5(changedBeforeCap, "big.bin")));
    }
}
