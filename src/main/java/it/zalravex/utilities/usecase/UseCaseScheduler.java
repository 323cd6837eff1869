/*
 * Declares how use-case work is run and how a response or an error value reaches its
 * UseCaseCallback.
 */
package it.zalravex.utilities.usecase;

interface UseCaseScheduler {

  void execute(Runnable runnable);

  <V extends UseCase.ResponseValue> void notifyResponse(final V response, final UseCase.UseCaseCallback<V> useCaseCallback);

  <V extends UseCase.ResponseValue> void onError(final V response, final UseCase.UseCaseCallback<V> useCaseCallback);

}
