package com.evririo.nl.mobile.bamintict;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

/**
 * Test helper: runs the back-end stand-in (stubs/server) as its own process, fresh for each caller,
 * and reads what it keeps.
 */
final class Backend {
    static final File STATE = new File("target/backend-state");
    private static final String PROCESS = "backend.process";

    private Backend() {
    }

    /** Starts the stand-in with empty state, stopping the one a previous test started. */
    static synchronized void fresh() throws Exception {
        stop();
        if (STATE.exists()) {
            try (Stream<java.nio.file.Path> paths = Files.walk(STATE.toPath())) {
                paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
            }
        }
        String stubs = System.getProperty("stubs.dir", "stubs");
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                stubs + "/server/BackendServer.java", stubs + "/server/content", STATE.getPath())
                .inheritIO().start();
        System.getProperties().put(PROCESS, process);
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket ignored = new Socket("localhost", 443)) {
                return;
            } catch (Exception e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }

    /** Stops the stand-in, so the back-end can't be reached. */
    static synchronized void stop() throws InterruptedException {
        Process old = (Process) System.getProperties().remove(PROCESS);
        if (old != null) {
            old.destroy();
            old.waitFor();
        }
    }

    /** What the stand-in keeps: requests, categories, tokens and forms. */
    static JSONObject state() throws Exception {
        File file = new File(STATE, "state.json");
        return new JSONObject(file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "{}");
    }

    /** The message of the latest alert, once one other than a progress dialog shows. */
    static String dialogMessage() throws InterruptedException {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits until every AsyncTask queued on the serial executor so far has run, then idles. */
    static void drainAsyncTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(20, TimeUnit.SECONDS);
        waitFor(() -> true);
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }
}
