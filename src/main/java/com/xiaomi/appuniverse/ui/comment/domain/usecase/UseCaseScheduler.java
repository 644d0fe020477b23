/*
 * Abstraction for where use case work runs and how results reach callbacks: execute runs the work,
 * notifyResponse delivers a success value and onError delivers a failure.
 */
package com.xiaomi.appuniverse.ui.comment.domain.usecase;

/**
 * 1. 请求
 * 2. 回调（success，error）
 */
public interface UseCaseScheduler {
    void execute(Runnable runnable);

    <V extends UseCase.ResponseValue> void notifyResponse(V response, UseCase.UseCaseCallback<V> useCaseCallback);

    <V extends UseCase.ResponseValue> void onError(UseCase.UseCaseCallback<V> useCaseCallback);
}
