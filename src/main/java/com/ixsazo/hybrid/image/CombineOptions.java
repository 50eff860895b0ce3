/*
 * Checks a React Native options map naming two image URIs and turns it into the sizes and output
 * file the combine task needs. parse loads both images' displayed dimensions, rejects pairs whose
 * width or height differ, reads a JPEG quality with 80 as the default, and records the app cache
 * directory as the output location, one image's width as the width and double its height as the
 * height.
 */
package com.ixsazo.hybrid.image;

import android.net.Uri;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableMap;
import com.ixsazo.hybrid.utils.Parser;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class CombineOptions {
  //Output quality in percent (between 0-100).
  private int quality;
  private int height;
  private int width;
  private BitmapInfo topImage;
  private BitmapInfo bottomImage;
  private File outputDir;

  public CombineOptions() {
  }


  public static CombineOptions parse(ReadableMap options, ReactApplicationContext reactContext) throws ImageExceptions.CombineOptionsParseException {

    CombineOptions result = new CombineOptions();

    if (!options.hasKey("topImage") || !options.hasKey("bottomImage")) {
      throw new ImageExceptions.CombineOptionsParseException("both tomImage and bottomImage are required", 0);
    }

    Uri topImageUri = Uri.parse(options.getString("topImage"));
    Uri bottomImageUri = Uri.parse(options.getString("bottomImage"));

    // Sizes are compared after orientation correction, so a sideways-tagged photo matches an
    // upright one of the same displayed size.
    result.topImage = BitmapInfo.load(topImageUri.getPath());
    result.bottomImage = BitmapInfo.load(bottomImageUri.getPath());

    if (result.topImage.height != result.bottomImage.height) {
      throw new ImageExceptions.CombineOptionsParseException("topImage and bottomImage has different height", 0);
    }

    if (result.topImage.width != result.bottomImage.width) {
      throw new ImageExceptions.CombineOptionsParseException("topImage and bottomImage has different width", 0);
    }

    result.quality = Parser.getInt(options, "quality", 80);

    result.outputDir = reactContext.getCacheDir();

    // Example: two 1080x1920 images give a 1080x3840 output.
    result.height = result.topImage.height * 2;
    result.width = result.topImage.width;

    return result;
  }


  public int getQuality() {
    return quality;
  }

  public BitmapInfo getBottomImage() {
    return bottomImage;
  }

  public BitmapInfo getTopImage() {
    return topImage;
  }

  public int getHeight() {
    return height;
  }

  public int getWidth() {
    return width;
  }

  public File getOutputFile() throws IOException {
    UUID uuid = UUID.randomUUID();
    String fileName = uuid.toString() + ".jpg";
    // Each call creates a new empty file in the cache directory named IMG_, then random
    // characters, the UUID and .jpg, so separate outputs never overwrite each other.
    return File.createTempFile("IMG_", fileName, outputDir);
  }
}
