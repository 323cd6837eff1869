/*
 * Checks the image builder under Robolectric: orientation handling with the output format, the
 * size limit, and failure on input it can't read. Each build answers through the shared callback,
 * which queues either the bitmap or the string failure. answer() takes the next entry, waiting up
 * to 20 s and giving null on timeout, so a missing answer fails an assertion instead of hanging.
 */
package it.zalravex.utilities.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilitiesTest {

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private final BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
  private final ImageUtilities.ImageBuilder.ImageUtilitiesCallback callback =
      new ImageUtilities.ImageBuilder.ImageUtilitiesCallback() {
        @Override
        public void success(Bitmap bitmap, File tempFile) {
          answers.add(bitmap);
        }

        @Override
        public void failure() {
          answers.add("failure");
        }
      };

  /**
   * Writes the bitmap as a full-quality JPEG into a new temporary file and tags it with EXIF
   * orientation 6, which marks the image as needing a 90-degree clockwise turn.
   */
  private File rotatedJpeg(Bitmap bitmap) throws Exception {
    File file = folder.newFile();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
    }
    ExifInterface exif = new ExifInterface(file.getPath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
    exif.saveAttributes();
    return file;
  }

  private Object answer() throws Exception {
    return answers.poll(20, TimeUnit.SECONDS);
  }

  @Test
  public void rotatesToTheExifOrientationAndWritesEachBuildsFormat() throws Exception {
    Bitmap source = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
    source.eraseColor(Color.BLUE);
    Paint red = new Paint();
    red.setColor(Color.RED);
    // The red block fills the top-left 160x80 of the 400x200 source. After a clockwise turn to
    // 200x400 it covers x 120 to 199 and y 0 to 159. At the quarter-size 50x100 output that
    // becomes x 30 to 49 and y 0 to 39, which contains the sampled pixel (45, 5).
    new Canvas(source).drawRect(0, 0, 160, 80, red);
    File file = rotatedJpeg(source);
    ImageUtilities.ImageBuilder builder = ImageUtilities.generateBuilder(file)
        .keepOriginalRotation(file.getPath()).setCallback(callback);

    builder.build(Bitmap.CompressFormat.JPEG);
    Bitmap bitmap = (Bitmap) answer();
    assertEquals(50, bitmap.getWidth());
    assertEquals(100, bitmap.getHeight());
    int corner = bitmap.getPixel(45, 5);
    assertTrue(Color.red(corner) > 200 && Color.blue(corner) < 60);
    // The build rewrites the source file, and a JPEG begins with byte 0xFF.
    assertEquals((byte) 0xFF, Files.readAllBytes(file.toPath())[0]);

    // The same builder writes the same file again, now as PNG, whose signature begins with 0x89.
    builder.build(Bitmap.CompressFormat.PNG);
    assertTrue(answer() instanceof Bitmap);
    assertEquals((byte) 0x89, Files.readAllBytes(file.toPath())[0]);
  }

  @Test
  public void holdsTheWrittenFileUnderTheSizeLimit() throws Exception {
    // Seeded noise with full alpha compresses poorly, which makes the 20 KB limit hard to meet,
    // and the fixed seed makes each run identical.
    int[] noise = new int[800 * 800];
    Random random = new Random(1);
    for (int i = 0; i < noise.length; i++)
      noise[i] = 0xFF000000 | random.nextInt();
    File file = rotatedJpeg(Bitmap.createBitmap(noise, 800, 800, Bitmap.Config.ARGB_8888));

    ImageUtilities.generateBuilder(file).compressImage(20).setCallback(callback).build();
    assertTrue(answer() instanceof Bitmap);
    // The limit counts kilobytes of 1024 bytes, and the message shows the actual size when it is
    // exceeded.
    assertTrue(file.length() + " bytes", file.length() <= 20 * 1024);
  }

  @Test
  public void answersFailureAndLeavesAnUndecodableFileAsItWas() throws Exception {
    File file = folder.newFile();
    Files.writeString(file.toPath(), "not an image");
    File image = rotatedJpeg(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));

    ImageUtilities.generateBuilder(file).keepOriginalRotation(image.getPath())
        .setCallback(callback).build();
    assertEquals("failure", answer());
    // A failed build must leave the input file untouched.
    assertEquals("not an image", Files.readString(file.toPath()));

    // An orientation that can't be read fails as well.
    ImageUtilities.generateBuilder(image).keepOriginalRotation(file.getPath() + "-missing")
        .setCallback(callback).build();
    assertEquals("failure", answer());
  }
}
