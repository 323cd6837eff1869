/*
 * Runs two Half use cases through the singleton handler and checks that one answers success and
 * the other error, each on the main thread. The loop idles the main looper so that the answers the
 * scheduler posts there reach the test's callback.
 */
package it.zalravex.utilities.usecase;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UseCaseHandlerTest {

  static class Number implements UseCase.RequestValues, UseCase.ResponseValue {
    final int value;

    Number(int value) {
      this.value = value;
    }
  }

  /** Halves an even number and refuses an odd one. */
  static class Half extends UseCase<Number, Number> {
    @Override
    protected void executeUseCase(Number request) {
      // An input of 4 answers success with 2, while 3 is odd and answers error with the unchanged
      // request. That is why the expected strings are success 2 and error 3.
      if (request.value % 2 == 0)
        getUseCaseCallback().onSuccess(new Number(request.value / 2));
      else
        getUseCaseCallback().onError(request);
    }
  }

  @Test
  public void answersSuccessAndErrorOnTheMainThread() throws Exception {
    final List<String> answers = new CopyOnWriteArrayList<>();
    UseCase.UseCaseCallback<Number> callback = new UseCase.UseCaseCallback<Number>() {
      @Override
      public void onSuccess(Number response) {
        // The trailing boolean records whether the callback ran on the main looper, so the
        // expected strings end in true.
        answers.add("success " + response.value + " " + (Looper.myLooper() == Looper.getMainLooper()));
      }

      @Override
      public void onError(Number response) {
        answers.add("error " + response.value + " " + (Looper.myLooper() == Looper.getMainLooper()));
      }
    };

    UseCaseHandler.getInstance().execute(new Half(), new Number(4), callback);
    UseCaseHandler.getInstance().execute(new Half(), new Number(3), callback);
    // Runs up to 1000 rounds of 10 ms. The two use cases may finish in either order on the pool,
    // so the checks use contains rather than positions.
    for (int i = 0; i < 1000 && answers.size() < 2; i++) {
      Thread.sleep(10);
      shadowOf(Looper.getMainLooper()).idle();
    }
    assertTrue(answers.toString(), answers.contains("success 2 true"));
    assertTrue(answers.toString(), answers.contains("error 3 true"));
  }
}
