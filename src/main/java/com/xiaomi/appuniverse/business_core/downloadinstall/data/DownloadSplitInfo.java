/*
 * Models one downloadable split of an app install (a module APK, a dynamic feature or an expansion
 * file) as a persisted row, and drives its download, verification and retry. A proxy chosen lazily
 * from moduleName supplies paths, titles, verification and success handling. startDownload
 * enqueues through RequestBuilder and registers a listener with ProgressManager; that listener
 * turns engine callbacks into state, byte and pause updates. Nearly every setter funnels into
 * update(), which pushes either a translated full status or a plain update to the owning
 * DownloadInstallInfo. Failures go through downloadFail, where the retry handler chooses escape,
 * immediate retry or giving up.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.data;

import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;

import com.xiaomi.appuniverse.AppGlobals;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadConstants;
import com.xiaomi.appuniverse.business_core.downloadinstall.DownloadingSpeedInspector;
import com.xiaomi.appuniverse.business_core.downloadinstall.MarketDownloadManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.ProgressManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.TaskManager;
import com.xiaomi.appuniverse.business_core.downloadinstall.install.SessionParams;
import com.xiaomi.appuniverse.business_core.downloadinstall.request.RequestBuilder;
import com.xiaomi.appuniverse.business_core.downloadinstall.request.RequestCallback;
import com.xiaomi.appuniverse.business_core.downloadinstall.retry.RetryHandler;
import com.xiaomi.appuniverse.business_core.downloadinstall.retry.RetryType;
import com.xiaomi.appuniverse.business_core.downloadinstall.util.DownloadUtils;
import com.xiaomi.appuniverse.business_core.downloadinstall.util.SelfEngineUtils;
import com.xiaomi.appuniverse.business_core.update.auto.AutoUpdateManager;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticParams;
import com.xiaomi.appuniverse.common.analytics.ad_analytics.AnalyticsUtils;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackRequestUtil;
import com.xiaomi.appuniverse.common.compat.ConnectivityManagerCompat;
import com.xiaomi.appuniverse.common.compat.DownloadManagerCompat;
import com.xiaomi.appuniverse.common.image.ImageUtils;
import com.xiaomi.appuniverse.common.network.connection.Parameter;
import com.xiaomi.appuniverse.common.network.connection.UserAgent;
import com.xiaomi.appuniverse.common.utils.DecompressUtils;
import com.xiaomi.appuniverse.data.DownloadInstallResultUploader;
import com.xiaomi.appuniverse.data.HijackUploadService;
import com.xiaomi.appuniverse.data.LocalAppManager;
import com.xiaomi.appuniverse.data.Patcher;
import com.xiaomi.appuniverse.data.networkstats.DnsChecker;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.ClientConfig;
import com.xiaomi.appuniverse.model.LocalAppInfo;
import com.xiaomi.appuniverse.service.DownloadCompleteService;
import com.xiaomi.appuniverse.util.Client;
import com.xiaomi.appuniverse.util.Coder;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.NetworkType;
import com.xiaomi.appuniverse.util.NetworkUtils;
import com.xiaomi.appuniverse.util.PerformanceEntity;
import com.xiaomi.appuniverse.util.PerformanceSampler;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.util.UriUtils;
import com.xiaomi.downloader.ProgressInfo;
import com.xiaomi.downloader.SuperDownload;
import com.xiaomi.downloader.database.SuperTask;

import com.litesuits.orm.db.annotation.Table;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;

/**
 * Fields such as splitState, currBytes, downloadPath and the URL, hash and size fields are
 * inherited from BaseDownloadSplitInfo. Implementing RequestCallback lets RequestBuilder.create
 * read this split's URL, title, size and visibility settings when it enqueues a download.
 */
@Table("download_splits")
public class DownloadSplitInfo extends BaseDownloadSplitInfo implements RequestCallback {
	private static final String TAG = "DownloadSplitInfo";

	/**
	 * Joins the parts built by each proxy's getCharacters and the pieces of download file names;
	 * getSplitInstallName strips packageName plus this separator.
	 */
	protected static final String SEPATATOR = "_";

	// store the ids which id download manager has finished
	// to avoid duplicate message
	private static final Set<Long> finishHandledIds = CollectionUtils.newCopyOnWriteArraySet();

	/**
	 * Owning install record; most methods dereference it, so init or reload must attach it before
	 * any of them run.
	 */
	public DownloadInstallInfo info;

	/**
	 * Last state that update() has seen; comparing it with splitState is how a transition is
	 * detected and logged once.
	 */
	private volatile int lastState;
	
	/**
	 * Start time of the state before the current one, copied from currentStateStartTime when
	 * update() sees a transition.
	 */
	public long lastStateStartTime;

	/**
	 * Created lazily by getRetryHandler; downloadFail and canBreakpointContinue go through
	 * info.getRetryHandler() instead of this field.
	 */
	private RetryHandler retryHandler;

	/**
	 * Pause reason requested through pause(); the listeners use it in place of the engine's reason
	 * when the paused callback arrives, and setPauseState resets it to -1, meaning none requested.
	 */
	public volatile int tmpPauseState = -1;

	/**
	 * Built once by getDownloadProxy from moduleName and reused for every later call.
	 */
	private DownloadProxy downloadProxy;
	
	/**
	 * Builds splits either from an older database record or from an APK path already on disk.
	 */
	public interface Factory {
		public DownloadSplitInfo createFromDbUpdate(
				DownloadInstallInfo baseInfo, DownloadInstallInfoOld old);

		public DownloadSplitInfo createFromLocalApk(DownloadInstallInfo installInfo, String path);
	}

	/**
	 * One overload per progress model: ProgressInfo from SuperDownload (engine type 1) and
	 * DownloadManagerInfo for the other engine types.
	 */
	public interface DownloadListener {
		void onRefresh(ProgressInfo downloadInfo);

		void onRefresh(DownloadManagerInfo downloadManagerInfo);
	}

	/**
	 * finishHandledIds is static, so the mark is shared by every split; the copy-on-write set
	 * tolerates callbacks from several threads.
	 */
	public static boolean isDownloadFinishHandled(long downloadId) {
		return finishHandledIds.contains(downloadId);
	}

	public static void markDownloadFinishHandled(long downloadId) {
		finishHandledIds.add(downloadId);
	}

	public static void removeDownloadFinishHandled(long downloadId) {
		finishHandledIds.remove(downloadId);
	}

	/**
	 * Engine type 1 gets SelfDownloadListener; any other engine type gets MiuiDownloadListener. A
	 * new listener object is created on each call.
	 */
	private DownloadListener getDownloadListener() {
		if (downloadEngineType != 1) {
			return new MiuiDownloadListener();
		}
		return new SelfDownloadListener();
	}

	/**
	 * Skipped while no download id exists (-100L); isNewTask is passed through to ProgressManager
	 * unchanged.
	 */
	public void addDownloadListener(boolean isNewTask) {
		if (currentDownloadId != -100L) {
			ProgressManager.getManager()
					.addDownloadListener(currentDownloadId, getDownloadListener(), downloadEngineType, isNewTask);
		}
	}

	private void updateProgress(int status) {
		ProgressManager.getManager().updateProgress(packageName, status);
	}

	/**
	 * Reports this split's current bytes, read from info by splitOrder, against the whole
	 * install's total bytes.
	 */
	private void updateProgress(int status, int reason) {
		ProgressManager.getManager()
				.updateProgress(packageName, status, reason, info.getCurrBytes(splitOrder), info.getTotalBytes());
	}

	/**
	 * Strategy per module kind: subclasses supply paths, naming, title, verification and success
	 * handling, while the shared methods here enqueue the download and build its URL and title.
	 */
	abstract class DownloadProxy {
		public abstract String getDownloadDirPath();

		public abstract String getDownloadFilePath(boolean tmp);

		public abstract String getCharacters();

		public abstract void removeDownloadFile();

		public abstract void downloadSuccess();

		public abstract SessionParams.SessionSplit getSessionSplit();

		public abstract int verify();
		
		public abstract boolean isSupportDeltaUpdate();

		public abstract String getSplitTitle();

		/**
		 * An empty directory path counts as ready and returns true; a SecurityException is logged
		 * and gives false.
		 */
		protected boolean prepareDownloadDir() {
			try {
				String downloadDirPath = getDownloadDirPath();
				return TextUtils.isEmpty(downloadDirPath)
						|| FileUtils.ensureDir(new File(downloadDirPath));
			} catch (SecurityException e) {
				DownloadUtils.Logger.e(TAG, "prepare download %s dir failed with exception=%s",
						getCharacters(), e.toString());
			}

			return false;
		}

		/**
		 * Enqueues through RequestBuilder; a returned id other than -100L means accepted. The
		 * engine type is taken from the result, since it can differ from the one requested, and
		 * errorCode is cleared before the waiting state and listener are set up.
		 */
		private boolean startDownloadInner() {
			final RequestBuilder.RequestResult requestResult =
					RequestBuilder.create(DownloadSplitInfo.this,downloadEngineType).enqueue();

			long downloadId = requestResult.getDownloadId();
			if (downloadId != -100L) {
				downloadStartTime = System.currentTimeMillis();
				currentDownloadId = downloadId;
				downloadPath = requestResult.getDownloadPath();
				downloadEngineType = requestResult.getDownloadEngineType();
				errorCode = 0;
				info.getRefInfo().addExtraParam("statDownloadTime",
						System.currentTimeMillis());
				// For engine type 2 the installed version code of com.android.providers.downloads
				// is attached to the tracking parameters.
				if (downloadEngineType == 2){
					info.getRefInfo().addLocalOneTrackParams("xl_version_code",LocalAppManager.getManager().getLocalAppVersionCode("com.android.providers.downloads"));
				}
				updateStatus(DownloadConstants.DownloadSplitStatus.DOWNLOAD_WAITING_PROGRESS);
				addDownloadListener(true);
				DownloadUtils.Logger.i(TAG, "start download %s with [id=%d, downloadEngineType=%d] is enqueued to DownloadManager",
						getCharacters(), currentDownloadId, downloadEngineType);
				return true;
			}

			return false;
		}

		/**
		 * The flag and engine type are set before enqueueing, so RequestBuilder.create builds the
		 * request for engine 1; the flag stays set on info even when the enqueue then fails.
		 */
		private boolean trySwitchToSelfEngine(){
			if (SelfEngineUtils.canUseSelfEngine()) {
	            info.shouldUseSelfEngine = true;
	            downloadEngineType = 1;
	            return startDownloadInner();
	        }
	        return false;
		}

		/**
		 * Only escape target engine 1 is supported; any other value is logged and returns false.
		 */
		private boolean tryDownloadEscape(int escapeEngineType) {
			if (escapeEngineType == 1) {
				return trySwitchToSelfEngine();
			}

			Log.i(TAG, "try download escape failed, not support download engine: " + escapeEngineType);
			return false;
		}

