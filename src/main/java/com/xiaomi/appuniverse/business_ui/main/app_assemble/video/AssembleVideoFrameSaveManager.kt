/*
 * Saves a player view's current frame as a JPEG file and later loads it back as a bitmap. Files
 * are named by assemble id and time and kept in one directory under the app files directory.
 * Saving, deleting and the existence check for loading all run in posting order on one background
 * HandlerThread, created when the object is first used. Decoding and the load callback run on the
 * main thread.
 */
package com.xiaomi.appuniverse.business_ui.main.app_assemble.video

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.HandlerThread
import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.util.FileUtils
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.appuniverse.util.ThreadUtils
import java.io.File
import java.io.FileOutputStream

object AssembleVideoFrameSaveManager {
    private val TAG = AssembleVideoFrameSaveManager::class.java.simpleName
    private const val DIR_ASSEMBLE_SOURCE = "assemble_source"
    private const val FILE_NAME_ASSEMBLE_JUMP_FRAME = "assemble_jump_frame"
    /**
     * Computed once, at object initialization.
     */
    private val frameDirPath = AppGlobals.getFilesDir().absolutePath + File.separator + DIR_ASSEMBLE_SOURCE
    private var frameHandler: Handler? = null

    init {
        val videoFrameThread = HandlerThread("assemble video")
        videoFrameThread.start()
        frameHandler = Handler(videoFrameThread.looper)
    }

    /**
     * For assembleId "a1" and jumpTime 1500 this gives "assemble_jump_frame_a1_1500", with no
     * extension.
     */
    private fun getFileName(assembleId: String, jumpTime: Long): String {
        return FILE_NAME_ASSEMBLE_JUMP_FRAME + "_" + assembleId + "_" + jumpTime
    }

    fun saveCurrentVideoFrame(view: PlayerViewForAssemble?, assembleId: String?, currentTime: Long) {
        frameHandler?.post {
            // The frame is grabbed when this task runs, not when the save is requested, so the
            // image may be later than currentTime.
            if (view == null || assembleId == null) return@post
            var outputStream: FileOutputStream? = null
            try {
                val startTime = System.currentTimeMillis()
                val videoFrame = view.getFrameBitmap(1f)
                val dirPath = File(frameDirPath)
                if (videoFrame != null) {
                    if (!dirPath.exists()) {
                        dirPath.mkdirs()
                    }
                    val videoFrameFile = File(dirPath, getFileName(assembleId, currentTime))
                    if (!videoFrameFile.exists()) {
                        videoFrameFile.createNewFile()
                    }
                    // FileOutputStream truncates the file, so a second save with the same id and
                    // time replaces the earlier frame.
                    outputStream = FileOutputStream(videoFrameFile)
                    // Quality 60 on the 0–100 JPEG scale.
                    videoFrame.compress(Bitmap.CompressFormat.JPEG, 60, outputStream)
                    Log.i(TAG, "getCurrentVideoFrame file path ----> " + videoFrameFile.absolutePath)
                    Log.i(TAG,"getCurrentVideoFrame cost time ----> " + (System.currentTimeMillis() - startTime))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Runs on success and failure, so the stream is closed even if compress throws.
                outputStream?.close()
            }
        }
    }

    fun removeAllVideoFrame() {
        frameHandler?.post {
            try {
                // Deletes the whole frame directory; since it is queued on the same thread, saves
                // posted earlier finish first.
                FileUtils.deleteDirectory(frameDirPath)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun getVideoFrameBitmap(assembleId: String?, jumpTime: Long, onBitmapLoadSuccess: (Bitmap) -> Unit) {
        // Checked before posting, so a null id queues no work.
        if (assembleId == null) return
        frameHandler?.post {
            try {
                val fileName = frameDirPath + File.separator + getFileName(assembleId, jumpTime)
                // Missing or empty files are skipped silently, and then the callback is never
                // invoked.
                if (File(fileName).exists() && File(fileName).length() > 0) {
                    ThreadUtils.runOnMainThread(Runnable {
                        val bitmap = BitmapFactory.decodeFile(fileName)
                        onBitmapLoadSuccess.invoke(bitmap)
                    })
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
