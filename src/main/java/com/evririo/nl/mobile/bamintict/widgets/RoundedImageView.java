package com.evririo.nl.mobile.bamintict.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;

import com.evririo.nl.mobile.bamintict.R;

/**
 * Draws the drawable as a shader clipped to a rounded rectangle, with an optional foreground
 * drawable fitted on top.
 */
public class RoundedImageView extends AppCompatImageView {

    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    /**
     * Fallback shader bitmap when there is no drawable: one transparent pixel, which CLAMP
     * stretches over the whole rounded rect.
     */
    private static final Bitmap EMPTY_BITMAP;

    static {
        EMPTY_BITMAP = Bitmap.createBitmap(1, 1, BITMAP_CONFIG);
        EMPTY_BITMAP.setPixel(0, 0, 0);
    }

    private RectF rect = new RectF();
    private Paint rectPaint = new Paint();
    /**
     * No initializer: the super constructor already sets it when the layout gives a source image.
     */
    private boolean isDirty;

    /**
     * The radius of the rounded corners in pixels.
     */
    private int mCornerRadius;

    public RoundedImageView(Context context) {
        this(context, null);
    }


    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, 0, 0);
        // A missing attribute gives radius 0, meaning square corners.
        mCornerRadius = arr.getDimensionPixelOffset(R.styleable.RoundedImageView_corner_radius, 0);
        arr.recycle();

    }

    /**
     * @return the radius of the rounded corners.
     */
    public int getCornerRadius() {
        return mCornerRadius;
    }


    /**
     * Sets the radius of the rounded corners.
     *
     * @param radius the radius of the rounded corners in pixels.
     */
    public void setCornerRadius(int radius) {
        mCornerRadius = radius;

        // the shader is rebuilt now if the view has a size, otherwise once it gets one
        isDirty = true;
        if (hasSize()) {
            onUpdateDrawable();
        }
        invalidate();
    }


    private Drawable foregroundDrawable;
    private Matrix foregroundMatrix;

    public Drawable getForegroundDrawable() {
        return foregroundDrawable;
    }


    public void setForegroundDrawable(Drawable foregroundDrawable) {
        this.foregroundDrawable = foregroundDrawable;

        // Before layout the foreground can't be fitted; onSizeChanged calls
        // configureForegroundsBounds once the view has a size.
        if (getWidth() > 0 && getHeight() > 0) {
            configureForegroundsBounds();
        }

    }

    private void configureForegroundsBounds() {

        if (foregroundDrawable == null) {
            foregroundMatrix = null;
            return;
        }

        if (foregroundMatrix == null) {
            foregroundMatrix = new Matrix();
        }

        int dWidth = foregroundDrawable.getIntrinsicWidth();
        int dHeight = foregroundDrawable.getIntrinsicHeight();

        foregroundDrawable.setBounds(0, 0, dWidth, dHeight);

        //fit the foreground centered inside the view
        RectF mTempSrc = new RectF(0, 0, dWidth, dHeight);
        RectF mTempDst = new RectF(0, 0, getWidth(), getHeight());
        // CENTER keeps the aspect ratio: a 40x40 foreground in a 200x100 view scales by 2.5 to
        // 100x100 and shifts 50 px right.
        foregroundMatrix.setRectToRect(mTempSrc, mTempDst, Matrix.ScaleToFit.CENTER);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // rect keeps left and top at 0, so it always spans the whole view.
        rect.right = w;
        rect.bottom = h;
        // Drawable changes made before layout only set isDirty; the shader is built here once
        // width and height are known, and again for each new size.
        if (hasSize()) {
            onUpdateDrawable();
        }

        configureForegroundsBounds();

    }

    @Override
    public void setBackground(Drawable background) {
        Log.w("RoundedImageView", "Background drawable is not supported! Will not be drawn.");

        super.setBackground(background);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);

        isDirty = true;
        if (hasSize()) {
            onUpdateDrawable();
        }
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        isDirty = true;
        if (hasSize()) {
            onUpdateDrawable();
        }
    }

    /**
     * Shader building needs a size, because the view-sized bitmaps in getBitmapFromDrawable and
     * centerCropBitmap can't be created with zero width or height.
     */
    protected boolean hasSize() {
        return getWidth() > 0 && getHeight() > 0;
    }

    /**
     * Called when drawable will change.
     */
    protected void onUpdateDrawable() {
        rectPaint.setStyle(Paint.Style.FILL);
        rectPaint.setAntiAlias(true);

        Bitmap bitmap = getBitmapFromDrawable(getDrawable());
        // CLAMP repeats the edge pixels, so a 1x1 bitmap fills the whole shape with its color.
        rectPaint.setShader(new BitmapShader(bitmap != null ? bitmap : EMPTY_BITMAP, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));

        isDirty = false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // The image reaches the canvas only through the shader on rectPaint, clipped to the
        // rounded rect.
        canvas.drawRoundRect(rect, mCornerRadius, mCornerRadius, rectPaint);

        if (foregroundDrawable != null) {
            canvas.save();
            canvas.concat(foregroundMatrix);
            foregroundDrawable.draw(canvas);
            canvas.restore();
        }

    }

    /**
     * @return a bitmap of the drawable, or null if there is none
     */
    protected Bitmap getBitmapFromDrawable(Drawable drawable) {
        Bitmap bitmap = null;
        if (drawable == null) {
            return null;
        }

        if (drawable instanceof BitmapDrawable) {
            //most situations
            bitmap = ((BitmapDrawable) drawable).getBitmap();
            bitmap = centerCropBitmap(bitmap);

        } else if (drawable instanceof ColorDrawable) {
            // One pixel is enough for a solid color; the CLAMP shader spreads it.
            bitmap = Bitmap.createBitmap(1, 1, BITMAP_CONFIG);
            bitmap.setPixel(0, 0, ((ColorDrawable) drawable).getColor());
        } else {

            // Other drawables are rendered at the view's size so the shader maps one to one onto
            // rect.
            bitmap = Bitmap.createBitmap(getWidth(), getHeight(), BITMAP_CONFIG);
            drawable.setBounds(0, 0, getWidth(), getHeight());
            drawable.draw(new Canvas(bitmap));
        }

        return bitmap;
    }

    /**
     * Scales the bitmap so that it covers this view and draws it centered
     * onto a bitmap of the view's size.
     *
     * @param orgBitmap The original bitmap
     * @return a scaled bitmap to center fit this view.
     */
    protected Bitmap centerCropBitmap(Bitmap orgBitmap) {

        Bitmap scaledBitmap = orgBitmap;
        // A bitmap already at the view's size is returned as is.
        if (scaledBitmap != null && (scaledBitmap.getHeight() != getHeight() || scaledBitmap.getWidth() != getWidth())) {

            // The larger factor makes both sides cover the view. Example: a 50x50 bitmap in a
            // 200x100 view scales by max(4, 2) = 4 to 200x200, and translateY = (100 - 200) / 2 =
            // -50 crops 50 px off top and bottom.
            float scale = Math.max((float) getWidth() / orgBitmap.getWidth(), (float) getHeight() / orgBitmap.getHeight());
            Matrix matrix = new Matrix();

            matrix.postScale(scale, scale);

            Bitmap bitmap = Bitmap.createBitmap(orgBitmap, 0, 0, orgBitmap.getWidth(), orgBitmap.getHeight(), matrix, false);
            int translateX = (getWidth() - bitmap.getWidth()) / 2;
            int translateY = (getHeight() - bitmap.getHeight()) / 2;
            scaledBitmap = Bitmap.createBitmap(getWidth(), getHeight(), BITMAP_CONFIG);
            Canvas canvas = new Canvas(scaledBitmap);
            canvas.drawBitmap(bitmap, translateX, translateY, null);
        }

        return scaledBitmap;
    }

}
