/*
 * Holds, for the whole process, which home video may play. It tracks two three-way states (unset,
 * none, present) for the focus video and the second floor video, plus a multi-window flag. The two
 * video setters work out the winning VideoType and notify weakly held listeners only when that
 * type changes. The multi-window setter does not notify. A new listener receives the current type
 * at once. release puts the video states back to unset without telling anyone.
 */
package com.xiaomi.appuniverse.business_ui.main.home

import com.xiaomi.appuniverse.util.Algorithms
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadUtils

import java.lang.ref.WeakReference
import java.util.ArrayList

object HomePageStateManager {

    private val TAG = "HomePageStateManager"

    private const val STATE_UNSET = 0
    private const val STATE_NO = 1
    private const val STATE_HAS = 2

    /**
     * STATE_UNSET means no answer has arrived yet; alreadySetFocusVideoState checks for it.
     */
    private var focusVideoState = STATE_UNSET

    private var secondFloorVideoState = STATE_UNSET

    private var isErrorState = false

    private var videoIndex: Int = 0

    private var isRecreated = false

    private var isInMultiWindowMode = false

    private var curVideoType = VideoType.NONE_VIDEO

    /**
     * Weak references let listeners be garbage collected; cleared entries are skipped when
     * notifying but are not removed here.
     */
    private var stateListeners: ArrayList<WeakReference<StateListener>>? = null

    /**
     * The focus video wins; for example, focus HAS with second floor HAS gives FOCUS_VIDEO.
     */
    private fun getCurVideoType(): VideoType {
        val shouldPlayFocusVideo = shouldPlayFocusVideo()
        val shouldPlaySecondFloorVideo = shouldPlaySecondFloorVideo()
        if (shouldPlayFocusVideo) {
            return  VideoType.FOCUS_VIDEO
        } else if (shouldPlaySecondFloorVideo) {
            return VideoType.SECOND_FLOOR_VIDEO
        } else {
            return VideoType.NONE_VIDEO
        }
    }

    private fun notifyStateChanged() {
        val curVideoType = getCurVideoType()
        // If the type equals the last reported one, listeners are not called.
        if (curVideoType == this.curVideoType) {
            Log.i(TAG, "notifyStateChanged: ${this.curVideoType.name} ${curVideoType.name}")
            return
        }
        this.curVideoType = curVideoType
        Log.i(
            TAG,
            "notifyStateChanged: ${this.curVideoType.name} ${ThreadUtils.isMainThread()}"
        )
        stateListeners?.forEach {
            val listener = it.get()
            listener?.onStateChanged(this.curVideoType)
        }
    }

    fun addStateListener(listener: StateListener) {
        if (stateListeners == null) {
            stateListeners = ArrayList()
        }
        stateListeners?.add(WeakReference(listener))
        // Called at once with the current type, which is NONE_VIDEO before any state is set.
        listener.onStateChanged(curVideoType)
    }

    fun alreadySetFocusVideoState(): Boolean {
        return focusVideoState != STATE_UNSET
    }

    /**
     * Returns the stored list itself, so changes to it affect notifications.
     */
    fun getStateListeners(): ArrayList<WeakReference<StateListener>>? {
        return stateListeners
    }

    fun getVideoIndex(): Int {
        return videoIndex
    }

    fun isErrorState(): Boolean {
        return isErrorState
    }

    fun isInMultiWindowMode(): Boolean {
        return isInMultiWindowMode
    }

    fun isRecreated(): Boolean {
        return isRecreated
    }

    /**
     * Listeners, the error flag, the video index and the recreated flag are kept. curVideoType is
     * reset silently, so the next type other than NONE_VIDEO notifies.
     */
    fun release() {
        curVideoType = VideoType.NONE_VIDEO
        focusVideoState = STATE_UNSET
        secondFloorVideoState = STATE_UNSET
        isInMultiWindowMode = false
        Log.i(TAG, "release VideoState")
    }

    fun removeStateListener(listener: StateListener) {
        Algorithms.removeWeakReference(stateListeners, listener)
    }

    fun setErrorState(isErrorState: Boolean) {
        this.isErrorState = isErrorState
    }

    fun setFocusVideoState(hasFocusVideo: Boolean) {
        focusVideoState = if (hasFocusVideo) STATE_HAS else STATE_NO
        Log.i(TAG, "setFocusVideoState: $focusVideoState")
        notifyStateChanged()
    }

    /**
     * Takes effect at the next notifyStateChanged; listeners are not told now.
     */
    fun setInMultiWindowMode(isInMultiWindowMode: Boolean) {
        this.isInMultiWindowMode = isInMultiWindowMode
    }

    fun setRecreated(value: Boolean) {
        isRecreated = value
        if (!value) {
            return
        }
        // After recreation, an unset focus state counts as "no focus video", which lets a second
        // floor video play.
        focusVideoState = if (focusVideoState == STATE_UNSET) STATE_NO else focusVideoState
    }

    fun setSecondFloorVideoState(hasSecondFloorVideo: Boolean) {
        secondFloorVideoState = if (hasSecondFloorVideo) STATE_HAS else STATE_NO
        // A second floor answer that arrives before any focus answer marks the error state.
        if (!alreadySetFocusVideoState()) {
            isErrorState = true
        }
        Log.i(
            TAG,
            "setSecondFloorVideoState: $secondFloorVideoState, isErrorState = $isErrorState"
        )
        notifyStateChanged()
    }

    fun setStateListeners(stateListeners: ArrayList<WeakReference<StateListener>>?) {
        this.stateListeners = stateListeners
    }

    fun setVideoIndex(videoIndex: Int) {
        this.videoIndex = videoIndex
    }

    fun shouldPlayFocusVideo(): Boolean {
        // Multi-window blocks the focus video; with focus HAS, the second floor does not take
        // over, because it needs focus NO.
        return focusVideoState == STATE_HAS && !isInMultiWindowMode
    }

    fun shouldPlaySecondFloorVideo(): Boolean {
        return focusVideoState == STATE_NO && secondFloorVideoState == STATE_HAS
    }

    fun shouldPlayVideo(): Boolean {
        return shouldPlayFocusVideo() || shouldPlaySecondFloorVideo()
    }

    enum class VideoType {
        FOCUS_VIDEO,
        SECOND_FLOOR_VIDEO,
        NONE_VIDEO
    }

}
