package com.xiaomi.appuniverse.util;

/**
 * 进度更新接口
 *
 * @param <Progress> 进度的泛型
 * @param <Result> 最终结果的泛型
 */
public interface AsyncTaskUpdater<Progress, Result> {

    /**
     * 任务开始执行前调用
     */
    void onPreExecute();

    /**
     * 任务进度更新时调用
     *
     * @param onProgress 部分计算完成的数据
     */
    void onProgressUpdate(Progress onProgress);

    /**
     * 任务执行完成后调用
     *
     * @param result 任务的返回值
     */
    void onPostExecute(Result result);

    /**
     * 任务被取消时调用
     */
    void onCancelled();

}
