/*
 * Reads an image file's pixel size and EXIF orientation without decoding its pixels, and builds a
 * Matrix that draws the raw bitmap upright at a given point on a canvas. load swaps width and
 * height for orientations 5 to 8, so the two fields describe the image as displayed, and getMatrix
 * relies on that by treating this.height and this.width as the raw bitmap's width and height in
 * those cases. Orientations without a case in getMatrix yield null, which callers take to mean the
 * bitmap needs no transform.
 */
package com.ixsazo.hybrid.image;

import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;

public class BitmapInfo {
    //region@formatter:off
  /*
  *  exif orientation          value     noted
  *
  *  ORIENTATION_TOP_LEFT      1
  *  ORIENTATION_TOP_RIGHT     2         Top-right
  *  ORIENTATION_BOTTOM_RIGHT  3         180 Rotate
  *  ORIENTATION_BOTTOM_LEFT   4         180 Rotate + Top-right
  *  ORIENTATION_LEFT_TOP      5         90  Rotate + Top-right
  *  ORIENTATION_RIGHT_TOP     6         90  Rotate
  *  ORIENTATION_RIGHT_BOTTOM  7         270 Rotate + Top-right
  *  ORIENTATION_LEFT_BOTTOM   8         270 Rotate
  *
  */
  //endregion

    public final String filePath;
    /**
     * Width as displayed: for orientations 5 to 8 this holds the raw bitmap's height.
     */
    public final int width;
    public final int height;
    /**
     * Raw EXIF value, ORIENTATION_UNDEFINED (0) when the tag is absent.
     */
    public final int exifOrientation;
    public float scale;

    private BitmapInfo(String filePath, int width, int height, int exifOrientation) {
        this.filePath = filePath;
        this.width = width;
        this.height = height;
        this.exifOrientation = exifOrientation;
    }

    public static BitmapInfo load(String filePath) {
        try {
            ExifInterface exif = new ExifInterface(filePath);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only outWidth and outHeight are filled in and no pixel memory is allocated, so large
            // photos are cheap to measure.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);

            // Example: a 4000x3000 image tagged ROTATE_90 (6) is stored as width 3000, height
            // 4000, its upright size.
            if (BitmapInfo.needsReorient(orientation)) {
                return new BitmapInfo(filePath, options.outHeight, options.outWidth, orientation);
            } else {
                return new BitmapInfo(filePath, options.outWidth, options.outHeight, orientation);
            }
        } catch (IOException | RuntimeException e) {
            // Unreadable files give null rather than an exception, so callers must check the
            // result before using it.
            return null;
        }
    }

    public Matrix getMatrix(int width, int height, int x, int y) {

        // Scale from displayed size to the target box; the combiner passes this.width and
        // this.height, giving 1 on both axes.
        float scaleX = (float) width / this.width;
        float scaleY = (float) height / this.height;

        Matrix matrix = new Matrix();
        switch (exifOrientation) {

            case ExifInterface.ORIENTATION_TRANSVERSE: {
                // Centres the raw bitmap, which is this.height wide and this.width tall here, on
                // the origin so rotation and mirroring happen about its middle.
                matrix.preTranslate(-this.height / 2f, -this.width / 2f);
                matrix.postRotate(270);
                // Mirrored about the centre, before it is moved into the box.
                matrix.postScale(scaleX * -1, scaleY);
                matrix.postTranslate(this.width / 2f + x, this.height / 2f + y);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_270: {
                matrix.preTranslate(-this.height / 2f, -this.width / 2f);
                matrix.postRotate(270);
                matrix.postTranslate(this.width / 2f + x, this.height / 2f + y);
                // Here the scale follows the translation, so x and y are scaled as well; with a
                // scale of 1 the result matches the order used in the other cases.
                matrix.postScale(scaleX, scaleY);
                break;
            }
            case ExifInterface.ORIENTATION_ROTATE_180: {
                // Orientation 3 keeps the axes, so the centring offset uses this.width and
                // this.height unswapped.
                matrix.preTranslate(-this.width / 2f, -this.height / 2f);
                matrix.postRotate(180);
                matrix.postTranslate(this.width / 2f + x, this.height / 2f + y);
                matrix.postScale(scaleX, scaleY);
                break;

            }
            case ExifInterface.ORIENTATION_TRANSPOSE: {
                matrix.preTranslate(-this.height / 2f, -this.width / 2f);
                matrix.postRotate(90);
                matrix.postScale(scaleX * -1, scaleY);
                matrix.postTranslate(this.width / 2f + x, this.height / 2f + y);
                break;
            }
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: {
                // Negative x scale mirrors across the vertical axis, so the image is moved right by
                // its width to land in the box.
                matrix.postScale(scaleX * -1, scaleY);
                matrix.postTranslate(x + width, y);
                break;
            }
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: {

                // Built as a 180 degree turn followed by a horizontal mirror about the centre,
                // which together flip the image top to bottom.
                matrix.preTranslate(-this.width / 2f, -this.height / 2f);
                matrix.postRotate(180);
                matrix.postScale(scaleX * -1, scaleY);
                matrix.postTranslate(this.width / 2f + x, this.height / 2f + y);
                break;
            }
            // Raw 4000x3000 shown as 3000x4000: preTranslate(-2000, -1500) centres the raw bitmap,
            // the 90 degree turn leaves a 3000x4000 box centred on the origin, and translating by
            // (1500 + x, 2000 + y) puts its top-left corner at (x, y).
            case ExifInterface.ORIENTATION_ROTATE_90: {
                matrix.preTranslate(-this.height / 2f, -this.width / 2f);
                matrix.postRotate(90);
                matrix.postTranslate(this.width / 2f + x, this.height / 2f + y);
                matrix.postScale(scaleX, scaleY);
                break;
            }
            default:
                // Undefined, normal and any other values get no matrix, and the caller then draws
                // the bitmap untransformed.
                return null;
        }
        return matrix;
    }


    public static boolean needsReorient(int exifOrientation) {
        // True for EXIF values 5 to 8, the orientations whose display swaps width and height.
        return exifOrientation >= ExifInterface.ORIENTATION_TRANSPOSE && exifOrientation <= ExifInterface.ORIENTATION_ROTATE_270;
    }
}
