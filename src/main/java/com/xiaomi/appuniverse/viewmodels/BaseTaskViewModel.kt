/*
 * Runs a short, ordered list of loading tasks for a view model and publishes each result through
 * LiveData. fetchData gets an optional database task and an optional update task from subclasses,
 * then runs them one at a time in viewModelScope. For each task, runTask calls onPreExecute on the
 * main thread, doInBackground on the IO dispatcher and onPostExecute back on the main thread. The
 * tasks share mResult, errorCode and the loading flag, so an update task sees what the database
 * task posted.
 */
package com.xiaomi.appuniverse.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.xiaomi.appuniverse.common.network.connection.Connection
import com.xiaomi.appuniverse.data.ProgressNotifiable
import com.xiaomi.appuniverse.util.Log
import java.util.LinkedList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Provides basic task execution and MVVM pattern presentation of data.
 */
open class BaseTaskViewModel<E, T : BaseResult> : ViewModel() {
  /**
   * If loadFromDB or parseResult throws, runTask logs the exception and skips onPostExecute for
   * this task.
   */
  abstract inner class DatabaseViewModelTask : BasicViewModelTask() {
    /**
     * called in sub thread
     *
     */
    abstract fun loadFromDB(): E?

    /**
     *
     * newResult : current Result parsed from db or network
     *
     */
    protected open fun onDataLoaded(oldResult: T?, newResult: T?): T? {
      return newResult
    }

    protected abstract fun parseResult(list: E?): T?

    override suspend fun doInBackground(): T? {
      // the freshly parsed result is passed as both the old and the new result
      val result = parseResult(loadFromDB())
      // Both arguments are the same parsed value, so an override here cannot merge it with an
      // earlier mResult.
      return onDataLoaded(result, result)
    }
  }

  abstract inner class UpdateViewModelTask : BasicViewModelTask() {
    protected var mIsAppend = false
    protected abstract suspend fun getResponse(): JSONObject?

    protected abstract fun parseResult(json: JSONObject?): T?

    protected open fun onDataLoaded(oldResult: T?, newResult: T?): T? {
      return newResult
    }

    /**
     * If getResponse or parseResult throws, errorCode becomes -1 and null is returned.
     * onPostExecute then keeps the previous mResult and posts it again.
     */
    override suspend fun doInBackground(): T? {
      return try {
        val response = getResponse()
        val result = parseResult(response)
        // This is reset before merging, so a success clears an error left by an earlier fetch.
        // onDataLoaded receives whatever the database task posted, or null if nothing was posted.
        errorCode = 0
        onDataLoaded(mResult, result)
      } catch (e: Exception) {
        setError(Connection.NetworkError.NETWORK_ERROR)
        null
      }
    }
  }

  abstract inner class BasicViewModelTask {
    val error: Int
      get() = this@BaseTaskViewModel.errorCode

    open fun notifyProgressNotifiable() {
      mProgressNotifiable?.stopLoading(hasData(), hasNextTask(), errorCode)
    }

    /**
     * A null result never clears mResult. The notifier is told whether data exists, whether
     * another task follows, and the current errorCode.
     */
    open fun onPostExecute(param: T?) {
      mIsLoading = false
      if (param != null) {
        mResult = param
      }
      liveData.value = mResult
      notifyProgressNotifiable()
    }

    open fun onPreExecute() {
      mIsLoading = true
      mProgressNotifiable?.startLoading(hasData())
    }

    /**
     * OK leaves errorCode unchanged. NETWORK_ERROR maps to -1 and every other error to -2, while 0
     * means success.
     */
    fun setError(networkError: Connection.NetworkError) {
      if (Connection.NetworkError.OK != networkError) {
        errorCode =
          if (Connection.NetworkError.NETWORK_ERROR == networkError) {
            -1
          } else {
            -2
          }
      }
    }

    abstract suspend fun doInBackground(): T?
  }

  /**
   * The task goes into mTaskList, not into the passed list, and only if a subclass supplies a task
   * and mNeedDatabase is set.
   */
  open fun addDatabaseViewModelTask(tasks: MutableList<BasicViewModelTask?>) {
    val task = getDatabaseViewModelTask()
    if (task != null && mNeedDatabase) {
      mTaskList.add(task)
    }
  }

