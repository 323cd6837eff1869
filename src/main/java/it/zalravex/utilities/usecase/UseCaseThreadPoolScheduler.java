/*
 * Executes use-case runnables on a cached thread pool and delivers their answers by posting the
 * caller's callback to a Handler on the main looper. Work therefore runs off the main thread,
 * while onSuccess and onError run on it.
 */
package it.zalravex.utilities.usecase;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs use cases on a pool of background threads and posts their answers to the main looper.
 */
class UseCaseThreadPoolScheduler implements UseCaseScheduler {

  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * A cached pool starts threads as needed and reuses idle ones, so use cases started together
   * don't wait for each other.
   */
  private final ExecutorService executor = Executors.newCachedThreadPool();

  @Override
  public void execute(Runnable runnable) {
    executor.execute(runnable);
  }

  @Override
  public <V extends UseCase.ResponseValue> void notifyResponse(final V response, final UseCase.UseCaseCallback<V> useCaseCallback) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        useCaseCallback.onSuccess(response);
      }
    });
  }

  @Override
  public <V extends UseCase.ResponseValue> void onError(final V response, final UseCase.UseCaseCallback<V> useCaseCallback) {
    handler.post(new Runnable() {
      @Override
      public void run() {
        useCaseCallback.onError(response);
      }
    });
  }
}
