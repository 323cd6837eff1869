/*
 * Runs a use case on the scheduler's background executor and sends its success or error answer
 * back through the scheduler to the caller's callback. execute stores the request values and a
 * wrapping callback on the use case before queuing its run, so the use case reads both when it
 * executes.
 */
package it.zalravex.utilities.usecase;

/**
 * Runs use cases through a {@link UseCaseScheduler}, so their answers reach the caller's callback
 * on the main thread.
 */
public class UseCaseHandler {

  private static UseCaseHandler instance;
  private final UseCaseScheduler useCaseScheduler;

  UseCaseHandler(UseCaseScheduler useCaseScheduler) {
    this.useCaseScheduler = useCaseScheduler;
  }

  /**
   * Synchronized so that concurrent first calls create only one handler with the thread-pool
   * scheduler.
   */
  public static synchronized UseCaseHandler getInstance() {
    if (instance == null)
      instance = new UseCaseHandler(new UseCaseThreadPoolScheduler());
    return instance;
  }

  public <T extends UseCase.RequestValues, R extends UseCase.ResponseValue> void execute(
      final UseCase<T, R> useCase, T requestValues, final UseCase.UseCaseCallback<R> callback) {
    useCase.setRequestValues(requestValues);
    // The wrapper hands each answer to the scheduler rather than to the caller, so the caller's
    // callback runs where the scheduler delivers it.
    useCase.setUseCaseCallback(new UseCase.UseCaseCallback<R>() {
      @Override
      public void onSuccess(R response) {
        useCaseScheduler.notifyResponse(response, callback);
      }

      @Override
      public void onError(R response) {
        useCaseScheduler.onError(response, callback);
      }
    });
    useCaseScheduler.execute(new Runnable() {
      @Override
      public void run() {
        useCase.run();
      }
    });
  }
}
