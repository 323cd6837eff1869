/*
 * Manually runs the image builder and then a use case on a file named by system properties,
 * printing what each answers instead of asserting. The first part waits on a latch for the
 * builder's callback. The second runs ReadSize through UseCaseHandler and idles the main looper so
 * that the posted answer can arrive.
 */
package it.zalravex.utilities;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;

import it.zalravex.utilities.image.ImageUtilities;
import it.zalravex.utilities.usecase.UseCase;
import it.zalravex.utilities.usecase.UseCaseHandler;
import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** mvn test -Dtest=Example -Dimage=PATH [-Dquality=N] [-Dformat=JPEG|PNG|WEBP] [-DmaxKb=N] */
@RunWith(RobolectricTestRunner.class)
public class Example {

  /**
   * Serves as both request and response: ReadSize fills width and height into the same object it
   * was given.
   */
  static class Size implements UseCase.RequestValues, UseCase.ResponseValue {
    final String path;
    int width;
    int height;

    Size(String path) {
      this.path = path;
    }
  }

  /** Reads the width and height of an image file. */
  static class ReadSize extends UseCase<Size, Size> {
    @Override
    protected void executeUseCase(Size size) {
      BitmapFactory.Options options = new BitmapFactory.Options();
      // Bounds-only decoding reads the dimensions without allocating pixels. A file that doesn't
      // decode leaves outWidth not positive, which selects onError.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(size.path, options);
      size.width = options.outWidth;
      size.height = options.outHeight;
      if (size.width > 0)
        getUseCaseCallback().onSuccess(size);
      else
        getUseCaseCallback().onError(size);
    }
  }

  @Test
  public void run() throws Exception {
    // The image property must be set, because a null path makes new File throw before anything
    // runs.
    String image = System.getProperty("image");
    final CountDownLatch done = new CountDownLatch(1);
    ImageUtilities.ImageBuilder builder =
        ImageUtilities.generateBuilder(new File(image)).keepOriginalRotation(image);
    // The size limit is applied only when maxKb is given.
    if (System.getProperty("maxKb") != null)
      builder.compressImage(Integer.getInteger("maxKb"));
    builder.setCallback(new ImageUtilities.ImageBuilder.ImageUtilitiesCallback() {
      @Override
      public void success(Bitmap bitmap, File tempFile) {
        System.out.println("success " + bitmap.getWidth() + "x" + bitmap.getHeight() + ", "
            + tempFile.length() + " bytes");
        done.countDown();
      }

      @Override
      public void failure() {
        System.out.println("failure");
        done.countDown();
      }
    });
    // Quality defaults to 100 and format to JPEG. A format name outside the enum makes valueOf
    // throw.
    builder.build(Integer.getInteger("quality", 100),
        Bitmap.CompressFormat.valueOf(System.getProperty("format", "JPEG")));
    // A timeout is only printed, so the use-case part still runs.
    if (!done.await(30, TimeUnit.SECONDS))
      System.out.println("no answer in 30 s");

    final CountDownLatch answered = new CountDownLatch(1);
    UseCaseHandler.getInstance().execute(new ReadSize(), new Size(image),
        new UseCase.UseCaseCallback<Size>() {
          @Override
          public void onSuccess(Size size) {
            System.out.println("use case: " + size.width + "x" + size.height + onMainThread());
            answered.countDown();
          }

          @Override
          public void onError(Size size) {
            System.out.println("use case error: " + size.path + " does not decode" + onMainThread());
            answered.countDown();
          }
        });
    // Runs up to 3000 rounds of 10 ms, about 30 s. Each idle runs the callbacks posted to the main
    // looper, and the loop stops once one of them has counted down.
    for (int i = 0; i < 3000 && answered.getCount() > 0; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static String onMainThread() {
    return Looper.myLooper() == Looper.getMainLooper() ? ", on the main thread" : "";
  }
}
