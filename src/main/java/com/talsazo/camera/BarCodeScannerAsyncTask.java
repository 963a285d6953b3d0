/*
 * Decodes one grayscale camera frame into a barcode result with ZXing, off the main thread, and
 * hands the result, or null, to a Delegate on the main thread. The frame bytes and their
 * dimensions are fixed at construction, so each task instance covers exactly one frame.
 */
package com.talsazo.camera;

import android.os.AsyncTask;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class BarCodeScannerAsyncTask extends AsyncTask<Void, Void, Result> {
  private byte[] mImageData;
  private int mWidth;
  private int mHeight;
  private final MultiFormatReader mMultiFormatReader;
  private Delegate mDelegate;

  public BarCodeScannerAsyncTask(
      Delegate delegate,
      MultiFormatReader multiFormatReader,
      byte[] imageData,
      int width,
      int height
  ) {
    mImageData = imageData;
    mWidth = width;
    mHeight = height;
    mDelegate = delegate;
    mMultiFormatReader = multiFormatReader;
  }

  @Override
  protected Result doInBackground(Void... ignored) {
    if (isCancelled() || mDelegate == null) {
      return null;
    }

    try {
      // Reads the first width*height bytes as luminance, with the crop covering the whole frame
      // and no mirroring.
      LuminanceSource source = new PlanarYUVLuminanceSource(mImageData, mWidth, mHeight, 0, 0, mWidth, mHeight, false);

      source = source.invert();
      BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));

      // decodeWithState reuses whatever hints are already set on the shared reader. A frame with
      // no code ends in NotFoundException and yields null.
      return mMultiFormatReader.decodeWithState(bitmap);
    } catch (NotFoundException e) { /* No barcode found */
    } catch (Throwable t) { t.printStackTrace(); }
    return null;
  }

  @Override
  protected void onPostExecute(Result result) {
    super.onPostExecute(result);
    mDelegate.onBarCodeScanningTaskCompleted(result);
  }

  public interface Delegate {
    void onBarCodeScanningTaskCompleted(Result result);
  }
}
