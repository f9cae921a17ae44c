package com.evririo.nl.mobile.bamintict.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Hands a PDF from the app's files to the device's PDF viewer, with a read grant.
 */
public class PdfHandler {
    private final Activity activity;

    public PdfHandler(Activity activity) {
        this.activity = activity;
    }

    public void openPdf(String path) {
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        activity.startActivity(intent);
    }
}
