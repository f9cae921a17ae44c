package com.evririo.nl.mobile.bamintict.touchview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.io.File;
import java.io.FileInputStream;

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
		new ImageLoadTask().execute(imageFile);
	}

	/**
	 * Decodes the first file while the progress bar follows the bytes read, then shows the bitmap.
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
			Bitmap bm = null;
			try
			{
				FileInputStream fis = new FileInputStream(files[0]);
				InputStreamWrapper bis = new InputStreamWrapper(fis, 8192, files[0].length());
				bis.setProgressListener(new InputStreamWrapper.InputStreamProgressListener()
				{
					@Override
					public void onProgress(float progressValue, long bytesLoaded, long bytesTotal)
					{
						publishProgress((int) (100 * progressValue));
					}
				});
				bm = BitmapFactory.decodeStream(bis);
				bis.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			}
			return bm;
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
			mImageView.setVisibility(bitmap == null ? GONE : VISIBLE);
		}
	}
}
