/*
 * Shows a bitmap through an image matrix that pinch and drag gestures edit. Fitting resets the
 * matrix and the zoom level mScale to 1, pinching scales about the fingers within 1x to 4x of that
 * fit, and one-finger moves pan. Every change ends in keepInside, which shifts the picture so it
 * covers the view or sits centred; a new bitmap or a size change refits and drops the zoom.
 */
package com.evririo.nl.mobile.bamintict.touchview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image view that fits its picture, zooms it with a pinch (1x to 4x) and drags it while zoomed.
 */
public class TouchImageView extends ImageView
{
	private static final float MAX_SCALE = 4f;

	private final Matrix mMatrix = new Matrix();
	private final PointF mLast = new PointF();
	private final ScaleGestureDetector mScaleDetector;
	private float mScale = 1f;

	public TouchImageView(Context ctx)
	{
		super(ctx);
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(ctx, new ScaleGestureDetector.SimpleOnScaleGestureListener()
		{
			@Override
			public boolean onScale(ScaleGestureDetector detector)
			{
				// Clamps the step so the product stays within 1 to MAX_SCALE: at mScale 3 a factor
				// of 2 is cut to 4/3, giving 4, and a factor of 0.2 is raised to 1/3, giving 1.
				float factor = Math.max(1f / mScale, Math.min(detector.getScaleFactor(), MAX_SCALE / mScale));
				mScale *= factor;
				mMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
				keepInside();
				return true;
			}
		});
	}

	@Override
	public void setImageBitmap(Bitmap bm)
	{
		super.setImageBitmap(bm);
		fit();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		fit();
	}

	/**
	 * Scales the picture to fit the view and centres it, at zoom 1.
	 */
	private void fit()
	{
		mScale = 1f;
		mMatrix.reset();
		// Before layout or without a drawable, the identity matrix is applied instead.
		if (getDrawable() != null && getWidth() > 0 && getHeight() > 0)
		{
			RectF src = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
			mMatrix.setRectToRect(src, new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		}
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		mScaleDetector.onTouchEvent(event);
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				mLast.set(event.getX(), event.getY());
				break;
			case MotionEvent.ACTION_MOVE:
				// Only a single finger with no pinch in progress pans; mLast is updated either
				// way, so the first move after a pinch does not jump.
				if (!mScaleDetector.isInProgress() && event.getPointerCount() == 1)
				{
					mMatrix.postTranslate(event.getX() - mLast.x, event.getY() - mLast.y);
					keepInside();
				}
				mLast.set(event.getX(), event.getY());
				break;
			default:
				break;
		}
		return true;
	}

	/**
	 * Keeps a picture larger than the view covering it, and a smaller one centred.
	 */
	private void keepInside()
	{
		if (getDrawable() == null)
		{
			return;
		}
		RectF r = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
		mMatrix.mapRect(r);
		mMatrix.postTranslate(correction(r.left, r.right, getWidth()), correction(r.top, r.bottom, getHeight()));
		setImageMatrix(mMatrix);
	}

	private static float correction(float start, float end, float size)
	{
		// Shorter than the view: shift it to the centre, e.g. start 10, end 110 in 200 gives 50 -
		// 10 = 40. Longer: pull a gap-leaving near edge back to 0 or far edge out to size.
		if (end - start <= size)
		{
			return (size - (end - start)) / 2 - start;
		}
		if (start > 0)
		{
			return -start;
		}
		return end < size ? size - end : 0;
	}
}