  open fun addUpdateViewModelTask(tasks: MutableList<BasicViewModelTask?>) {
    val task = getUpdateViewModelTask()
    if (task != null && mNeedServer) {
      mTaskList.add(task)
    }
  }

  fun fetchData() {
    // A new fetch replaces the one before: the tasks of that one post nothing more.
    mFetchJob?.cancel()
    mTaskList.clear()
    mNextExecuteTask = 0
    initTaskList(mTaskList)
    val tasks = mTaskList.toList()
    mFetchJob = viewModelScope.launch {
      for (task in tasks) {
        ensureActive()
        // The tasks run one after another, so an update task's onDataLoaded builds on the result
        // the database task posted. The counter is advanced as each task starts, so hasNextTask()
        // tells whether another follows it.
        mNextExecuteTask++
        runTask(task!!)
      }
    }
  }

  /**
   * With a database task and an update task, the counter is 1 while the first runs, so this is
   * true (1 < 2). It is 2 during the second, so it is false.
   */
  fun hasNextTask(): Boolean {
    return mNextExecuteTask < mTaskList.size
  }

  protected open fun hasData(): Boolean {
    return mResult != null
  }

  /**
   * all inner tasks should be initialized here
   */
  protected open fun initTaskList(tasks: MutableList<BasicViewModelTask?>) {
    if (mNeedDatabase) {
      addDatabaseViewModelTask(tasks)
    }
    if (mNeedServer) {
      addUpdateViewModelTask(tasks)
    }
  }

  /**
   * This is ignored while loading. It only decides whether the next fetchData includes the
   * database task and does not start a fetch.
   */
  open fun reload(needDatabase: Boolean) {
    if (mIsLoading) {
      return
    }
    mNeedDatabase = needDatabase
  }

  internal suspend fun runTask(task: BasicViewModelTask) {
    try {
      var result: T? = null
      withContext(Dispatchers.Main) {
        task.onPreExecute()
        mIsLoading = true
        mProgressNotifiable?.startLoading(hasData())
      }
      result = withContext(Dispatchers.IO) { task.doInBackground() }
      withContext(Dispatchers.Main) {
        task.onPostExecute(result)
        mIsLoading = false
      }
    } catch (e: Exception) {
      // This also catches cancellation when viewModelScope is cleared or a new fetch replaces this
      // one. onPostExecute is then skipped for this task.
      Log.e(TAG, "Cancelled", e)
    }
  }

  protected fun setError(networkError: Connection.NetworkError) {
    if (Connection.NetworkError.OK != networkError) {
      errorCode =
        if (Connection.NetworkError.NETWORK_ERROR == networkError) {
          -1
        } else {
          -2
        }
    }
  }

  /**
   * The new notifier is initialised with the current data and loading state, so it matches a fetch
   * already in progress.
   */
  fun setProgressNotifiable(progressNotifiable: ProgressNotifiable?) {
    mProgressNotifiable = progressNotifiable
    if (mProgressNotifiable != null) {
      mProgressNotifiable?.init(hasData(), mIsLoading)
    }
  }

  open fun getDatabaseViewModelTask(): DatabaseViewModelTask? {
    return null
  }

  open fun getUpdateViewModelTask(): UpdateViewModelTask? {
    return null
  }

  /**
   * Each task's onPostExecute sets this on the main thread to the latest mResult.
   */
  val liveData = MutableLiveData<T?>()
  var errorCode = 0
  var mResult: T? = null
  protected open var mNeedDatabase = false

  @Volatile
  protected open var mIsLoading = false
  protected open var mNeedServer = false
  protected open var mProgressNotifiable: ProgressNotifiable? = null
  private val scope: CoroutineScope = CoroutineScope(Dispatchers.IO)
  private val mTaskList: MutableList<BasicViewModelTask?> = LinkedList<BasicViewModelTask?>()
  private var mNextExecuteTask = 0
  private var mFetchJob: Job? = null
  protected open val TAG = "BasicViewModel"
}
