/*
 * Stacks a zoomable image view and a horizontal progress bar in one layout, both hidden at first.
 * Loading a file runs a background task: the bar shows at 0, the file is decoded off the main
 * thread, then the bar hides and the image shows only if a bitmap came back.
 */
package com.evririo.nl.mobile.bamintict.touchview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;

/**
 * A zoomable image with a progress bar that shows while the picture file is decoded.
 */
public class UrlTouchImageView extends RelativeLayout
{
	protected ProgressBar mProgressBar;
	protected TouchImageView mImageView;

	public UrlTouchImageView(Context ctx)
	{
		super(ctx);
		init(ctx);
	}

	public UrlTouchImageView(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
		init(ctx);
	}

	private void init(Context ctx)
	{
		mImageView = new TouchImageView(ctx);
		mImageView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		mImageView.setVisibility(GONE);
		addView(mImageView);

		mProgressBar = new ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal);
		LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(CENTER_VERTICAL);
		// 30 density-independent pixels converted to pixels, e.g. 60 at density 2.
		int margin = (int) (30 * ctx.getResources().getDisplayMetrics().density);
		params.setMargins(margin, 0, margin, 0);
		mProgressBar.setLayoutParams(params);
		mProgressBar.setIndeterminate(false);
		mProgressBar.setMax(100);
		mProgressBar.setVisibility(GONE);
		addView(mProgressBar);
	}

	/**
	 * Loads the picture file; null clears the picture.
	 */
	public void setUrl(File imageFile)
	{
		// execute queues tasks on the serial executor, so with several calls the last one queued
		// is shown last.
		new ImageLoadTask().execute(imageFile);
	}

	/**
	 * Decodes the first file, then shows the bitmap; subclasses report progress while they read.
	 */
	public class ImageLoadTask extends AsyncTask<File, Integer, Bitmap>
	{
		@Override
		protected void onPreExecute()
		{
			mProgressBar.setProgress(0);
			mProgressBar.setVisibility(VISIBLE);
		}

		@Override
		protected Bitmap doInBackground(File... files)
		{
			// Only the first file is used; a null file skips decoding and yields a null bitmap.
			return files[0] == null ? null : BitmapFactory.decodeFile(files[0].getPath());
		}

		@Override
		protected void onProgressUpdate(Integer... values)
		{
			mProgressBar.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(Bitmap bitmap)
		{
			mProgressBar.setVisibility(GONE);
			mImageView.setImageBitmap(bitmap);
			// A null result hides the image, leaving just the empty layout after a failed decode
			// or a null file.
			mImageView.setVisibility(bitmap == null ? GONE : VISIBLE);
		}
	}
}
