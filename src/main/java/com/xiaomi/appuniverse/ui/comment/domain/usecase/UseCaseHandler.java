/*
 * Runs comment-screen use cases off the main thread and delivers their results back on it.
 * execute() stores the request values and a wrapped callback on the use case, then queues its
 * run() on a UseCaseScheduler. When the use case reports success or error, the wrapper sends the
 * result through the scheduler, which posts the caller's callback to the main looper.
 * getInstance() shares one handler and one two-thread pool across all callers.
 */
package com.xiaomi.appuniverse.ui.comment.domain.usecase;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs use cases on a background thread and hands their results to the callbacks on the main
 * thread.
 */
public class UseCaseHandler {

    private static UseCaseHandler INSTANCE;

    private final UseCaseScheduler mUseCaseScheduler;

    public UseCaseHandler(UseCaseScheduler useCaseScheduler) {
        mUseCaseScheduler = useCaseScheduler;
    }

    /**
     * The values and callback are stored before run() is queued, so the worker thread reads them
     * from the use case. The caller's callback is wrapped, so a use case answering on the worker
     * thread still reaches it through the scheduler.
     */
    public <T extends UseCase.RequestValues, R extends UseCase.ResponseValue> void execute(
            final UseCase<T, R> useCase, T values, UseCase.UseCaseCallback<R> callback) {
        useCase.setRequestValues(values);
        useCase.setUseCaseCallback(new UiCallbackWrapper<>(callback, this));
        mUseCaseScheduler.execute(useCase::run);
    }

    public <V extends UseCase.ResponseValue> void notifyResponse(final V response,
            final UseCase.UseCaseCallback<V> useCaseCallback) {
        mUseCaseScheduler.notifyResponse(response, useCaseCallback);
    }

    private <V extends UseCase.ResponseValue> void notifyError(
            final UseCase.UseCaseCallback<V> useCaseCallback) {
        mUseCaseScheduler.onError(useCaseCallback);
    }

    /**
     * This is a synchronized lazy singleton. The first call builds the thread-pool scheduler, and
     * every later call returns that same handler and its pool.
     */
    public static synchronized UseCaseHandler getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new UseCaseHandler(new ThreadPoolScheduler());
        }
        return INSTANCE;
    }

    /**
     * Turns the use case's direct callback calls into scheduler notifications. This is how results
     * cross from the worker thread to the main thread.
     */
    private static final class UiCallbackWrapper<V extends UseCase.ResponseValue>
            implements UseCase.UseCaseCallback<V> {
        private final UseCase.UseCaseCallback<V> mCallback;
        private final UseCaseHandler mUseCaseHandler;

        UiCallbackWrapper(UseCase.UseCaseCallback<V> callback, UseCaseHandler useCaseHandler) {
            mCallback = callback;
            mUseCaseHandler = useCaseHandler;
        }

        @Override
        public void onSuccess(V response) {
            mUseCaseHandler.notifyResponse(response, mCallback);
        }

        @Override
        public void onError() {
            mUseCaseHandler.notifyError(mCallback);
        }
    }

    /**
     * Runs requests on a small pool and answers on the main thread.
     */
    private static final class ThreadPoolScheduler implements UseCaseScheduler {
        /**
         * At most two use cases run at once. Further ones wait in the fixed pool's queue.
         */
        private static final int POOL_SIZE = 2;

        /**
         * Posts to the main looper run on the UI thread in the order they were posted.
         */
        private final Handler mHandler = new Handler(Looper.getMainLooper());
        private final ExecutorService mExecutor = Executors.newFixedThreadPool(POOL_SIZE);

        @Override
        public void execute(Runnable runnable) {
            mExecutor.execute(runnable);
        }

        @Override
        public <V extends UseCase.ResponseValue> void notifyResponse(final V response,
                final UseCase.UseCaseCallback<V> useCaseCallback) {
            mHandler.post(() -> useCaseCallback.onSuccess(response));
        }

        @Override
        public <V extends UseCase.ResponseValue> void onError(
                final UseCase.UseCaseCallback<V> useCaseCallback) {
            mHandler.post(useCaseCallback::onError);
        }
    }
}
