package it.zalravex.utilities.usecase;

/**
 * A unit of work that a {@link UseCaseHandler} runs with the request values it is given, answering
 * through its use-case callback.
 */
public abstract class UseCase<Q extends UseCase.RequestValues, P extends UseCase.ResponseValue> {

  private Q requestValues;
  private UseCaseCallback<P> useCaseCallback;

  void setRequestValues(Q requestValues) {
    this.requestValues = requestValues;
  }

  void setUseCaseCallback(UseCaseCallback<P> useCaseCallback) {
    this.useCaseCallback = useCaseCallback;
  }

  /**
   * Inside executeUseCase this returns the handler's wrapper, which passes the answer on to the
   * scheduler.
   */
  public UseCaseCallback<P> getUseCaseCallback() {
    return useCaseCallback;
  }

  /**
   * Only the handler can set the values and callback, and it does so before scheduling, so
   * executeUseCase sees the ones set for this run.
   */
  void run() {
    executeUseCase(requestValues);
  }

  protected abstract void executeUseCase(Q requestValues);

  public interface RequestValues {
  }

  public interface ResponseValue {
  }

  public interface UseCaseCallback<R> {
    void onSuccess(R response);
    void onError(R response);
  }
}
