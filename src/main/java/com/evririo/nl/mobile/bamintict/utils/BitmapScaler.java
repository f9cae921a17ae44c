package com.evririo.nl.mobile.bamintict.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Class is used to scale images to a correct size.
 */
public class BitmapScaler {

    /**
     * Decodes twice: once for bounds only, then with a power-of-two sample. Returns null if the
     * file cannot be decoded.
     */
    public static Bitmap sampledBitmap(String path, int desiredWidth, int desiredHeight) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        o.inJustDecodeBounds = false;
        o.inSampleSize = calculateInSampleSize(o, desiredWidth, desiredHeight);
        return BitmapFactory.decodeFile(path, o);
    }

    /**
     * Draws the image into a new desiredWidth by desiredHeight bitmap, scaled to fit one side and
     * cropped on the other.
     */
    public static Bitmap SizedBitmap(String path, int desiredWidth, int desiredHeight)
    {

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // get the imagewidth and height
        File file = new File(path);
        BitmapFactory.decodeFile(file.toString(), options);

        // imagewidth and imageheight
        int imageWidth = options.outWidth;
        int imageHeight = options.outHeight;
        // A ratio below 1 means the image is taller than it is wide.
        float imageRatio = (float) imageWidth / (float) imageHeight;
        Point scaledsize = new Point(0, 0);

        // get target size
        // Width (X)
        // Height (Y)
        int bgwidth = desiredWidth;
        int bgheight = desiredHeight;

        Rect srcRct = new Rect(0, 0, 0, 0);
        Rect dstRct = new Rect(0, 0, bgwidth, bgheight);

        // if the width of the bitmap is smaller than the target
        if (imageWidth < bgwidth)
        {
            if (imageHeight < bgheight)
            {

                if (imageRatio < 1.0f)
                {
                    // resize the width to fit the target width
                    scaledsize.x = bgwidth;

                    scaledsize.y = (int) ((float) imageHeight * ((float) bgwidth / (float) imageWidth));

                    // Keeps the bottom bgheight rows of the scaled image: 500x1000 into 800x600
                    // scales to 800x1600, giving the source rect (0,1000)-(800,1600).
                    srcRct.set(0, ((imageHeight * bgwidth) / imageWidth) - bgheight, scaledsize.x,
                            scaledsize.y);
                } else
                {
                    // resize the height to fit the target height
                    scaledsize.x = (int) ((float) imageWidth * ((float) bgheight / (float) imageHeight));
                    scaledsize.y = bgheight;

                    srcRct.set(0, 0, scaledsize.x, scaledsize.y);
                }
            } else
            {
                // width is smaller but height is bigger
                if (imageRatio < 1.0f)
                {
                    // resize the width to fit the target width
                    scaledsize.x = bgwidth;

                    scaledsize.y = (int) ((float) imageHeight * ((float) bgwidth / (float) imageWidth));

                    srcRct.set(0, ((imageHeight * bgwidth) / imageWidth) - bgheight, scaledsize.x,
                            scaledsize.y);

                } else
                {
                    // resize the height to fit the target height
                    scaledsize.x = (int) ((float) imageWidth * ((float) bgheight / (float) imageHeight));
                    scaledsize.y = bgheight;

                    srcRct.set(0, 0, scaledsize.x, scaledsize.y);

                }
            }
        } else
        {
            if (imageHeight < bgheight)
            {

                if (imageRatio < 1.0f)
                {
                    // resize the height
                    scaledsize.x = (int) ((float) imageWidth * ((float) bgheight / (float) imageHeight));
                    scaledsize.y = bgheight;

                    srcRct.set(0, ((imageHeight * bgwidth) / imageWidth) - bgheight, scaledsize.x,
                            scaledsize.y);
                } else
                {
                    // resize the height to fit the target height
                    scaledsize.x = (int) ((float) imageWidth * ((float) bgheight / (float) imageHeight));
                    scaledsize.y = bgheight;

                    srcRct.set(0, 0, scaledsize.x, scaledsize.y);
                }
            } else
            {
                if (imageRatio < 1.0f)
                {
                    // width is bigger and height is bigger: fit the width, keep the bottom rows
                    scaledsize.x = bgwidth;
                    scaledsize.y = (int) ((float) imageHeight * ((float) bgwidth / (float) imageWidth));

                    srcRct.set(0, scaledsize.y - bgheight, bgwidth, scaledsize.y);
                } else
                {
                    // width is bigger and height is bigger: fit the height, keep the left part
                    scaledsize.x = (int) ((float) imageWidth * ((float) bgheight / (float) imageHeight));
                    scaledsize.y = bgheight;

                    srcRct.set(0, 0, bgwidth, bgheight);
                }
            }
        }
        return decodeSampledBitmapFromPath(file.toString(), desiredWidth, desiredHeight, srcRct,
                dstRct, scaledsize);
    }

    // calculate the best bitmapparameter; null when the file can't be decoded
    private static Bitmap decodeSampledBitmapFromPath(String path, int reqWidth,
                                                      int reqHeight, Rect src, Rect dst, Point scaledsize)
    {
        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        options.inJustDecodeBounds = false;

        // The result always has the requested size; drawBitmap maps src onto dst, scaling when
        // their sizes differ.
        Bitmap finalBMP = Bitmap.createBitmap(reqWidth, reqHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(finalBMP);
        Bitmap decoded = decodeFile(new File(path), scaledsize);
        if (decoded == null) {
            return null;
        }
        canvas.drawBitmap(decoded, src, dst, null);

        return finalBMP;
    }

    // calculate the correct size
    private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
                                             int reqHeight)
    {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // Largest power of two that still leaves both sides at or above the request: 4000x3000 for
        // 1000x1000 stops at 2, since 1500/2 = 750 is not above 1000.
        if (height > reqHeight || width > reqWidth)
        {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth)
            {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Returns null if the file is missing or can't be decoded. scale counts halvings plus one:
     * 4000x3000 for 1000x750 halves twice, giving 3.
     */
    private static Bitmap decodeFile(File f, Point size)
    {
        Bitmap b = null;
        try
        {

            // Decode image size
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            FileInputStream in = new FileInputStream(f);
            BitmapFactory.decodeStream(in, null, o);
            in.close();

            int width_tmp = o.outWidth, height_tmp = o.outHeight;
            int scale = 1;

            while (true)
            {
                if (width_tmp / 2 < size.x || height_tmp / 2 < size.y)
                {
                    break;
                }
                width_tmp /= 2;
                height_tmp /= 2;
                scale++;
            }

            // Decode with inSampleSize
            BitmapFactory.Options o2 = new BitmapFactory.Options();
            o2.inSampleSize = scale;
            in = new FileInputStream(f);
            b = BitmapFactory.decodeStream(in, null, o2);
            in.close();
            // Stretched to exactly size without filtering, whatever the decoded aspect ratio.
            if (b != null) {
                b = Bitmap.createScaledBitmap(b, size.x, size.y, false);
            }

        } catch (IOException e)
        {
        }
        return b;
    }

}
