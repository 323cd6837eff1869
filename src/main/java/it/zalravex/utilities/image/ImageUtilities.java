/*
 * Loads an image file downsampled, optionally turns it upright using the EXIF orientation read
 * from a second path, and writes it back over the same file in a chosen format and quality. It can
 * then re-encode it at falling JPEG quality until it fits a size limit. A builder collects these
 * options, and each build call queues one job on that builder's single-thread executor. Jobs from
 * one builder therefore run in order, off the caller's thread, and the callback is invoked on the
 * executor thread.
 */
package it.zalravex.utilities.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageUtilities {

  /**
   * The given file is both the input that is decoded and the output that is overwritten.
   */
  public static ImageBuilder generateBuilder(@NonNull File tempFile){
    return new ImageBuilder(tempFile);
  }

  public static class ImageBuilder {

    private static final int DEFAULT_COMPRESS = 100;
    private static final Bitmap.CompressFormat DEFAULT_COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;
    private File tempFile;
    private String imageFilePath;
    /**
     * -1 means no size limit; any other value is a limit in kilobytes, checked after the first
     * write.
     */
    private int maxImageSize = -1;
    private int startCompression = 100;
    private int stepCompression = 10;
    private ImageUtilitiesCallback callback;
    /**
     * Each builder owns one executor, so its queued jobs never run at the same time.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    ImageBuilder(File tempFile) {
      this.tempFile = tempFile;
    }

    public ImageBuilder compressImage(@IntRange(from = 1) int maxImageSize){
      this.maxImageSize=maxImageSize;
      return this;
    }

    /**
     * This path is read only for its EXIF orientation; the pixels always come from tempFile.
     */
    public ImageBuilder keepOriginalRotation(@NonNull String imageFilePath){
      this.imageFilePath=imageFilePath;
      return this;
    }

    public ImageBuilder setCallback(@NonNull ImageUtilitiesCallback callback){
      this.callback=callback;
      return this;
    }

    public void build(){
      execute(DEFAULT_COMPRESS, DEFAULT_COMPRESS_FORMAT);
    }

    public void build(int compress){
      execute(compress, DEFAULT_COMPRESS_FORMAT);
    }

    public void build(Bitmap.CompressFormat compressFormat){
      execute(DEFAULT_COMPRESS, compressFormat);
    }

    public void build(int compress, Bitmap.CompressFormat compressFormat){
      execute(compress, compressFormat);
    }

    public int getStartCompression() {
      return startCompression;
    }

    /**
     * This setter does not return the builder, so it cannot be chained. The job reads these fields
     * when it runs, not when build is called, so a change made before a queued job starts applies
     * to that job.
     */
    public void setStartCompression(@IntRange(from=1, to=100) int startCompression) {
      this.startCompression = startCompression;
    }

    public int getStepCompression() {
      return stepCompression;
    }

    /**
     * Each retry lowers quality by this amount. For example, start 100 and step 30 try 100, 70, 40
     * and 10, then stop because the next value would be -20.
     */
    public void setStepCompression(@IntRange(from=1, to=99) int stepCompression) {
      this.stepCompression = stepCompression;
    }

    private void execute(final int compress, final Bitmap.CompressFormat compressFormat){
      // Each build call gets its own runnable, with its own compress and format.
      Runnable runnable = new Runnable() {
          @Override
          public void run() {
            Bitmap result = getBitmapFromFile(tempFile);

            // Rotation is skipped when the decode failed. An IOException while reading EXIF turns
            // the whole job into a failure.
            if(imageFilePath!=null && result!=null)
              try {
                result = getAndRotateBitmap(imageFilePath, result);
              } catch (IOException e) {
                result = null;
              }

            try {
              // Written first, so the size step below sees the file as finally written.
              result = writeBitmapAndCompressIntoFile(result, tempFile, compress, compressFormat);
            } catch (IOException e) {
              result = null;
            }

            // This runs even when result is already null; compressFileIfNeeded then returns null
            // without writing.
            if(maxImageSize!=-1)
              try {
                result = compressFileIfNeeded(result, tempFile, maxImageSize, startCompression, stepCompression);
              } catch (IOException e) {
                result = null;
              }

            if (callback != null) {
              // A null bitmap, from an undecodable file or an I/O error, ends in failure(); an
              // undecodable tempFile is left unchanged.
              if (result != null)
                callback.success(result, tempFile);
              else
                callback.failure();
            }
          }
        };

      executor.execute(runnable);
    }

    private static Bitmap writeBitmapAndCompressIntoFile(Bitmap bitmap, @NonNull File tempFile, int compress, Bitmap.CompressFormat compressFormat) throws IOException {
      if (bitmap != null) {
        FileOutputStream out = new FileOutputStream(tempFile);
        try {
          bitmap.compress(compressFormat, compress, out);
          out.flush();
        } finally {
          out.close();
        }
        return bitmap;
      }

      return null;
    }

    private static Bitmap getAndRotateBitmap(String imageFilePath, Bitmap bitmap) throws IOException {
      ExifInterface exif = new ExifInterface(imageFilePath);
      // A missing tag reads as UNDEFINED. Normal and mirrored orientations fall to default and
      // leave the bitmap as decoded.
      int orientationPhoto = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
          ExifInterface.ORIENTATION_UNDEFINED);

      switch (orientationPhoto) {
        case ExifInterface.ORIENTATION_ROTATE_90:
          bitmap = rotateImage(bitmap, 90);
          break;

        case ExifInterface.ORIENTATION_ROTATE_180:
          bitmap = rotateImage(bitmap, 180);
          break;

        case ExifInterface.ORIENTATION_ROTATE_270:
          bitmap = rotateImage(bitmap, 270);
          break;

        case ExifInterface.ORIENTATION_UNDEFINED:
        default:
          break;
      }

      return bitmap;
    }

    private static Bitmap rotateImage(Bitmap source, float angle) {
      Matrix matrix = new Matrix();
      matrix.postRotate(angle);
      // Rotating by 90 or 270 swaps the dimensions, so 1000x750 becomes 750x1000; true enables
      // filtering.
      return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
          matrix, true);
    }

    // Re-encodes the bitmap as JPEG with decreasing quality until the file is below maxImageSize KB
    private static Bitmap compressFileIfNeeded(Bitmap bitmap, File tempFile, int maxImageSize, int startCompression, int stepCompression) throws IOException {
      // Integer division floors the size, so a 2047-byte file counts as 1 KB.
      if ((tempFile.length() / 1024) > maxImageSize) {
        boolean run = true;
        int compression = startCompression;
        if (bitmap != null) {
          while (run && compression > 0) {
            FileOutputStream out = new FileOutputStream(tempFile);
            try {
              bitmap.compress(Bitmap.CompressFormat.JPEG, compression, out);
              if (tempFile.length() / 1024 < maxImageSize)
                run = false;
              else
                compression -= stepCompression;
              out.flush();
            } finally {
              out.close();
            }
          }
        }
      }
      return bitmap;
    }

    private static Bitmap getBitmapFromFile(File tempFile) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      // Decodes at a quarter of each dimension, so 4000x3000 becomes 1000x750. decodeFile returns
      // null when the file cannot be decoded.
      options.inSampleSize = 4;
      return BitmapFactory.decodeFile(tempFile.getPath(), options);
    }

    /**
     * Both methods are called on the builder's executor thread, not on the thread that called
     * build.
     */
    public interface ImageUtilitiesCallback {
      void success(Bitmap bitmap, File tempFile);
      void failure();
    }
  }
}