		/**
		 * Compression is used only for an install with a single split that is not a delta update,
		 * has a compress URL, hash and a positive size, and whose compressType DecompressUtils can
		 * decompress.
		 */
		public boolean canUseCompress() {
			if(info.splitInfos.size() > 1){
				return false;
			}
			if(isDeltaUpdate){
				return false;
			}
			if(TextUtils.isEmpty(compressUrl) || TextUtils.isEmpty(compressHash) || compressSize <= 0) {
				return false;
			}
			return DecompressUtils.Companion.hasMatchedCompressVersion(info.compressType);
		}

		/**
		 * Precedence runs from lowest to highest: split title, then the auto-update title, then
		 * the re-download title, each later check overwriting the earlier one.
		 */
		public String getDownloadTitle() {
			String title;
			title = getSplitTitle();

			if (info.isAutoUpdate()) {
				title = AppGlobals.getContext().getString(R.string.notif_auto_update_via_wifi, info.displayName);
			}
			
			if (isReDownload()){
				title = AppGlobals.getContext().getString(R.string.notif_title_redownload, info.displayName);
			}
			return title;
		}

		public String getDownloadUrl() {
			String url = downloadUrl;

			// When the last error is one of the suspect-hijack codes and the app is not from a
			// third-party market, "/" plus the MD5 of a random int is appended, so each retry
			// requests a different path.
			if(isSuspectHijacked()
					&& !AppInfo.get(info.appId).isFromThirdPartMarket()) {
				url = url + "/" + Coder.encodeMD5(String.valueOf(new Random().nextInt(Integer.MAX_VALUE)));
			}

			// Debug flag replacing the host so downloads fail with an unknown host.
			if (MarketUtils.DEBUG_UNKNOWN_HOST_FOR_DOWNLOAD) {
				url = url.replaceFirst(UriUtils.getHost(url), "unknown.host.for.debug");
			}

			return url;
		}

		/**
		 * Example: packageName "p" and getCharacters "p_main_base" give "main_base"; a name
		 * without the "p_" prefix is returned unchanged.
		 */
		public String getSplitInstallName() {
			String name = getCharacters();

			String prefix = packageName + SEPATATOR;
			if (name.startsWith(prefix)) {
				return name.substring(prefix.length());
			} else {
				return name;
			}
		}

		/**
		 * Delta is used only when the patcher is available, the proxy supports it, diffUrl is set,
		 * the app is installed, and the stored failed-patch version under this split's
		 * getCharacters key differs from info.versionCode.
		 */
		public boolean isDeltaUpdate() {
			if (!Patcher.sAvailable){
				return false;
			}

			if (!isSupportDeltaUpdate()) {
				return false;
			}

			LocalAppInfo localAppInfo =
					LocalAppManager.getManager().getLocalAppInfo(packageName, true);
			boolean patchFailedInPrevious =
					PrefUtils.getLong(getCharacters(), 0L, PrefUtils.PrefFile.DELTA_UPDATE_FAILED)
							== info.versionCode;

			return !TextUtils.isEmpty(diffUrl) && localAppInfo != null && !patchFailedInPrevious;
		}

		/**
		 * Returns 0 when the download is started or already complete and 2 on failure. The
		 * directory is prepared first; otherwise neither the existing-file check nor the enqueue
		 * can work.
		 */
		public int startDownload() {
			if (!prepareDownloadDir()) {
				DownloadUtils.Logger.e(TAG, "prepare download %s dir failed", getCharacters());
				return 2;
			}

			// The path built with tmp=true is checked for a file left by an earlier run; if its
			// sampled MD5 matches splitHash, the split is finished at once with currBytes set to
			// totalBytes.
			final String downloadFilePath = getDownloadFilePath(true);
			if (!TextUtils.isEmpty(downloadFilePath)) {
				final File apkFile = new File(downloadFilePath);
				if (apkFile.exists()) {
					final String calculatedHash = Coder.encodeMD5WithSampler(apkFile);
					if (TextUtils.equals(splitHash, calculatedHash)) {
						DownloadUtils.Logger.i(TAG, "start download %s success as apk file has exist",
								getCharacters());
						downloadPath = downloadFilePath;
						currBytes = totalBytes;
						updateProgress(DownloadConstants.ProgressStatus.STATUS_DOWNLOADING, 0);
						downloadSuccess();

						return 0;
					} else {
						// A mismatching file is deleted so the new download does not find a stale
						// file at the same path.
						apkFile.delete();
					}
				}
			}

			// Captured before any attempt, because trySwitchToSelfEngine changes the engine and
			// the flag on info.
			boolean isUsingSelfEngine = useSelfEngine();

			try {
				if (startDownloadInner()) {
					return 0;
				}

				// A rejected enqueue falls back to the self engine once, and only when that engine
				// was not already in use.
				if (!isUsingSelfEngine) {
					if (trySwitchToSelfEngine()) {
						return 0;
					}
				}

			} catch (Exception e) {
				DownloadUtils.Logger.e(TAG, "start download %s failed as exception=%s",
						getCharacters(), e.toString());
				// A thrown enqueue gets the same single fallback; an exception from the fallback
				// is logged and the method returns 2.
				if (!isUsingSelfEngine) {
					try {
						if (trySwitchToSelfEngine()) {
							return 0;
						}
					} catch (Exception switchException) {
						DownloadUtils.Logger.e(TAG, "start download %s failed as exception=%s",
								getCharacters(), switchException.toString());
					}
				}
			}
			return 2;
		}

	}

	/**
	 * Keeps the partial file only when the install's retry handler has chosen breakpoint
	 * continuation.
	 */
	public boolean shouldKeepDownloadFile() {
		return canBreakpointContinue();
	}

	public boolean canBreakpointContinue() {
		return info.getRetryHandler().getRetryType() == RetryType.RETRY_TYPE_BREAKPOINT;
	}

	@Override
	public boolean downloadOnlyWifi() {
		return info.downloadOnlyWifi();
	}

	@Override
	public String getDownloadExtraParams() {
		return info.downloadExtraParams;
	}

	@Override
	public String getDownloadFilePath() {
		return getDownloadProxy().getDownloadFilePath(false);
	}

