package com.evririo.nl.mobile.bamintict.touchview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.util.AttributeSet;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * The Class FileTouchImageView. Used to set a Bitmap from a file
 */
public class FileTouchImageView extends UrlTouchImageView
{

	/**
	 * widthInt always holds the longer screen side and heightInt the shorter, whatever the
	 * orientation: a 1080x1920 portrait screen gives widthInt 1920 and heightInt 1080.
	 */
	private int widthInt, heightInt;

	/**
	 * Instantiates a new file touch image view.
	 * 
	 * @param ctx
	 *            the context
	 */
	public FileTouchImageView(Context ctx)
	{
		super(ctx);
		// work only with Screen width. NOT ORIENTATION
		if (ctx.getResources().getDisplayMetrics().widthPixels > ctx.getResources().getDisplayMetrics().heightPixels)
		{
			// Equal sides take the else branch, which gives the same values.
			widthInt = ctx.getResources().getDisplayMetrics().widthPixels;
			heightInt = ctx.getResources().getDisplayMetrics().heightPixels;
		} else
		{
			widthInt = ctx.getResources().getDisplayMetrics().heightPixels;
			heightInt = ctx.getResources().getDisplayMetrics().widthPixels;
		}
	}

	/**
	 * Instantiates a new file touch image view.
	 * 
	 * @param ctx
	 *            the context
	 * @param attrs
	 *            the attrs
	 */
	public FileTouchImageView(Context ctx, AttributeSet attrs)
	{
		super(ctx, attrs);
		// work only with Screen width. NOT ORIENTATION
		if (ctx.getResources().getDisplayMetrics().widthPixels > ctx.getResources().getDisplayMetrics().heightPixels)
		{
			widthInt = ctx.getResources().getDisplayMetrics().widthPixels;
			heightInt = ctx.getResources().getDisplayMetrics().heightPixels;
		} else
		{
			widthInt = ctx.getResources().getDisplayMetrics().heightPixels;
			heightInt = ctx.getResources().getDisplayMetrics().widthPixels;
		}
	}

	/**
	 * Sets the url.
	 * 
	 * @param imagePath
	 *            the new url
	 */
	@Override
	public void setUrl(File imagePath)
	{
		// Decoding runs in the inner ImageLoadTask below, which shadows the parent's task class.
		new ImageLoadTask().execute(imagePath);
	}

	/**
	 * Decodes a local file and downsamples it towards the widthInt by heightInt box.
	 */
	public class ImageLoadTask extends UrlTouchImageView.ImageLoadTask
	{
		/**
		 * Returns null when the file cannot be opened or decoded; the exception is only printed.
		 * Only the first file is used.
		 */
		@Override
		protected Bitmap doInBackground(File... file)
		{
			Bitmap bm = null;
			FileInputStream fis = null;
			try
			{
				// The first pass reads only the header dimensions, so no pixels are allocated just
				// to measure.
				BitmapFactory.Options outDimens = getBitmapDimensions(file[0]);

				// get Resized newsize for bitmap
				Point reSize = getReSize(outDimens);

				// determine how much to scale down the image
				float sampleSize = calculateSampleSize(outDimens.outWidth, outDimens.outHeight, reSize.x, reSize.y);

				// The float ratio is rounded for inSampleSize: 4000x3000 on a 1920x1080 box
				// resizes to 1440x1080, a ratio of about 2.78, so the sample size is 3.
				BitmapFactory.Options outBitmap = new BitmapFactory.Options();

				outBitmap.inJustDecodeBounds = false;

				outBitmap.inInputShareable = true;

				fis = new FileInputStream(file[0]);

				// The file length is passed so the wrapper can report progress against the whole
				// file.
				InputStreamWrapper bis = new InputStreamWrapper(fis, 8192, file[0].length());

				bis.setProgressListener(new InputStreamWrapper.InputStreamProgressListener()
				{
					@Override
					public void onProgress(float progressValue, long bytesLoaded, long bytesTotal)
					{
						// The fraction is turned into a percent, e.g. 0.42 becomes 42.
						publishProgress((int) (100 * progressValue));
					}
				});

				// A ratio of 1 or below would mean enlarging, which inSampleSize cannot do, so it
				// is held at 1.
				if (sampleSize > 1f)
				{
					outBitmap.inSampleSize = Math.round(sampleSize);
					bm = BitmapFactory.decodeStream(bis, null, outBitmap);

				} else
				{
					outBitmap.inSampleSize = 1;
					bm = BitmapFactory.decodeStream(bis, null, outBitmap);
				}

				bis.close();
				fis.close();
			} catch (Exception e)
			{
				e.printStackTrace();
			} finally
			{
				// Closed again when decoding failed before the closes above
				try
				{
					if (fis != null) fis.close();
				} catch (IOException e)
				{
				}
			}

			return bm;
		}

