/*
 * Stacks two equally sized images vertically into one JPEG in the background and settles a React
 * Native promise with the file's URI. doInBackground draws the top image at the origin and the
 * bottom one directly beneath it, writes the file and returns its URI; onPostExecute resolves the
 * promise only for a non-null URI, because failures have already rejected it.
 */
package com.ixsazo.hybrid.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.WritableMap;

import java.io.File;
import java.io.FileOutputStream;

public class CombineAsyncTask extends AsyncTask<Promise, Integer, String> {

    private final CombineOptions options;
    /**
     * Set from the first execute argument and used by both doInBackground and onPostExecute.
     */
    private Promise promise;


    public CombineAsyncTask(CombineOptions options) {
        this.options = options;
    }

    @Override
    protected String doInBackground(Promise... promises) {
        try {
            promise = promises[0];
            int resultHeight = options.getHeight();
            // The canvas is one image wide and twice one image high, as computed by
            // CombineOptions.
            Bitmap result = Bitmap.createBitmap(options.getWidth(), resultHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);

            BitmapInfo top = options.getTopImage();
            BitmapInfo bottom = options.getBottomImage();

            //draw image
            drawImageToCanvas(canvas, 0, 0, top);
            // The bottom image starts where the top one ends, e.g. at y = 1920 for two 1080x1920
            // images in a 1080x3840 result.
            drawImageToCanvas(canvas, 0, top.height, bottom);

            int quality = options.getQuality();
            File outputFile = options.getOutputFile();

            try (FileOutputStream fOut = new FileOutputStream(outputFile)) {
                // try-with-resources closes the stream even if compression or flushing throws.
                result.compress(Bitmap.CompressFormat.JPEG, quality, fOut);
                fOut.flush();
            }
            return Uri.fromFile(outputFile).toString();
        } catch (Exception e) {
            // Rejecting here and returning null keeps onPostExecute from also resolving the same
            // promise.
            promise.reject("Failed to combine images to document", e);
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        if (result == null) {
            return;
        }
        WritableMap aResult = Arguments.createMap();
        aResult.putString("uri", result);
        promise.resolve(aResult);
    }

    private void drawImageToCanvas(Canvas canvas, int x, int y, BitmapInfo bitmapInfo) {
        Bitmap tempImg = BitmapFactory.decodeFile(bitmapInfo.filePath);
        // Without an orientation matrix the image is drawn into its target rectangle as is
        Matrix matrix = bitmapInfo.getMatrix(bitmapInfo.width, bitmapInfo.height, x, y);
        if (matrix == null) {
            canvas.drawBitmap(tempImg, null, new RectF(x, y, bitmapInfo.width, bitmapInfo.height + y), null);
        } else {
            canvas.drawBitmap(tempImg, matrix, null);
        }
        // Recycled only after drawing, freeing the decoded pixels before the next image is
        // decoded.
        tempImg.recycle();
    }

}