	/**
	 * Engine 1 reads the local file URI from its SuperTask. Other engines query
	 * DownloadManagerInfo; on Android Q and later an obb split is moved into
	 * Android/obb/<packageName>/<patchName>, and otherwise a file outside the external and
	 * speed-install download paths is copied to the internal download path. null is returned when
	 * the task or record is missing.
	 */
	public String getDownloadFilePathFromDownloadManager() {
		if(downloadEngineType == 1) {
			SuperTask superTask = SuperDownload.INSTANCE.getSuperTask(currentDownloadId);
			if (superTask == null) {
				return null;
			}
			return superTask.getLocalFileUri();
		}else {
			DownloadManagerInfo managerInfo = DownloadManagerInfo.queryByDownloadId(currentDownloadId);
			if (managerInfo == null) {
				return null;
			}

			String originApkPath = managerInfo.downloadFilePath;
			DownloadUtils.Logger.i(TAG, "originApkPath is: " + originApkPath);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && isObbType()) {
				String savePath = Environment.getExternalStorageDirectory().getAbsolutePath() +
						"/Android/obb/" + packageName;
				File saveFile = new File(savePath);
				if (!saveFile.exists()) saveFile.mkdirs();
				String obbFilePath = savePath + File.separator + patchName;
				File apkFile = new File(originApkPath);
				File obbFile = new File(obbFilePath);
				// The move is skipped when the file is already at the obb path, so it is never
				// moved onto itself.
				if(!apkFile.getAbsolutePath().equals(obbFile.getAbsolutePath())){
					FileUtils.move(originApkPath, obbFilePath,false);
				}
				return obbFilePath;
			}
			
			// 不在外部或极速安装下载目录时，复制到内部下载目录
			if ( !isObbType() && Client.isLaterThanNagout() && !FileUtils
					.isExternalDownloadPath(originApkPath) && !FileUtils
					.isSpeedInstallDownloadPath(originApkPath)) {
				final String dest = FileUtils
						.getInternalDownloadPath(getCharacters(), isDownloadCompressApk, info.compressType);

				DownloadUtils.Logger.i(TAG, "managerInfo.localUri is: " + managerInfo.localUri + ", isDownloadCompressApk is " + isDownloadCompressApk
						+ ", compressType is " + info.compressType + ", dest is " + dest);

				// If the copy from localUri fails, the engine's original path is returned instead,
				// and no tracking event is sent.
				if (FileUtils.copyFromUri(managerInfo.localUri, dest)) {
					HashMap<String, Object> params = new HashMap<>();
					params.put("request_type", "get_download_file_path");
					params.put("request_result", "copy_from_uri");
					params.put("message", "originApkPath is: " + originApkPath + ", localUri is: " + managerInfo.localUri);
					OneTrackRequestUtil.trackRequestEvent(params);
					return dest;
				}
			}

			return originApkPath;
		}
	}

	@Override
	public Uri getDownloadIconUri() {
		return ImageUtils.getDefaultIcon(AppInfo.get(info.appId)).getUrlAsUri();
	}

	@Override
	public String getDownloadOwner() {
		return info.owner;
	}

	@Override
	public String getDownloadRef() {
		return info.getRefInfo().getRef();
	}

	public long getCurrBytes() {
		return currBytes;
	}

	/**
	 * Negative values are ignored, and update() runs only when the value changes, so repeated
	 * progress callbacks with the same byte count do not notify info again.
	 */
	public void setCurrBytes(long value) {
		if (value < 0) {
			return;
		}

		if (currBytes != value) {
			currBytes = value;
			update();
		}
	}

	/**
	 * Until the engine reports a positive total, the expected size of whichever file is downloaded
	 * (diff, compressed or full) is used.
	 */
	public long getTotalBytes() {
		if (totalBytes > 0) {
			return totalBytes;
		}
		return getDownloadSize();
	}

	public void setTotalBytes(long value) {
		if (value < 0) {
			return;
		}

		if (totalBytes != value) {
			totalBytes = value;
			update();
		}
	}

	public int getPausedReason() {
		return pauseState;
	}

	@Override
	public String getPackageName() {
		return packageName;
	}

	/**
	 * Same precedence as getDownloadSize: the diff URL for a delta update, otherwise the compress
	 * URL when isDownloadCompressApk is set, otherwise splitUrl.
	 */
	@Override
	public String getOriginalUrl() {
		if (isDeltaUpdate) {
			return diffUrl;
		} else {
			return isDownloadCompressApk ? compressUrl : splitUrl;
		}
	}

	public int getState() {
		return splitState;
	}

	public RetryHandler getRetryHandler() {
		if (retryHandler == null) {
			retryHandler = new RetryHandlerImpl();
		}
		return retryHandler;
	}

	/**
	 * Setting the same state again is a no-op, so update() and the full-status recalculation are
	 * not triggered.
	 */
	public void updateStatus(int targetState) {
		if (splitState == targetState) {
			return;
		}
		splitState = targetState;
		update();
	}

	/**
	 * Every setter ends here. A changed splitState is logged and shifts the timestamps: for a
	 * transition at time T, lastStateStartTime takes the old currentStateStartTime and
	 * currentStateStartTime becomes T. Only a transition is translated into a full status; other
	 * changes call info.update().
	 */
	public void update() {
		boolean shouldUpdateFullStatus = false;

		if (splitState != lastState) {
			DownloadUtils.Logger.i(TAG, "update split status of %s from %s -> %s", getCharacters(),
					DownloadConstants.DownloadStatus.getDownloadStatusName(lastState),
					DownloadConstants.DownloadStatus.getDownloadStatusName(splitState));
			lastState = splitState;
			lastStateStartTime = currentStateStartTime;
			currentStateStartTime = System.currentTimeMillis();
			shouldUpdateFullStatus = true;
		}

		// State -9 forces currBytes to totalBytes, so the progress for this split reads complete.
		if (splitState == -9) {
			currBytes = totalBytes;
			// 整体已在安装中时，分包的下载成功不回退整体状态
			if (sessionInstallBytes > 0 && info.state == -4){
				DownloadUtils.Logger.i(TAG, "don't update full status of %s from DOWNLOAD_INSTALLING -> DOWNLOAD_SUCCESS",
						getCharacters());
				shouldUpdateFullStatus = false;
			}
		}

		// translateFromSplitToFull also takes whether this is the first and the last split, so the
		// same split state can map to different full states depending on splitOrder.
		if (shouldUpdateFullStatus) {
			int targetStatus = DownloadConstants.DownloadStatus.translateFromSplitToFull(
					splitState,
					isFirstSplit(),
					isLastSplit());
			info.updateFullStatus(targetStatus);
		} else {
			info.update();
		}
	}

	public long getCurrentDownloadId() {
		return currentDownloadId;
	}

	/**
	 * -100L is the value used throughout for "no download enqueued".
	 */
	public boolean isCurrentDownloadIdValid() {
		return -100L != getCurrentDownloadId();
	}

	/**
	 * tmpPauseState is set before the engine call so that the listener can attribute the paused
	 * callback to this request rather than to the engine's own reason.
	 */
	protected void pause(int state) {
		if (isCurrentDownloadIdValid()) {
			tmpPauseState = state;
			DownloadManagerCompat.pause(getCurrentDownloadId(), downloadEngineType);
		}
	}

	protected void resume() {
		if (isCurrentDownloadIdValid()) {
			DownloadManagerCompat.resume(getCurrentDownloadId(), downloadEngineType);
		}
	}

	/**
	 * Returns this so calls can be chained, as in BaseModuleProxy.downloadSuccess.
	 */
	public DownloadSplitInfo setErrorCode(int value) {
		errorCode = value;
		update();
		return this;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setOrigError(int value) {
		origError = value;
		update();
	}

	/**
	 * Only 0 means not paused; any other value, including -1, counts as paused.
	 */
	public boolean isPaused() {
		return pauseState != 0;
	}

	public boolean isFirstSplit() {
		return splitOrder == 0;
	}

	/**
	 * splitOrder is zero-based: with 3 splits, order 2 is the last.
	 */
	public boolean isLastSplit() {
		return splitOrder == info.getSplitCount() - 1;
	}

	public boolean isObbType(){
		return "obb".equals(moduleName);
	}

	public boolean isInternalDownloadPath() {
		return FileUtils.isInternalDownloadPath(downloadPath);
	}

	private void addOneTrackParamsWhenDownloadFail(){
		HashMap<String, Object> map = new HashMap<>();
		map.put("error_message", errorMsg);
		map.put("download_manager_error_code", downloadManagerErrorCode);
		info.refInfo.addLocalOneTrackParams(map);
	}

	/**
	 * Records the error and tracking data. For a host name (not an IP literal) it stores the host
	 * as "last_hijacked_host" and, on file-download errors, starts an asynchronous DNS lookup. It
	 * then lets the install's retry handler choose: immediate retry or escape report result 9
	 * first, and a failed escape or no retry fails the whole install through info.downloadFail.
	 */
	public void downloadFail(int error) {
		setErrorCode(error);
		addOneTrackParamsWhenDownloadFail();
		DownloadUtils.Logger.e(TAG, "download %s failed as error=%d", getCharacters(), error);

		if (!UriUtils.isIpHost(splitHost)) {
			PrefUtils.setString("last_hijacked_host", splitHost);

			if (DownloadConstants.isFileDownloadError(error)) {
				// 尝试检测是否DNS被劫持
				checkDns(splitHost);
			}
		}

		Parameter params = new Parameter();
		params.addExt("apkSize", splitSize);
		// initRetryType must run before the can... checks, which only read the retryType it sets.
		info.getRetryHandler().initRetryType();
		if (info.getRetryHandler().canRetryDownloadImmediately()){
			DownloadUtils.Logger.i(TAG, "need retry download for %s, current downloadUrl=%s", getCharacters(), downloadUrl);
			DownloadInstallResultUploader.upload(info, 9, origError, error, params);
			info.getRetryHandler().retryDownloadImmediately();
		}else if (info.getRetryHandler().canRetryDownloadEscape()) {
			DownloadUtils.Logger.i(TAG, "need escape download for %s, errorMsg=%s", getCharacters(), errorMsg);
			DownloadInstallResultUploader.upload(info, 9, origError, error, params);
			if (!info.getRetryHandler().retryDownloadEscape()) {
				DownloadUtils.Logger.i(TAG, "download %s failed with escape failed", getCharacters());
				info.downloadFail(error);
			}
		}else {
			DownloadUtils.Logger.i(TAG, "download %s failed with no retry", getCharacters());
			info.downloadFail(error);
		}
	}

	/**
	 * The DNS lookup result is only logged; it does not affect retry or failure handling.
	 */
	private void checkDns(final String splitHost) {
		DnsChecker.getIpAsync(splitHost, new DnsChecker.OnceCallback<String>() {
			@Override
			public void onCall(String ip) {
				DownloadUtils.Logger.e(TAG, "DNS check for download failed before: " + splitHost + " -> " + ip);
			}
		}, -1L);
	}

	/**
	 * Reattaches a split loaded from storage. State -12 is rewritten to -3; schedule and
	 * isDownloading treat both states the same way.
	 */
	public void reload(DownloadInstallInfo info) {
		init(info);

		if (splitState == -12) {
			splitState = -3;
		}
	}

	/**
	 * Resumes a split according to its persisted state. Each handled state first registers the
	 * package with MarketDownloadManager, and any state not listed is marked failed.
	 */
	public void schedule() {
		final MarketDownloadManager downloadManager = MarketDownloadManager.getManager();
		switch (splitState) {
		// State -14 continues from the breakpoint when the install's retry type allows it;
		// otherwise it starts a fresh download.
		case -14:
			downloadManager.addDownload(packageName);
			if (canBreakpointContinue()) {
				downloadManager.breakpointContinue(this);
			} else {
				downloadManager.startDownload(this);
			}
			break;

		case -12:
		// States -12 and -3 are only registered; progress continues through the engine listener.
		case -3: {
			downloadManager.addDownload(packageName);
			break;
		}

		// State -2: a file that exists and matches splitHash completes at once; otherwise it goes
		// to DownloadCompleteService for verification. Only the last split shows the verifying
		// progress.
		case -2: {
			downloadManager.addDownload(packageName);
			if (isLastSplit()) {
				updateProgress(DownloadConstants.ProgressStatus.STATUS_VERIFYING);
			} else {
				updateProgress(DownloadConstants.ProgressStatus.STATUS_DOWNLOADING);
			}

			final File apk = new File(downloadPath);
			if (apk.exists()
					&& TextUtils.equals(splitHash, Coder.encodeMD5WithSampler(apk))) {
				DownloadUtils.Logger.i(TAG, "schedule %s to success", getCharacters());
				downloadManager.downloadSuccess(this);
			} else {
				DownloadUtils.Logger.i(TAG, "schedule %s to verify", getCharacters());
				DownloadCompleteService.handleDownloadFinish(this);
			}
			break;
		}

		case -9: {
			downloadManager.addDownload(packageName);
			downloadManager.downloadSuccess(this);
			break;
		}

		case -1: {
			downloadManager.addDownload(packageName);
			downloadManager.startDownload(this);
			break;
		}

		default:
			DownloadUtils.Logger.e(TAG, "schedule %s with error splitState=%d", getCharacters(), splitState);
			updateProgress(DownloadConstants.ProgressStatus.STATUS_FAILED);
			updateStatus(DownloadConstants.DownloadSplitStatus.DOWNLOAD_FAILED);
			break;
		}
	}

	/**
	 * Returns 2 without touching the engine when the whole install is already finished; otherwise
	 * returns the proxy's 0 or 2.
	 */
	public int startDownload() {
		DownloadUtils.Logger.i(TAG, "start download %s with useSpeedInstall=%b", getCharacters(),
				info.useSpeedInstall);

		if (info.isFinished()) {
			DownloadUtils.Logger.i(TAG, "start download %s failed as finished yet", getCharacters());
			return 2;
		}

		return getDownloadProxy().startDownload();
	}

	public SessionParams.SessionSplit getSessionSplit() {
		return getDownloadProxy().getSessionSplit();
	}

	public void downloadSuccess() {
		getDownloadProxy().downloadSuccess();
	}

	public boolean isDeltaUpdate(){
		return getDownloadProxy().isDeltaUpdate();
	}

	public String getCharacters() {
		return getDownloadProxy().getCharacters();
	}

	@Override    // SUPPRESS CHECKSTYLE
	public String getDownloadUrl() {
		return getDownloadProxy().getDownloadUrl();
	}

	@Override
	public String getDownloadTitle() {
		return getDownloadProxy().getDownloadTitle();
	}

	@Override
	public UserAgent getUserAgent() {
		return UserAgent.newUserAgent().appendOriginUserAgent();
	}

	/**
	 * Expected size of the file actually fetched: diffSize for a delta update, compressSize for a
	 * compressed APK, otherwise splitSize.
	 */
	@Override
	public long getDownloadSize() {
		if (isDeltaUpdate) {
			return diffSize;
		} else {
			return isDownloadCompressApk ? compressSize : splitSize;
		}
	}

	public void setDownloadEndTime(long endTime) {
		downloadEndTime = endTime;
		update();
	}

	/**
	 * For engine type 2, a non-empty message is converted into downloadManagerErrorCode, which
	 * canEscapeRetry and retryDownloadEscape read later.
	 */
	public void setErrorMsg(String errorMsg) {
		this.errorMsg = errorMsg;
		if (downloadEngineType == 2 && !TextUtils.isEmpty(errorMsg)){
			downloadManagerErrorCode = DownloadManagerInfo.convertXlErrorCode(errorMsg);
		}
		update();
	}

	/**
	 * Clears any pending requested reason. Only states other than -1 and 0 increase
	 * downloadPausedCount, so resuming does not count as a pause.
	 */
	public void setPauseState(int state) {
		tmpPauseState = -1;

		if (state != -1
				&& state != 0) {
			downloadPausedCount++;
		}
		
		pauseState = state;
		update();
	}

	public void setVerifyDuration(long verifyDuration) {
		this.verifyDuration = verifyDuration;
		update();
	}

	public void updateSessionInstallBytes(long sessionInstallBytes) {
		this.sessionInstallBytes = sessionInstallBytes;
		update();
	}

	/**
	 * True after any immediate or recoverable retry; this switches the notification title to the
	 * re-download text.
	 */
	public boolean isReDownload(){
		return immediatelyRetryCount > 0 || recoverableRetryCount > 0;
	}

	/**
	 * Requires a non-empty downloadPath that exists on disk; every verify step checks this first.
	 */
	public boolean isSplitPathValid(){
		return !TextUtils.isEmpty(downloadPath) && new File(downloadPath).exists();
	}

	public int verify(){
		return getDownloadProxy().verify();
	}

	public boolean canUseCompress(){
		return getDownloadProxy().canUseCompress();
	}

	@Override
	public boolean shouldShowInDownloadsUi() {
		return ClientConfig.get().showDownloadIconInDownloadManager && !info.shouldHideDownload()
				&& !info.isAutoDownloadApps();
	}

	/**
	 * Unlike shouldShowInDownloadsUi, auto-updates also hide the notification.
	 */
	@Override
	public boolean shouldShowNotification() {
		return ClientConfig.get().showDownloadNotification && !info.shouldHideDownload()
				&& !info.isAutoDownloadApps() && !info.isAutoUpdate();
	}

	// 这些错误码被视为疑似下载劫持
	public boolean isSuspectHijacked() {
		// These are codes the verify paths in this class return: 5 for a plain APK hash mismatch,
		// 38 for a patch hash failure, 39 for a delta APK hash mismatch and 40 for a size
		// mismatch.
		switch (errorCode) {
			case 5:
			case 38:
			case 39:
			case 40:
				return true;
		}
		return false;
	}

	/**
	 * taskStartTime is set only when not yet positive, so reloading keeps the original start;
	 * currentStateStartTime starts from the same value.
	 */
	public DownloadSplitInfo init(DownloadInstallInfo info) {
		this.info = info;
		if (taskStartTime <= 0) {
			taskStartTime = System.currentTimeMillis();
			currentStateStartTime = taskStartTime;
		}
		return this;
	}

	/**
	 * Handles obb expansion files: they are stored in an obb directory, have no delta support and
	 * give no session split for installation.
	 */
	class ExpansionProxy extends DownloadProxy {

		@Override
		public boolean isSupportDeltaUpdate() {
			return false;
		}

		@Override
		public String getDownloadDirPath() {
			// With external storage and write permission: on Q and later without the self engine,
			// the path is Downloads/<app package>/obb/<packageName>; otherwise
			// Android/obb/<packageName>. Without either, "" is returned, which this class's
			// prepareDownloadDir rejects through its own storage check.
			if (FileUtils.hasExternalStorage() && FileUtils.hasWriteExternalPermission()) {
				if (!useSelfEngine() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
					File f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), AppGlobals.getPkgName());
					return f.getAbsolutePath() + "/obb" + "/" + packageName;
				}
				return Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/obb" + "/" + packageName;
			} else {
				Log.e(TAG, "Obb path Error: hasExternalStorage " + FileUtils.hasExternalStorage() + " hasWriteExternalPermission " + FileUtils.hasWriteExternalPermission());
				return "";
			}
		}

		@Override
		public String getDownloadFilePath(boolean tmp) {
			String downloadDirPath = getDownloadDirPath();
            if (tmp) {
                return downloadDirPath + "/" + patchName;
            } else {
                return downloadDirPath + "/" + patchName + ".tmp";
            }
		}

		/**
		 * Example: package "p", module "obb", patch "x", type "mainPatch" give
		 * "p_obb_x_mainPatch".
		 */
		@Override
		public String getCharacters() {
			List<String> strs = new ArrayList<String>();
			strs.add(packageName);
			strs.add(moduleName);
			strs.add(patchName);
			strs.add(splitType);
			return TextUtils.join(SEPATATOR, strs);
		}

		@Override
		public String getSplitTitle() {

			int resId;
			// Any unrecognised split type falls back to the game patch title.
			switch (splitType) {
			case "mainPatch":
				resId = R.string.expansion_main_download_name;
				break;
			case "appendPatch":
				resId = R.string.expansion_append_download_name;
				break;
			case "gamePatch":
				resId = R.string.expansion_game_download_name;
				break;
			default:
				resId = R.string.expansion_game_download_name;
				break;
			}

			return AppGlobals.getContext().getString(resId, info.displayName);
		}

		@Override
		public boolean prepareDownloadDir() {
			if (!FileUtils.hasExternalStorage()) {
				DownloadUtils.Logger.e(TAG, "download %s failed as no external storage",
						getCharacters());
				return false;
			}
			return super.prepareDownloadDir();
		}

		@Override
		public void removeDownloadFile() {
			// Files are removed only in state -11; in every other state the downloaded file and
			// the engine task stay.
			if (splitState == -11) {
				FileUtils.remove(downloadPath);
				if (getCurrentDownloadId() != -100L) {
					DownloadManagerCompat.safeDelete(getCurrentDownloadId(), downloadEngineType);
				}
			}
		}

		@Override
		public void downloadSuccess() {
			// The ".tmp" suffix is removed by renaming the file, and downloadPath follows the new
			// name before the success state is set.
			if (!isSplitPathValid()) {
				DownloadUtils.Logger.e(TAG, "Split download path invalid: " + downloadPath);
				return;
			}
			File sourceFile = new File(downloadPath);
			// 重命名.tmp后缀的文件为正常文件
			if (sourceFile.getName().endsWith(".tmp")) {
				String journalFileName = sourceFile.getAbsolutePath();
				int tmpExtensionNameIndex = journalFileName.lastIndexOf(".tmp");
				journalFileName = journalFileName.substring(0,
						tmpExtensionNameIndex);
				File targetFile = new File(journalFileName);
				sourceFile.renameTo(targetFile);
				sourceFile = targetFile;
				downloadPath = journalFileName;
			}

			setErrorCode(0);
			updateStatus(DownloadConstants.DownloadSplitStatus.DOWNLOAD_SUCCESS);
			// Only a gamePatch split with unZipPath set is extracted into /sdcard/Android/obb.
			if ("gamePatch".equals(splitType) && !TextUtils.isEmpty(unZipPath)) {
				FileUtils.unZip(sourceFile.getAbsolutePath(), "/sdcard/Android/obb");
			}
			info.downloadSuccess();
		}

		@Override
		public SessionParams.SessionSplit getSessionSplit() {
			return null;
		}

		@Override
		public int verify() {
			// Returns -1 on success, 41 for a missing file and 25 when the sampled MD5 differs
			// from splitHash.
			if (!isSplitPathValid()) {
				DownloadUtils.Logger.e(TAG, "Verify Split download path invalid: " + downloadPath);
				return 41;
			}
			final File sourceFile = new File(downloadPath);
			final String localFilemapPath = Coder.encodeMD5WithSampler(sourceFile);
			if (!sourceFile.exists() || !TextUtils.equals(localFilemapPath, splitHash)) {
				String errorMsg = "expansion file not exist or md5 failed: local md5 = " + localFilemapPath + ", server md5 = " + splitHash;
				DownloadUtils.Logger.e(TAG, "verify %s failed as %s", getCharacters(), errorMsg);
				return 25;
			}
			return -1;
		}
	}

	/**
	 * Adds dynamicName to the identity string when present, for example "p_dynamic_feat_split";
	 * paths and verification are inherited from BaseModuleProxy.
	 */
	class DynamicFeatureProxy extends BaseModuleProxy {
		@Override
		public String getCharacters() {
			List<String> strs = new ArrayList<String>();
			strs.add(packageName);
			strs.add(moduleName);

			if (!TextUtils.isEmpty(dynamicName)) {
				strs.add(dynamicName);
			}

			strs.add(splitType);
			return TextUtils.join(SEPATATOR, strs);
		}
		
		@Override
		public boolean isSupportDeltaUpdate() {
			return false;
		}
	}

	/**
	 * Values sent as verify_hash_fail_type by reportHashVerifyFail.
	 */
	private class VerifyHashFailType {
		public static final int VERIFY_APK_HASH_FAIL = 2;
		public static final int VERIFY_PATCH_HASH_FAIL = 1;
		public static final int VERIFY_COMPRESS_HASH_FAIL = 3;
	}

	/**
	 * Default proxy for main and unnamed modules: files live in info's download directory and are
	 * named from the app name, version and identity.
	 */
	class BaseModuleProxy extends DownloadProxy{

		@Override
		public String getDownloadDirPath() {
			return info.getDownloadDirPath();
		}

		@Override
		public String getDownloadFilePath(boolean tmp) {
			String downloadDirPath = getDownloadDirPath();
			if (TextUtils.isEmpty(downloadDirPath)) {
				return "";
			} else {
				String displayName = info.displayName;
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q){
					displayName = replaceSpecialSymbol(info.displayName);
				}
				Log.i(TAG,"displayName original :" + info.displayName + " , new :" + displayName);

				String baseFilename = displayName + SEPATATOR
						+ info.versionName + SEPATATOR
						+ info.versionCode + SEPATATOR
						+ getCharacters();
				String filename;
				if (tmp) {
					filename = baseFilename + ".apk";
				} else {
					filename = isDeltaUpdate ? baseFilename + ".midiff"
							: (isDownloadCompressApk
									? baseFilename
									+ DecompressUtils.Companion.getCompressFileSuffix(info.compressType)
									: baseFilename + ".apk");
				}
				return downloadDirPath + "/" + filename;
			}
		}

		@Override
		public String getCharacters() {
			List<String> strs = new ArrayList<String>();
			strs.add(packageName);
			strs.add(moduleName);
			strs.add(splitType);
			return TextUtils.join(SEPATATOR, strs);
		}
		
		@Override
		public boolean isSupportDeltaUpdate() {
			// Only "standalone" and "base" splits can be patched from the installed APK.
			return splitType.equals("standalone") || splitType.equals("base");
		}

		@Override
		public String getSplitTitle() {
			return info.displayName;
		}

		@Override
		public void removeDownloadFile() {
			FileUtils.remove(downloadPath);
			if (getCurrentDownloadId() != -100L) {
				DownloadManagerCompat.safeDelete(getCurrentDownloadId(), downloadEngineType);
			}
		}

		@Override
		public void downloadSuccess() {
			DownloadUtils.Logger.i(TAG, "download %s success", getCharacters());
			setErrorCode(0).updateStatus(DownloadConstants.DownloadSplitStatus.DOWNLOAD_SUCCESS);
			info.downloadSuccess();
		}

		@Override
		public SessionParams.SessionSplit getSessionSplit() {
			if (!isSplitPathValid()) {
				DownloadUtils.Logger.e(TAG, "getSessionSplit split download path invalid: " + downloadPath);
				return null;
			}

			SessionParams.SessionSplit split = new SessionParams.SessionSplit();
			split.splitOrder = splitOrder;
			split.sessionBytes = sessionInstallBytes;
			split.sessionName = getSplitInstallName();
			split.sessionPath = downloadPath;
			return split;
		}

		/**
		 * Steps run in order and the first result other than -1 is returned. A delta checks the
		 * patch hash and builds the APK; a compressed file checks its hash and decompresses. Then
		 * the client-type check runs, and finally the APK hash, or the file size when splitHash is
		 * empty.
		 */
		@Override
		public int verify() {
			if (isDeltaUpdate) {
				final int verifyPatchResult = verifyPatchHash();
				if (-1 != verifyPatchResult) {
					return verifyPatchResult;
				}

				DownloadUtils.Logger.i(TAG, "verify %s with bspatch version=%d", getCharacters(), info.bspatchVersion);
				if (!patchApk()) {
					return 12;
				}
			} else if (isDownloadCompressApk) {
				final int verifyCompressResult = verifyCompressFileHash();
				if (-1 != verifyCompressResult) {
					return verifyCompressResult;
				}

				final int decompressResult = decompressApkFile(info.compressType);
				if (-1 != decompressResult) {
					return decompressResult;
				}
			}


			final int verifyClientTypeReulst = verifyApkClientType();
			if (-1 != verifyClientTypeReulst) {
				return verifyClientTypeReulst;
			}


			if (!TextUtils.isEmpty(splitHash)) {
				return verifyApkHash(true);
			}
			
            return verifySize();
		}



		/**
		 * APK 大小校验
		 * @return result
		 */
		private int verifySize() {
			// Compares the file length with splitSize; returns 40 on mismatch and 41 for a missing
			// file.
			if (!isSplitPathValid()) {
				DownloadUtils.Logger.e(TAG, "verifySize Split download path invalid: " + downloadPath);
				return 41;
			}

			final File apkFile = new File(downloadPath);
			long apkSize = apkFile.length();
			if (apkSize != splitSize) {
				String errMsg = "Unmatched apk size."
						+ " apk path - " + downloadPath
						+ ", splitSize: " + apkSize
						+ ", splitSize from server: " + splitSize
						+ ",download engine:"
						+ downloadEngineType;
				DownloadUtils.Logger.e(TAG, "verify %s failed as %s", getCharacters(), errMsg);
				return 40;
			}

			return -1;
		}

		/**
		 * Patch合成
		 * @return result
		 */
		private boolean patchApk() {
			// Builds the new APK from the installed APK's sourceDir and the downloaded patch into
			// "<target>_tmp", deleting any stale temp file first. On result 0 the patch is deleted
			// and the temp file moved to the tmp=true path. Without an installed APK ret stays -1,
			// so false is returned.
			if (!isSplitPathValid()) {
				DownloadUtils.Logger.e(TAG, "patchApk split download path invalid: " + downloadPath);
				return false;
			}
			String patchPath = downloadPath;
			String targetPath = getDownloadFilePath(true);

			String journalFilePath = targetPath + "_tmp";
			File journalFile = new File(journalFilePath);

			if (FileUtils.checkFileExists(journalFile)) {
				DownloadUtils.Logger.w(TAG, "delete temp patch file for " + getCharacters());
				journalFile.delete();
			}

			LocalAppInfo localAppInfo = LocalAppManager.getManager()
					.getLocalAppInfo(packageName, true);
			int ret = -1;
			if (localAppInfo != null && !TextUtils.isEmpty(localAppInfo.sourceDir)) {
				DownloadUtils.Logger.i(TAG, "start patch for " + getCharacters());
				// The count is increased before the limit check, so a refused attempt is counted
				// too.
				info.addPatchCount();
				if (!info.canPatchWithCount()) {
					DownloadUtils.Logger.e(TAG, "patch %s for %d times, more than MAX",
							getCharacters(), info.patchCount);
					return false;
				}

				long startTs = SystemClock.elapsedRealtime();
				PerformanceSampler.start("Patch", downloadUrl);
				ret = Patcher.patch(localAppInfo.sourceDir,
						journalFilePath, patchPath,
						info.bspatchVersion);
				PerformanceEntity patchPerformance =
						PerformanceSampler.stop("Patch", downloadUrl);
				// The raw patch result is kept as origError for failure reporting.
				setOrigError(ret);

				File file = new File(journalFilePath);
				long size = file.exists() ? file.length() : 0L;
				Patcher.ReportEntity reportEntity = new Patcher.ReportEntity();
				reportEntity
						.setSpendTime(SystemClock.elapsedRealtime() - startTs)
						.setResult(ret)
						.setPerformance(patchPerformance)
						.setFileSize(size)
						.setBsPatchVersion(info.bspatchVersion)
						.setNewVersionCode(info.versionCode)
						.setOldVersionCode(localAppInfo.versionCode)
						.setPackageName(info.packageName)
						.setPatchUrl(downloadUrl);
				Patcher.reportPatchResult(reportEntity);

				// downloadPath is switched to the built APK only on success, so the following
				// client-type and hash checks read the new file.
				if (ret == 0) {
					FileUtils.remove(patchPath);
					FileUtils.move(journalFilePath, targetPath, false);
					downloadPath = targetPath;
					update();
				}
			}

			return ret == 0;
		}

		/**
		 * 解压压缩文件
		 * @return result
		 */
		private int decompressApkFile(int type) {
			// A non-null message from DecompressUtils means failure: both files are removed and 57
			// is returned. On success the compressed file is removed and the output moved to the
			// tmp=true ".apk" path, which becomes downloadPath.
			String srcFilePath = getDownloadFilePath(true);
			String journalFilePath = srcFilePath + "_tmp";
			File journalFile = new File(journalFilePath);

			if (FileUtils.checkFileExists(journalFile)) {
				DownloadUtils.Logger.w(TAG, "delete temp patch file for " + getCharacters());
				FileUtils.remove(journalFilePath);
			}

			DownloadUtils.Logger.i(TAG, "compressFile decompressing, downloadPath = " + downloadPath + "  compressType = " + info.compressType);

			long startTs = SystemClock.elapsedRealtime();
			String decompressErrorMessage = DecompressUtils.Companion.decompressApkFile(type, downloadPath, journalFilePath);
			long durationTs = SystemClock.elapsedRealtime() - startTs;

			if (decompressErrorMessage != null) {
				info.getRefInfo().addLocalOneTrackParams("decompress_message", decompressErrorMessage);
				FileUtils.remove(downloadPath);
				FileUtils.remove(journalFilePath);
				return 57;
			}

			decompressDuration = durationTs;

			FileUtils.remove(downloadPath);
			// The third argument lets the move use a rename when the config allows it; only then
			// is the move result recorded.
			int result = FileUtils.move(journalFilePath, srcFilePath, ClientConfig.get().canUseFileRename);

			if (ClientConfig.get().canUseFileRename) {
				addFileMoveResultToOneTrack(result, journalFilePath, srcFilePath);
			}

			downloadPath = srcFilePath;
			update();

			return -1;
		}

		private void addFileMoveResultToOneTrack(int moveResult, String sourcePath, String targetPath) {
			HashMap<String, Object> map = new HashMap<>();
			map.put("file_move_result", moveResult);
			map.put("source_path", sourcePath);
			map.put("dst_path", targetPath);
			info.getRefInfo().addLocalOneTrackParams(map);
		}

		/**
		 * 压缩文件校验
		 * @return result
		 */
		private int verifyCompressFileHash() {
			// Returns 41 for a missing file, 56 when the path lacks the suffix for compressType
			// and 54 for an empty server hash. The hash comparison runs only when
			// needVerifyCompressFileHash is set, returning 52 for an empty local hash and 54 on
			// mismatch.
			if (!isSplitPathValid()) {
				DownloadUtils.Logger.e(TAG, "verifyCompressFileHash split download path invalid: " + downloadPath);
				return 41;
			}

			if (!downloadPath.endsWith(DecompressUtils.Companion.getCompressFileSuffix(info.compressType))) {
				DownloadUtils.Logger.e(TAG, "verifyCompressFileHash has no matched compressType, downloadPath is " + downloadPath + ", compressType is " + info.compressType);
				return 56;
			}

			if (TextUtils.isEmpty(compressHash)) {
				DownloadUtils.Logger.e(TAG, "verify compressFile failed compressHash is Empty!");
				return 54;
			}

			if (ClientConfig.get().needVerifyCompressFileHash) {
				DownloadUtils.Logger.i(TAG, "verify compressFile hash start");

				File compressFile = new File(downloadPath);
				String localMd5 = Coder.encodeMD5WithSampler(compressFile);

				if (TextUtils.isEmpty(localMd5)) {
					DownloadUtils.Logger.e(TAG, "verify compressFile failed fileHash is Empty!");
					return 52;
				}

				if (!TextUtils.equals(localMd5, compressHash)) {
					String errMsg = appendVerifyErrorMessage("verifyCompressFileHash", localMd5, compressHash, compressFile.length(), compressSize);
					DownloadUtils.Logger.e(TAG, "verify compressFile %s failed as %s", getCharacters(), errMsg);

					reportDecompressHashVerifyFail(localMd5);
					return 54;
				}
			}
			return -1;
		}

		/**
		 * 解压后APK文件校验
		 * @return result
		 */
		private int verifyApkHash(boolean report) {
			// The report flag is false when called from verifyApkClientType, where the mismatch
			// has already been reported as a client-type failure.
			if (!isSplitPathValid()) {
				DownloadUtils.Logger.e(TAG, "verifyApkHash Split download path invalid: " + downloadPath);
				return 41;
			}

			File apkFile = new File(downloadPath);
			String localMd5 = Coder.encodeMD5WithSampler(apkFile);

			if (TextUtils.isEmpty(localMd5)) {
				DownloadUtils.Logger.e(TAG, "verify Apk failed fileHash is Empty!");
				return getVerifyApkHashError(true);
			}

			if (TextUtils.isEmpty(splitHash)) {
				DownloadUtils.Logger.e(TAG, "verify Apk failed splitHash is Empty " + splitHash + " isDeltaUpdate = "
						+ isDeltaUpdate + " isDownloadCompressApk = " + isDownloadCompressApk);
				return getVerifyApkHashError(false);
			}

			if (!TextUtils.equals(localMd5, splitHash)) {
				String errMsg = appendVerifyErrorMessage("verifyApkHash", localMd5, splitHash, apkFile.length(), splitSize);
				DownloadUtils.Logger.e(TAG, "verify %s failed as %s", getCharacters(), errMsg);

				if (report) {
					reportApkHashVerifyFail(localMd5);
				}

				return getVerifyApkHashError(false);
			}
			return -1;
		}

		/**
		 * Apk Hash Verify错误类型
		 * @param fileHashEmpty 本地Hash是否为空
		 * @return 错误码
		 */
		private int getVerifyApkHashError(boolean fileHashEmpty) {
			if (isDeltaUpdate) {
				return fileHashEmpty ? 43 : 39;
			} else {
				if (fileHashEmpty) {
					return isDownloadCompressApk ? 53 : 44;
				} else {
					return isDownloadCompressApk ? 55 : 5;
				}
			}
		}

		/**
		 * Patch文件校验
		 * @return result
		 */
		private int verifyPatchHash() {
			// Returns 41 for a missing file, 42 for an empty local hash, and 38 for both an empty
			// diffHash and a hash mismatch.
			if (!isSplitPathValid()) {
				DownloadUtils.Logger.e(TAG, "verifyPatchHash Split download path invalid: " + downloadPath);
				return 41;
			}

			File patchFile = new File(downloadPath);
			String localFileHash = Coder.encodeMD5WithSampler(patchFile);

			if (TextUtils.isEmpty(localFileHash)) {
				DownloadUtils.Logger.e(TAG, "verify Patch failed fileHash is Empty!");
				return 42;
			}

			if (TextUtils.isEmpty(diffHash)) {
				DownloadUtils.Logger.e(TAG, "verify Patch failed diffHash is Empty!");
				return 38;
			}

			if (!TextUtils.equals(localFileHash, diffHash)) {
				String errMsg = appendVerifyErrorMessage("verifyPatchHash", localFileHash, diffHash, patchFile.length(), diffSize);
				DownloadUtils.Logger.e(TAG, "verify Patch %s failed as %s", getCharacters(), errMsg);

				reportPatchHashVerifyFail(localFileHash);
				return 38;
			}

			return -1;
		}

		//Verify失败上报
		private void reportApkHashVerifyFail(String localFileHash) {
			// isAppStoreError is true when the file thought to be an APK matches diffHash, that is
			// the wrong kind of file was delivered; the patch and compress variants compare
			// against splitHash for the same reason.
			boolean isAppStoreError = localFileHash != null && localFileHash.equals(diffHash);
			reportHashVerifyFail(isAppStoreError, VerifyHashFailType.VERIFY_APK_HASH_FAIL,
					localFileHash);
		}

		private void reportPatchHashVerifyFail(String localFileHash) {
			boolean isAppStoreError = localFileHash != null && localFileHash.equals(splitHash);
			reportHashVerifyFail(isAppStoreError, VerifyHashFailType.VERIFY_PATCH_HASH_FAIL,
					localFileHash);
		}

		private void reportDecompressHashVerifyFail(String localFileHash) {
            boolean isAppStoreError = localFileHash != null && localFileHash.equals(splitHash);
            reportHashVerifyFail(isAppStoreError, VerifyHashFailType.VERIFY_COMPRESS_HASH_FAIL,
					localFileHash);
        }

		/**
		 * Mixes this split's URLs and hashes with install-level values such as the version codes,
		 * size and bytes read from info.
		 */
		private void reportHashVerifyFail(boolean isAppStoreError, int failType, String localFileHash) {
			HashMap<String, Object> params = new HashMap<>();
			params.put("request_type", "report_verify_fail");
			params.put("verify_hash_fail_type", failType);
			params.put("is_app_store_error", isAppStoreError);

			params.put("is_delta_update", isDeltaUpdate);
			params.put("is_download_compress_apk", isDownloadCompressApk);

			params.put("package_name", packageName);
			params.put("apk_hash", splitHash);
			params.put("diff_hash", diffHash);
			params.put("compress_hash", compressHash);

			params.put("download_app_ver_code", info.versionCode);
			params.put("cur_app_ver_code", info.oldVersionCode);

			params.put("apk_size", info.size);
			params.put("curr_bytes", info.getCurrBytes());
			params.put("total_bytes", info.getTotalBytes());
			params.put("current_download_id", info.getCurrentDownloadId());

			params.put("local_file_hash", localFileHash);

			params.put("download_url", downloadUrl);
			params.put("split_url", splitUrl);
			params.put("diff_url", diffUrl);
			params.put("compress_url", compressUrl);
			params.put("download_engine_type", downloadEngineType);

			OneTrackRequestUtil.trackRequestEvent(params);
		}

		/**
		 * 客户端类型校验，不一致时上报埋点
		 * @return result
		 */
		private int verifyApkClientType() {
			// Runs only when the download is this app's own package; other packages pass with -1.
			// On a failed check a tracking event is sent and 48 is returned, after an unreported
			// hash check when the update client type is -1.
			if (TextUtils.equals(packageName, AppGlobals.getPkgName())) {
				if (!isSplitPathValid()) {
					DownloadUtils.Logger.e(TAG, "verifyApkClientType with invalid download path: " + downloadPath);
					return 41;
				}

				AutoUpdateManager.VerifyClientTypeResult clientVerifyResult =
						AutoUpdateManager.getManager().verifyApkClientType(packageName, new File(downloadPath).getAbsolutePath());

				if (!clientVerifyResult.isSuccess()) {
					// 校验错误
					AutoUpdateManager
							.getManager()
							.trackClientVerifyFailEvent(
									AppGlobals.getPkgName(),
									"check_update_service",
									Client.getMarketVersion(),
									info.versionCode,
									clientVerifyResult.getCurrentClientType(),
									clientVerifyResult.getUpdateClientType()
							);

					if (clientVerifyResult.getUpdateClientType() == -1) {
						int validity = verifyApkHash(false);
						DownloadUtils.Logger.i(TAG, "verifyApkClientType with apk hash verify result: %d", validity);
					}

					return 48;
				}
			}
			return -1;
		}

		/**
		 * 替换文件名中的特殊符号
		 * @param input 应用显示名称
		 * @return result
		 */
		private String replaceSpecialSymbol(String input){
			// Removes every character in the bracket class from the display name before it becomes
			// part of a file name.
			return input.replaceAll("[\"、*、/、:、<、>、?、\\\\、|]", "");
		}

		// 拼接校验失败的日志信息
		private String appendVerifyErrorMessage(String methodName, String fileHash, String serviceHash, long localFileSize, long serverTotalSize) {
			//path,hash,fileSize,host,engineType
			return (methodName + " failed! path: "
					+ downloadPath
					+ ", hash: " + fileHash
					+ ", hash from server: " + serviceHash
					+ ", fileSize=" + localFileSize
					+ ", fileSizeFromServer: " + serverTotalSize
					+ ", host: " + splitHost
					+ ", download engine:" + downloadEngineType);
		}
	}

	/**
	 * synchronized so concurrent first calls share one proxy. "main" and unknown module names both
	 * get BaseModuleProxy, and the cached proxy is kept even if moduleName changes later.
	 */
	private synchronized DownloadProxy getDownloadProxy() {
		if (downloadProxy == null) {
			String moduleName = this.moduleName;
			switch (moduleName) {
			case "obb":
				downloadProxy = new ExpansionProxy();
				break;
			case "dynamic":
				downloadProxy = new DynamicFeatureProxy();
				break;
			case "main":
				downloadProxy = new BaseModuleProxy();
				break;
			default:
				downloadProxy = new BaseModuleProxy();
			}
		}
		return downloadProxy;
	}

	public void removeDownloadFile() {
		getDownloadProxy().removeDownloadFile();
	}

	/**
	 * Returns 0 if the download never started or the end time is not after the start; for example,
	 * a start of 1000 and an end of 900 give 0.
	 */
	public long getDownloadDuration() {
		if (downloadStartTime == 0) {
			return 0;
		}

		long ret = downloadEndTime - downloadStartTime;

		return ret > 0 ? ret : 0;
	}

	public boolean isDownloading() {
		// The listeners act on success and failure callbacks only in these two states, so a late
		// callback after the split has moved on is ignored.
		return splitState == -12
				|| splitState == -3;
	}

	public boolean isPausedForNetwork() {
		return DownloadConstants.PausedStatus.isPausedForNetwork(pauseState);
	}

	public boolean isPausedForStorage() {
		return DownloadConstants.PausedStatus.isPausedForStorage(pauseState);
	}

	public boolean isPausedForTemperature() {
		return DownloadConstants.PausedStatus.isPausedForTemperature(pauseState);
	}

	public boolean isPausedByUser() {
		return DownloadConstants.PausedStatus.isPausedByUser(pauseState);
	}

	public boolean isPausedAutoDownload() {
		return DownloadConstants.PausedStatus.isPausedAutoDownload(pauseState);
	}

	public boolean useSelfEngine() {
		return info.shouldDownloadBySelfEngine();
	}

	// 增量更新被业务判定为无效后的持久化处理
	public void persistPatchFailed() {
		PrefUtils.setLong(packageName, info.versionCode, PrefUtils.PrefFile.DELTA_UPDATE_FAILED);
	}

	/**
	 * Shared callback flow for both engines: it drops duplicate final callbacks, measures speed
	 * and routes in-progress, success and failure statuses to the subclass hooks. Subclasses
	 * differ in how a status string is read.
	 */
	private abstract class DownloadListenerImpl implements DownloadListener {
		private long realFileSize;
		protected DownloadingSpeedInspector speedInspector = new DownloadingSpeedInspector();
		private volatile boolean hasCheckContentLengthError = false;

		/**
		 * Moves the split to verify-pending, shows verifying only for the last split, then hands
		 * the split to DownloadCompleteService.
		 */
		private void handleDownloadSuccess() {
			updateStatus(DownloadConstants.DownloadSplitStatus.DOWNLOAD_VERIFY_PENDING);
			if (isLastSplit()) {
				updateProgress(DownloadConstants.ProgressStatus.STATUS_VERIFYING);
			}
			DownloadCompleteService.handleDownloadFinish(DownloadSplitInfo.this);
		}

		private void handleProgressChanged(DownloadManagerInfo managerInfo) {
			// The numeric status is turned into a string so that both engines share the same
			// abstract hooks.
			handleProgressChanged("" + managerInfo.status, managerInfo.reason, managerInfo.currBytes, managerInfo.totalBytes);
		}

		private void handleProgressChanged(ProgressInfo progressInfo) {
			// A missing reason becomes 1000.
			int reason = progressInfo.getReason() != null ? progressInfo.getReason().intValue() : 1000;
			handleProgressChanged(progressInfo.getStatus(), reason, progressInfo.getCurrentBytes(), progressInfo.getTotalBytes());
		}

		/**
		 * Collects network, ping and installed-app details for one content-length event; nothing
		 * is sent when the ping returns null. The ping blocks, which is why onRefresh runs this in
		 * an async task.
		 */
		private void reportContentLengthError(DownloadManagerInfo managerInfo) {
			NetworkType networkType = ConnectivityManagerCompat.getNetworkType();
			LocalAppInfo downloadsProviderInfo = LocalAppManager.getManager().getLocalAppInfo("com.android.providers.downloads");
			NetworkUtils.PingResult pingResult = NetworkUtils.ping(splitHost);
			if (pingResult != null && managerInfo != null) {
				long xlVersionCode = -1L;
				if (downloadsProviderInfo != null && downloadsProviderInfo.getPackageInfo() != null) {
					xlVersionCode = downloadsProviderInfo.getPackageInfo().versionCode;
				}
				AppInfo appInfo = AppInfo.get(info.appId);
				String marketType = appInfo == null ? "unknown" : appInfo.marketType;
				LocalAppInfo installedInfo = LocalAppManager.getManager().getLocalAppInfo(packageName, true);
				String[] splitNames = null;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && installedInfo != null && installedInfo.getPackageInfo() != null
						&& installedInfo.getPackageInfo().applicationInfo != null) {
					splitNames = installedInfo.getPackageInfo().applicationInfo.splitNames;
				}
				String oldApkHash = "";
				String splitNamesText = splitNames != null ? Arrays.toString(splitNames) : "";
				int oldApkVersion = -1;
				if (installedInfo != null) {
					oldApkVersion = installedInfo.versionCode;
					if (!TextUtils.isEmpty(installedInfo.sourceDir)) {
						oldApkHash = Coder.encodeMD5(new File(installedInfo.sourceDir));
					}
				}
				AnalyticsUtils.trackEvent("REQUEST", "report_content_length_error",
						AnalyticParams.commonParams().addExt("getCurrentDownloadId", managerInfo.id)
								.addExt("currBytes", managerInfo.currBytes)
								.addExt("localUrl", getDownloadFilePath())
								.addExt("reason", managerInfo.reason)
								.addExt("totalByte", managerInfo.totalBytes)
								.addExt("realSize", realFileSize)
								.addExt("status", managerInfo.status)
								.addExt("network", networkType.type)
								.addExt("downloadUrl", managerInfo.downloadUrl)
								.addExt("originDownloadUrl", downloadUrl)
								.addExt("splitUrl", splitUrl)
								.addExt("diffUrl", diffUrl)
								.addExt("deltaUpdate", isDeltaUpdate)
								.addExt("downloadFilePath", managerInfo.downloadFilePath)
								.addExt("pingResult", pingResult.isSuccess)
								.addExt("pingHost", splitHost)
								.addExt("xlVersionCode", xlVersionCode)
								.addExt("packageName", packageName)
								.addExt("marketType", marketType)
								.addExt("apkHash", splitHash)
								.addExt("diffHash", diffHash)
								.addExt("oldApkHash", oldApkHash)
								.addExt("oldApkVersion", oldApkVersion)
								.addExt("newApkVersion", info.versionCode)
								.addExt("apkSize", info.size)
								.addExt("isAutoUpdate", info.isAutoUpdate())
								.addExt("isAutoDownload", info.isAutoDownload())
								.addExt("downloadOnlyWifi", info.downloadOnlyWifi())
								.addExt("isUpdate", info.isUpdate)
								.addExt("apiRetryCount", info.apiRetryCount)
								.addExt("getSplitCount", info.getSplitCount())
								.addExt("useSessionInstall", info.useSessionInstall())
								.addExt("splitNames", splitNamesText)
								.addExt("downloadFromCache", info.downloadFromCache)
								.addExt("downloadEngine", downloadEngineType)
								.addExt("isPatchAvailable", Patcher.sAvailable)
								.addExt("installed", installedInfo != null)
								.addExt("hostIp", pingResult.ip));
			}
		}

		@Override
		public void onRefresh(final DownloadManagerInfo managerInfo) {
			// 只在首次回调时检查服务端返回的长度是否与实际大小一致
			if (!hasCheckContentLengthError) {
				hasCheckContentLengthError = true;
				realFileSize = getDownloadSize();
				// realFileSize comes from getDownloadSize, so a delta or compressed download is
				// compared with diffSize or compressSize rather than splitSize.
				if (managerInfo.totalBytes != realFileSize) {
					ThreadUtils.runInAsyncTask(new Runnable() {
						@Override
						public void run() {
							try {
								reportContentLengthError(managerInfo);
								DownloadUtils.Logger.e(TAG, "Content-Length bigger than real size. Content-Length = "
										+ managerInfo.totalBytes + " real size = " + realFileSize
										+ " Download Task Id = " + managerInfo.id);
							} catch (Exception e) {
							}
						}
					});
				}
			}
			// After an id's final callback has been handled, later callbacks for it are dropped,
			// unless they report an in-progress status while TaskManager still processes the
			// package; that clears the mark so the restarted task is tracked again.
			if (isDownloadFinishHandled(managerInfo.id)) {
				if (!isDownloadProcessing("" + managerInfo.status)) {
					return;
				}
				removeDownloadFinishHandled(managerInfo.id);
			}
			traceDownloadingSpeed("" + managerInfo.status, managerInfo.currBytes);
			int status = managerInfo.status;
			// Statuses 1, 2 and 4 are progress updates, 4 being treated as paused in
			// MiuiDownloadListener; 8 leads to success handling and 16 to failure handling.
			if (status == 1 || status == 2 || status == 4) {
				handleProgressChanged(managerInfo);
			} else if (status == 8) {
				// The id is marked before the isDownloading check, so a repeated final callback is
				// dropped even when the state has already moved on.
				markDownloadFinishHandled(managerInfo.id);
				if (isDownloading()) {
					handleProgressChanged(managerInfo);
					handleDownloadSuccess();
				}
			} else if (status == 16) {
				markDownloadFinishHandled(managerInfo.id);
				if (isDownloading()) {
					handleDownloadFailed(managerInfo.reason, managerInfo.getErrorMsg(), managerInfo.currBytes);
				}
			}
		}

		@Override
		public void onRefresh(ProgressInfo progressInfo) {
			// Same deduplication as the DownloadManagerInfo overload, keyed by the SuperDownload
			// task id.
			if (isDownloadFinishHandled(progressInfo.getTaskId())) {
				if (!isDownloadProcessing(progressInfo.getStatus())) {
					return;
				}
				removeDownloadFinishHandled(progressInfo.getTaskId());
			}
			traceDownloadingSpeed(progressInfo.getStatus(), progressInfo.getCurrentBytes());
			switch (progressInfo.getStatus()) {
				case "pending":
				case "waiting":
				case "connecting":
				case "downloading":
				case "paused":
					handleProgressChanged(progressInfo);
					break;
				case "successful":
					markDownloadFinishHandled(progressInfo.getTaskId());
					if (isDownloading()) {
						handleProgressChanged(progressInfo);
						handleDownloadSuccess();
					}
					break;
				case "failed":
					markDownloadFinishHandled(progressInfo.getTaskId());
					if (isDownloading()) {
						// A missing reason becomes 1000 here too; no error message is available
						// from this engine.
						handleDownloadFailed(progressInfo.getReason() != null ? progressInfo.getReason().intValue() : 1000,
								null, progressInfo.getCurrentBytes());
					}
					break;
				default:
					break;
			}
		}

		abstract void handleDownloadFailed(int reason, String msg, long currBytes);

		abstract void handleProgressChanged(String status, int reason, long currBytes, long totalBytes);

		abstract boolean isDownloadProcessing(String status);

		abstract void traceDownloadingSpeed(String status, long bytes);

		abstract int translateStatusToLocal(String status);
	}

	private class MiuiDownloadListener extends DownloadListenerImpl {

		@Override
		void handleDownloadFailed(int reason, String msg, long currBytes) {
			DownloadUtils.Logger.i(TAG, "handle download %s failed for reason=%d, errorMsg=%s", getCharacters(), reason, msg);
			setOrigError(reason);
			setErrorMsg(msg);
			// Reason 1006 fails with the no-space error, and 1007 leaves the split without a
			// downloadFail call. Any other reason gives 4 when bytes arrived and the file exists,
			// else 30 for an IP host or 29 for a host name, after trying a hijack upload.
			if (reason == 1006) {
				MarketDownloadManager.getManager().downloadFail(DownloadSplitInfo.this, DownloadConstants.ERROR_NO_ENOUGH_SPACE_AFTER_DOWNLOAD);
			} else if (reason != 1007) {
				boolean isApkValid = isSplitPathValid();
				DownloadUtils.Logger.i(TAG, "handle download %s failed with [currBytes=%d,isApkValid=%b]",
						getCharacters(), currBytes, isApkValid);
				int failCode = currBytes > 0 && isApkValid ? 4 : UriUtils.isIpHost(splitHost) ? 30 : 29;
				HijackUploadService.tryUploadHijack(splitHost);
				MarketDownloadManager.getManager().downloadFail(DownloadSplitInfo.this, failCode);
			}
		}

		@Override
		void handleProgressChanged(String status, int reason, long currBytes, long totalBytes) {
			// On the first paused callback, a reason requested through pause() wins; otherwise
			// reason 1 maps to -1, 5 to 1, 6 to 3 and anything else to 2, which also reports a
			// network change to TaskManager. A non-paused status while paused resumes the task.
			if (Integer.parseInt(status) == 4 && !isPaused()) {
				DownloadUtils.Logger.i(TAG, "handle download %s paused for reason=%d", getCharacters(), reason);
				int pauseState = tmpPauseState;
				if (pauseState == -1) {
					switch (reason) {
						case 1:
							pauseState = -1;
							break;
						case 5:
							pauseState = 1;
							break;
						case 6:
							pauseState = 3;
							break;
						default:
							pauseState = 2;
							TaskManager.get().handleNetworkChanged(false);
							break;
					}
				}
				TaskManager.get().onPause(packageName, pauseState);
			} else if (Integer.parseInt(status) != 4 && isPaused()) {
				TaskManager.get().onResume(packageName);
			}

			// Bytes, the downloading state and progress are updated on every callback, after any
			// pause or resume has been passed to TaskManager.
			setCurrBytes(currBytes);
			setTotalBytes(totalBytes);
			updateStatus(DownloadConstants.DownloadSplitStatus.DOWNLOAD_DOWNLOADING);
			updateProgress(translateStatusToLocal(status), reason);
		}

		@Override
		boolean isDownloadProcessing(String status) {
			// Only statuses 1, 2 and 4 can count as in progress, and then only while TaskManager
			// still processes the package.
			int statusValue = Integer.parseInt(status);
			if (statusValue != 1 && statusValue != 2 && statusValue != 4) {
				return false;
			}
			return TaskManager.get().isProcessing(packageName);
		}

		@Override
		void traceDownloadingSpeed(String status, long bytes) {
			// Speed is measured once per split: -1.0 means not measured yet. Status 2 starts the
			// inspector, any other status stops it, and the first result other than -1.0 is kept.
			if (downloadSpeed != -1.0F) {
				return;
			}

			if (Integer.parseInt(status) == 2) {
				speedInspector.start(bytes);
			} else {
				float currentSpeed = speedInspector.stop(bytes);
				if (currentSpeed != -1.0F) {
					downloadSpeed = currentSpeed;
				}
			}
		}

		@Override
		int translateStatusToLocal(String status) {
			return DownloadConstants.ProgressStatus
					.translateMiuiStatusToLocal(Integer.parseInt(status), isFirstSplit());
		}
	}

	/**
	 * Listener for engine type 1, whose statuses are words such as "downloading" and "paused".
	 */
	public class SelfDownloadListener extends DownloadListenerImpl {

		@Override
		int translateStatusToLocal(String status) {
			return DownloadConstants.ProgressStatus
					.translateSelfStatusToLocal(status, isFirstSplit());
		}

		@Override
		boolean isDownloadProcessing(String status){
			switch (status){
				case "pending":
				case "waiting":
				case "connecting":
				case "downloading":
				case "paused":
					return TaskManager.get().isProcessing(packageName);
			}

			return false;
		}

		@Override
		void traceDownloadingSpeed(String status, long bytes) {
			if ((downloadSpeed != -1.0F)) {
				return;
			}

			String stautsTemp = status;

			if ("downloading".equals(stautsTemp)) {
				speedInspector.start(bytes);
			} else {
				float currentSpeed = speedInspector.stop(bytes);
				if (currentSpeed != -1.0F) {
					downloadSpeed = currentSpeed;
				}
			}
		}

		@Override
		void handleProgressChanged(String status, int reason, long currBytes, long totalBytes) {
			// Pending callbacks are ignored completely, so neither bytes nor state change before
			// the task connects.
			if ("pending".equals(status)) {
				return;
			}

			if ("paused".equals(status) &&
					!isPaused()) {
				// 暂停下载
				DownloadUtils.Logger.i(TAG, "handle download %s paused for reason=%d", getCharacters(), reason);
				int pauseState = tmpPauseState;
				if (pauseState == -1) {
					// For this engine reason 1007 maps to 3, 1008 to -1 and anything else to 2;
					// unlike MiuiDownloadListener, no network change is reported.
					switch (reason) {
						case 1007:
							pauseState = 3;
							break;

						case 1008:
							pauseState = -1;
							break;

						default:
							pauseState = 2;
							break;
					}
				}
				TaskManager.get().onPause(packageName, pauseState);
			} else if (!"paused".equals(status) &&
					isPaused()) {
				// 恢复下载
				TaskManager.get().onResume(packageName);
			}

			setCurrBytes(currBytes);
			setTotalBytes(totalBytes);
			updateStatus(DownloadConstants.DownloadSplitStatus.DOWNLOAD_DOWNLOADING);
			updateProgress(translateStatusToLocal(status), reason);
		}

		@Override
		void handleDownloadFailed(int reason, String msg, long currBytes) {
			DownloadUtils.Logger.i(TAG, "handle download %s failed for reason=%d", getCharacters(), reason);
			setOrigError(reason);

			// Reason 1007 fails with the no-space error and skips the hijack upload.
			if (reason == 1007) {
				MarketDownloadManager.getManager().downloadFail(DownloadSplitInfo.this, DownloadConstants.ERROR_NO_ENOUGH_SPACE_AFTER_DOWNLOAD);
				return;
			}

			boolean isApkValid = isSplitPathValid();
			DownloadUtils.Logger.i(TAG, "handle download %s failed with [currBytes=%d,isApkValid=%b]",
					getCharacters(), currBytes, isApkValid);
			int failCode;
			// APK存在也是失败
			if (currBytes > 0 && isApkValid) {
				failCode = 4;
			} else if (UriUtils.isIpHost(splitHost)) {
				failCode = 30;
			} else {
				failCode = 29;
			}

			HijackUploadService.tryUploadHijack(splitHost);
			MarketDownloadManager.getManager().downloadFail(DownloadSplitInfo.this, failCode);
		}
	}

	/**
	 * initRetryType chooses the first that applies in this order: escape, immediate, breakpoint,
	 * recoverable, none. The retry and can... methods then act on that stored choice.
	 */
	public class RetryHandlerImpl extends RetryHandler{
		@Override
		public int initRetryType(){
			if (canEscapeRetry()){
				retryType = RetryType.RETRY_TYPE_ESCAPE;
			}else if (canImmediatelyRetry()){
				retryType = RetryType.RETRY_TYPE_IMMEDIATELY;
			}else if (canBreakpointContinue()){
				retryType = RetryType.RETRY_TYPE_BREAKPOINT;
			}else if (canRecoverableRetry()){
				retryType = RetryType.RETRY_TYPE_RECOVEREABLE;
			}else {
				retryType = RetryType.RETRY_TYPE_NONE;
			}
			return retryType;
		}

		@Override
		public boolean canRetryDownloadEscape() {
			return retryType == RetryType.RETRY_TYPE_ESCAPE;
		}

		@Override
		public boolean canRetryDownloadImmediately(){
			// The debug unknown-host flag also blocks immediate retry here.
			return !MarketUtils.DEBUG_UNKNOWN_HOST_FOR_DOWNLOAD && retryType == RetryType.RETRY_TYPE_IMMEDIATELY;
		}

		@Override
		public void retryDownloadImmediately(){
			// Deletes the old engine task and resets the id, state and path so that startDownload
			// enqueues a fresh request.
			if (isCurrentDownloadIdValid()) {
                DownloadManagerCompat.safeDelete(currentDownloadId, downloadEngineType);
            }
            currentDownloadId = -100L;
            splitState = -1;
            downloadPath = null;

			// A compressed download first falls back to the uncompressed file; clearing the flag
			// before getOriginalUrl makes it return the diff or split URL.
			if (isDownloadCompressApk) {
				isDownloadCompressApk = false;
				downloadUrl = getOriginalUrl();
			}else {
				// 切换到新的 splitHost
				String newHost = info.backupHosts.get(immediatelyRetryCount);
				// 不带https、http
				if (newHost.startsWith("https://") || newHost.startsWith("http://")) {
					newHost = Uri.parse(newHost).getHost();
				}
				splitHost = newHost;
				downloadUrl = downloadUrl.replaceFirst(Uri.parse(downloadUrl).getHost(), splitHost);
			}

			// The count is increased after the host lookup, so it indexes the host just used;
			// progress is then reset to pending before the restart.
			retryType = RetryType.RETRY_TYPE_IMMEDIATELY;
			immediatelyRetryCount++;
			info.getRefInfo().addLocalOneTrackParams("immediately_retry_count", immediatelyRetryCount);
            update();
            ProgressManager.getManager().updateProgress(packageName, DownloadConstants.ProgressStatus.STATUS_PENDING);
            startDownload();
		}

		@Override
		public boolean retryDownloadEscape() {
			// Removes the partial file, picks the escape engine from the recorded engine error
			// code and clears that code and message so a later failure does not reuse them. The
			// retry type is reset to none whether or not the escape starts.
			removeDownloadFile();
			int escapeEngineType = info.failOverRules.getDownloadEscapeEngineType(downloadManagerErrorCode);
			info.refInfo.addLocalOneTrackParams("download_escape_error_code",
					downloadManagerErrorCode);
			downloadManagerErrorCode = 0;
			errorMsg = null;
			boolean escapeResult = getDownloadProxy().tryDownloadEscape(escapeEngineType);
			retryType = RetryType.RETRY_TYPE_NONE;
			return escapeResult;
		}

		@Override
		public boolean canRetryDownloadPeriodly() {
			return retryType == RetryType.RETRY_TYPE_RECOVEREABLE || retryType == RetryType.RETRY_TYPE_BREAKPOINT;
		}

		@Override
		public void retryDownloadPeriodly() {
			// Prepares a later retry without starting it: compression is dropped and the state
			// moves to waiting-for-retry. A recoverable retry resets the URL and counts it; a
			// breakpoint retry only counts.
			isDownloadCompressApk = false;
			updateStatus(DownloadConstants.DownloadSplitStatus.DOWNLOAD_WAITING_FOR_RETRY);
			switch (retryType) {
				case RetryType.RETRY_TYPE_RECOVEREABLE: {
					downloadUrl = getOriginalUrl();
					recoverableRetryCount++;
					break;
				}
				case RetryType.RETRY_TYPE_BREAKPOINT:
					breakpointContinueCount++;
					break;
				default:
					break;
			}
			retryType = RetryType.RETRY_TYPE_NONE;
		}

		/**
		 * Immediate retry needs a real connection, permission for auto-downloads, an app not from
		 * a third-party market and a recoverable error. The limit is the number of backup hosts
		 * plus one when compressed: for example 2 hosts and a compressed download allow 3
		 * attempts.
		 */
		public boolean canImmediatelyRetry() {
			// 网络问题不断链重试
			if (!ConnectivityManagerCompat.isTruelyConnected()) {
				DownloadUtils.Logger.w(TAG, "retry download %s failed as network is not connected", getCharacters());
				return false;
			}

			if (info.isAutoDownload() && !ClientConfig.get().autoDownloadRetryable) {
				return false;
			}

			if (AppInfo.get(info.appId).isFromThirdPartMarket()) {
				return false;
			}

			if (MarketUtils.DEBUG_UNKNOWN_HOST_FOR_DOWNLOAD) {
				return false;
			}

			int maxCount = info.backupHosts.size();

			if (isDownloadCompressApk) {
				maxCount++;
			}

			return isRecoverableFail()
					&& immediatelyRetryCount < maxCount;
		}

		private boolean canEscapeRetry(){
			// Escape applies only to engine type 2 with errorCode 29, the host-name failure code
			// the listeners set, and when the failover rules accept the engine error code.
			return downloadEngineType == 2 &&
					errorCode == 29 &&
					info.failOverRules.canDownloadEscape(downloadManagerErrorCode);
		}

		private boolean canBreakpointContinue(){
			return false;
		}

		private boolean canRecoverableRetry(){
			return isRecoverableFail() && isBasicPeriodlyRetrySatisfied();
		}

		@Override
		public int getRetryType(){
			return retryType;
		}

		/**
		 * Excludes no-space errors and code 4, which the listeners set when bytes arrived and the
		 * file exists.
		 */
		private boolean isRecoverableFail() {
			return DownloadConstants.isRecoverableFail(errorCode)
					&& !DownloadConstants.isNoEnoughSpaceFail(errorCode)
					&& errorCode != 4;
		}

		@Override
		public boolean isBasicPeriodlyRetrySatisfied(){
			// Periodic retry is never used for auto-updates; the time check is based on
			// taskStartTime, which init keeps across reloads.
			return !info.isAutoUpdate() && isBasicPeriodlyRetrySatisfied(taskStartTime);
		}

		@Override
		public boolean exceedPeriodlyMaxRetryCountLimit(){
			// Recoverable and breakpoint retries share one limit: with autoRetryCount 3, two
			// recoverable retries and one breakpoint retry reach it.
			return recoverableRetryCount + breakpointContinueCount >= ClientConfig.get().autoRetryCount;
		}

		@Override
		public int getRetryCount(){
			// Sum of all three retry counters, immediate ones included.
			return immediatelyRetryCount + breakpointContinueCount + recoverableRetryCount;
		}


	}
}