		/**
		 * Target size that keeps the aspect ratio: larger images shrink to fit inside the box,
		 * smaller ones grow until they cover it.
		 */
		private Point getReSize(BitmapFactory.Options outDimens)
		{
			float ratio;
			Point thenewsize = new Point();

			if (outDimens.outWidth <= widthInt && outDimens.outHeight <= heightInt)
			{
				// bitmap width and height smaller than screen width and height

				if (outDimens.outWidth >= widthInt && outDimens.outHeight >= heightInt)
				{
					// bitmap width and height is larger or equal to screen
					// width and height
					thenewsize.x = outDimens.outWidth;
					// Reached only when the bitmap matches the box exactly, because the outer test
					// already caps both sides.
					thenewsize.y = outDimens.outHeight;
				} else
				{
					// bitmap size is smaller than screen width and height
					// bitmap width and height smaller than screen width and
					// height
					if (outDimens.outWidth < widthInt && outDimens.outHeight >= heightInt)
					{
						// bitmap height greater than screen height,

						// determine how much to scale down the image
						ratio = (float) outDimens.outHeight / (float) heightInt;
						// Here the height equals heightInt, so ratio is 1 and the size is kept.
						thenewsize.x = (int) ((float) outDimens.outWidth / ratio);
						thenewsize.y = heightInt;

					} else if (outDimens.outHeight < heightInt && outDimens.outWidth >= widthInt)
					{
						// bitmap width greater than screen width,

						// determine how much to scale down the image
						ratio = (float) outDimens.outWidth / (float) widthInt;
						thenewsize.x = widthInt;
						thenewsize.y = (int) ((float) outDimens.outHeight / ratio);

					} else
					{
						// if bitmap is too small, keep using bigger ratio to
						// make image bigger
						ratio = (float) outDimens.outWidth / (float) widthInt;
						float ratioheight = (float) outDimens.outHeight / (float) heightInt;

						// Dividing by the smaller ratio gives the larger enlargement: 960x270 on a
						// 1920x1080 box becomes 3840x1080.
						if (ratio < ratioheight)
						{
							thenewsize.x = (int) ((float) outDimens.outWidth / ratio);
							thenewsize.y = (int) ((float) outDimens.outHeight / ratio);
						} else if (ratioheight < ratio)
						{
							thenewsize.x = (int) ((float) outDimens.outWidth / ratioheight);
							thenewsize.y = (int) ((float) outDimens.outHeight / ratioheight);
						} else
						{
							// width and height is same
							thenewsize.x = (int) ((float) outDimens.outWidth / ratio);
							thenewsize.y = (int) ((float) outDimens.outHeight / ratio);

						}

					}

				}
			} else
			{
				// bitmap width larger than screen width or height larger than
				// screen height
				if (outDimens.outWidth > widthInt && outDimens.outHeight <= heightInt)
				{
					// bitmap width greater than screen width,

					// determine how much to scale down the image
					ratio = (float) outDimens.outWidth / (float) widthInt;
					thenewsize.x = widthInt;
					thenewsize.y = (int) ((float) outDimens.outHeight / ratio);

				} else if (outDimens.outHeight > heightInt && outDimens.outWidth <= widthInt)
				{
					// bitmap height greater than screen height,

					// determine how much to scale down the image
					ratio = (float) outDimens.outHeight / (float) heightInt;
					thenewsize.x = (int) ((float) outDimens.outWidth / ratio);
					thenewsize.y = heightInt;
				} else
				{
					// bitmap height and width greater than screen height and
					// width,

					// keep using smaller ratio to make image smaller
					ratio = (float) outDimens.outWidth / (float) widthInt;
					float ratioheight = (float) outDimens.outHeight / (float) heightInt;

					// Dividing by the larger ratio keeps both sides inside the box: 4000x3000 on
					// 1920x1080 becomes 1440x1080.
					if (ratio > ratioheight)
					{
						thenewsize.x = (int) ((float) outDimens.outWidth / ratio);
						thenewsize.y = (int) ((float) outDimens.outHeight / ratio);
					} else if (ratioheight > ratio)
					{
						thenewsize.x = (int) ((float) outDimens.outWidth / ratioheight);
						thenewsize.y = (int) ((float) outDimens.outHeight / ratioheight);
					} else
					{
						// width and height is same
						thenewsize.x = (int) ((float) outDimens.outWidth / ratio);
						thenewsize.y = (int) ((float) outDimens.outHeight / ratio);
					}

				}
			}
			return thenewsize;
		}

		private BitmapFactory.Options getBitmapDimensions(File file) throws FileNotFoundException, IOException
		{
			BitmapFactory.Options outDimens = new BitmapFactory.Options();

			// Only outWidth and outHeight are filled; no bitmap is returned in this mode.
			outDimens.inJustDecodeBounds = true;

			InputStream is = new FileInputStream(file);
			BitmapFactory.decodeStream(is, null, outDimens);
			is.close();
			return outDimens;
		}

		/**
		 * When the source exceeds the target on either side, the smaller of the two ratios is
		 * returned, otherwise the larger one. A result below 1 means the source is smaller than
		 * the target.
		 */
		private float calculateSampleSize(int width, int height, int targetWidth, int targetHeight)
		{
			float inSampleSize = 1;
			if ((height > targetHeight || width > targetWidth))
			{
				float heightRatio = (float) height / (float) targetHeight;
				float widthRatio = (float) width / (float) targetWidth;

				if (heightRatio < widthRatio)
					inSampleSize = heightRatio;
				else
					inSampleSize = widthRatio;
			} else
			{

				float heightRatio = (float) height / (float) targetHeight;
				float widthRatio = (float) width / (float) targetWidth;

				if (heightRatio > widthRatio)
					inSampleSize = heightRatio;
				else
					inSampleSize = widthRatio;
			}
			return inSampleSize;
		}

	}
}
