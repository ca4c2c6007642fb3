package com.ralvavan.dp.template.kiosk.dal;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.reader.ReaderFactoryTask;
import com.ralvavan.dp.template.kiosk.KioskApplication;
import com.ralvavan.dp.template.kiosk.KioskConstants;
import com.ralvavan.dp.template.kiosk.activities.KioskBaseActivity;
import com.ralvavan.dp.template.kiosk.activities.KioskMainTabActivity;
import com.ralvavan.dp.template.kiosk.model.IssueKiosk;
import com.ralvavan.dp.template.kiosk.ui.CoverManager;
import com.ralvavan.dp.template.kiosk.ui.IssueView;
import com.ralvavan.dp.template.kiosk.ui.gridview.IssueGridSizeManager;
import com.ralvavan.dp.template.kiosk.utils.TouchLocker;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.tasks.TasksManagerNotifView;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.FileUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.Pixels;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.greendroid.GDUtils;
import com.ralvavan.utils.widgets.AsyncImageView;
import com.ralvavan.utils.zave.ZaveDownloadManager;
import com.ralvavan.utils.zave.ZavePart;
import com.bibliotecanacional.ebooks.android.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Singleton linking KioskKit data, the Zave download manager and the UI. Every issue state change
 * ends in a content-changed broadcast to the single content listener.
 */
public class KioskController implements IssueView.IssueActionListener, KioskKitControllerListener, KioskKitSubscriptionsListener, ZaveDownloadManager.ZaveDownloadListener,
		DialogUtils.SimpleQuestionListener {
	
	/**
	 * Appended to an issue id to form the id of its preview download. onCompleted strips it again
	 * with split, so it is used as a regular expression there.
	 */
	protected static String SUFFIX_PREVIEW_ID = "-preview";

	public interface KioskContentListener {

		void onKioskContentChanged();

		void onErrorHappened(String errorMessage);

		void onErrorKioskKitHappened(ConnectionError error);

		void readerShouldStart(IssueKiosk issue);
		
		void shouldDisplayIssue(IssueKiosk issue);
	}

	public interface KioskDialogListener {

		public void showInfoDialog(int resourceIconID, String title, String content, DialogUtils.SimpleQuestionListener dialogListener);
	}

	private static KioskController _instance;
	private KioskDialogListener _kioskDialogListener;

	// Set once a login failure with NoConnectionError has been seen.
	// Use resetOnlineState() to reset it to false.
	private static boolean IKNOW_IM_OFFLINE = false;

	public static KioskController getInstance(Context context) {
		// A controller whose context was cleared by unbindResources counts as gone, so the next
		// call builds a fresh instance that registers its listeners with KioskKitController again.
		if (_instance == null || !_instance.hasContext()) {
			_instance = new KioskController(context);
		}
		return _instance;
	}

	private Context _context;
	private KioskContentListener _kioskContentlistener;
	private KioskKitController _kkcontroller;
	/**
	 * All issues loaded from the database. _acquiredIssues and _sellingIssues are subsets of it,
	 * rebuilt together.
	 */
	private List<IssueKiosk> _displayedIssues;
	private List<IssueKiosk> _acquiredIssues;
	private List<IssueKiosk> _sellingIssues;
	private boolean _isInitialized;
	private CopyOnWriteArrayList<KioskListener> _kioskListeners;
	private OnKioskKitInitializedListener _onKioskKitInitializedListener;

	private HashMap<String, String> _issuesKinds;

	private static final Handler sHandler = SafeHandler.getInstance().createHandler();
	/**
	 * These are static, so the throttle is shared by every instance.
	 */
	private static long refreshFrequenceTimer = 0;
	private static long REFRESH_MIN_DELAY = 2000;

	private KioskController(Context context) {
		super();
		// The singleton holds the application context so it does not keep an Activity alive.
		// updateContext can replace it.
		_context = context.getApplicationContext();
		_isInitialized = false;
		_displayedIssues = new ArrayList<IssueKiosk>();
		_acquiredIssues = new ArrayList<IssueKiosk>();
		_sellingIssues = new ArrayList<IssueKiosk>();
		_kioskContentlistener = null;

		_kkcontroller = KioskKitController.getInstance(context);
		_kkcontroller.addKioskKitControllerListener(this);
		_kkcontroller.addKioskKitSubscriptionsListener(this);
		// Startup chain: KioskKit reports initialization, then issues are reloaded from the
		// database, and only then is setInitialized called. So isInitialized() turns true only
		// once the issue lists are filled.
		_kkcontroller.isInitialized(new OnKioskKitInitializedListener() {

			@Override
			public void onKioskKitInitialized(final boolean isInitialized) {
				updateIssuesFromDB(new OnIssuesUpdated() {

					@Override
					public void onIssuesUpdated(List<IssueKiosk> issues) {
						setInitialized(isInitialized);
					}
				});
			}
		});

		_issuesKinds = new HashMap<String, String>();

		Intent mainTabIntent = new Intent(context, KioskMainTabActivity.class);
		mainTabIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The same extra is used in getTaskInfoDownloader, so both notifications open the same
		// tab.
		mainTabIntent.putExtra(KioskMainTabActivity.EXTRA_TAB, KioskBaseActivity.SECTION_ID_LIBRARY);
		ZaveDownloadManager.getInstance(_context).setTasksManagerNotifView(
				new TasksManagerNotifView(context, android.R.drawable.stat_sys_download, _context.getString(R.string.afdptek_notif_persistent_ticker),
						_context.getString(R.string.afdptek_notif_persistent_title) + "...", mainTabIntent));
	}

	
	/**
	 * init {@link Handler}
	 */
	public static void initHandler() {
		// Touching sHandler forces class initialization, which runs its static initializer; the
		// returned looper is ignored.
		sHandler.getLooper();
	}

	public void updateContext(Context context) {
		this._context = context;
	}

	private void setInitialized(boolean isInitialized) {
		initConnection();
		// Set to true whatever KioskKit reported; the reported value is only forwarded to the
		// initialized listener.
		_isInitialized = true;

		if (_onKioskKitInitializedListener != null) {
			_onKioskKitInitializedListener.onKioskKitInitialized(isInitialized);
		}

		performInitialization();
	}

	/**
	 * Add a {@link KioskListener}
	 *
	 * @param listener
	 */
	public void addKioskListener(KioskListener listener) {
		if (_kioskListeners == null) {
			_kioskListeners = new CopyOnWriteArrayList<KioskListener>();
		}
		_kioskListeners.add(listener);
	}

	/**
	 * Remove the {@link KioskListener}
	 *
	 * @param listener
	 */
	public void removeKioskListener(KioskListener listener) {
		if (_kioskListeners != null && _kioskListeners.contains(listener)) {
			_kioskListeners.remove(listener);
		}
	}

	/**
	 * Add an {@link OnKioskKitInitializedListener}
	 *
	 * @param onKioskKitInitializedListener
	 */
	public void setOnKiosKitInitializedListener(OnKioskKitInitializedListener onKioskKitInitializedListener) {
		_onKioskKitInitializedListener = onKioskKitInitializedListener;
	}

	private void performInitialization() {
		if (_kioskListeners != null) {
			// Iterating a CopyOnWriteArrayList lets a listener remove itself during the callback.
			for (KioskListener l : _kioskListeners) {
				l.onInitialized();
			}
		}
	}

	private void performDownload(Issue issue) {
		if (_kioskListeners != null) {
			for (KioskListener l : _kioskListeners) {
				l.onDownload(issue);
			}
		}
	}

	private void performIssuePurchaseSuccess(Issue issue, String requestId) {
		if (_kioskListeners != null) {
			for (KioskListener l : _kioskListeners) {
				l.onIssuePurchaseSuccess(issue, requestId);
			}
		}
	}

	private void performIssuePurchaseFailed(Issue issue, String requestId) {
		if (_kioskListeners != null) {
			for (KioskListener l : _kioskListeners) {
				l.onIssuePurchaseFailed(issue, requestId);
			}
		}
	}

	/**
	 * Broadcast KioskListener for subscription buying state
	 *
	 * @param requestId
	 */
	public void performSubscriptionBought(String requestId) {
		if (_kioskListeners != null) {
			for (KioskListener l : _kioskListeners) {
				l.onSubscriptionBought(requestId);
			}
		}
	}

	/**
	 * Broadcast KioskListener for subscription failure
	 *
	 * @param error
	 */
	public void performSubscriptionFailed(String requestId, ConnectionError error) {
		if (_kioskListeners != null) {
			for (KioskListener l : _kioskListeners) {
				l.onSubscriptionFailed(requestId, error);
			}
		}
	}

	private void performSubscriptionUpdated(String requestId) {
		if (_kioskListeners != null) {
			for (KioskListener l : _kioskListeners) {
				l.onSubscriptionUpdated(requestId);
			}
		}
	}

	public void initConnection() {
		// When already connected, or when there is no KioskKit controller, a missing issue list is
		// reported as NoIssuesError instead.
		if (_kkcontroller != null && _kkcontroller.isConnected() == false) {
			_kkcontroller.connect();
		} else if (_displayedIssues.size() == 0) {
			performErrorKioskKitHappened(ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.NoIssuesError));
		}
	}

	public boolean isInitialized() {
		return _isInitialized;
	}

	private boolean hasContext() {
		if (_context != null) {
			return true;
		}
		return false;
	}

	/**
	 * Bind ZaveDownloadManager listener.
	 */
	public void bindResources() {

		ZaveDownloadManager downloadManager = ZaveDownloadManager.getInstance(_context);
		// binds the new activity as downloadListener
		downloadManager.addListener(this);
	}

	/**
	 * Request to KioskKit the updated list of Issues.
	 */
	public void updateIssues() {
		// The result arrives asynchronously through onIssueListUpdated.
		_kkcontroller.requestAllTitles();
	}

	/**
	 * Refresh {@link IssueKiosk} from Database
	 *
	 * @param kkcontroller
	 * @return List<IssueKiosk> Refresh {@link IssueKiosk} List from Database
	 */
	public List<IssueKiosk> getIssues(KioskKitController kkcontroller) {
		List<IssueKiosk> issuesKiosk = new ArrayList<IssueKiosk>();
		List<Issue> issues = kkcontroller.getAllIssues();

		for (Issue issue : issues) {
			IssueKiosk wrapper = new IssueKiosk(issue);
			issuesKiosk.add(wrapper);
		}
		return issuesKiosk;
	}

	public String getThumbURLFromIssue(String issueID) {
		return _kkcontroller.getThumbUrlForIssue(issueID);
	}

	/**
	 * Get url of resized cover
	 *
	 * @param issueID
	 * @param size
	 * @return url of cover
	 */
	public String getThumbURLFromIssue(String issueID, Point size) {
		return _kkcontroller.getThumbUrlForIssue(issueID, size);
	}

	/**
	 * Bind every displayed {@link IssueKiosk} and call {@link KioskContentListener} listener
	 */
	public void bindAllTasks() {
		bindIssues(_displayedIssues);
		long start = SystemClock.uptimeMillis();
		performContentChanged();
		long end = SystemClock.uptimeMillis();
		Log.e("KioskController", "bindAllTasks : " + (end - start) + "ms");
	}

	/**
	 * Bind {@link IssueKiosk} from {@link ZaveDownloadManager} to add download progress data
	 *
	 * @param issues issues to bind
	 */
	public void bindIssues(List<IssueKiosk> issues) {
		ZaveDownloadManager zaveDownloadManager = ZaveDownloadManager.getInstance(_context);
		for (IssueKiosk issue : issues) {
			String issueId = issue.getId();
			boolean isPreview = false;
			boolean isDownloaded = zaveDownloadManager.isDownloaded(issue.getId());
			issue.setIsDownloaded(isDownloaded);
			boolean isReadable = zaveDownloadManager.isFirstPartDownloaded(issue.getId());
			issue.setIsReadable(isReadable);
			Task<?, ?, ?> task = zaveDownloadManager.getTaskFromIssueId(issueId);
			// No task under the plain id, so the preview id (id plus SUFFIX_PREVIEW_ID) is tried
			// and the issue is marked as a preview download.
			if (task == null) {
				issueId = issue.getId() + SUFFIX_PREVIEW_ID;
				task = zaveDownloadManager.getTaskFromIssueId(issueId);
				isPreview = true;
			}
			if (task != null) {
				issue.setDownloadStarted(true);
				issue.setDownloading(true);
				issue.setDownloadCancelling(false);
				issue.setDownloadPreview(isPreview);
				int taskGlobalProgress = zaveDownloadManager.getGlobalProgress(issueId);
				if (taskGlobalProgress == -1) { // -1 = maybe waiting for download.
					taskGlobalProgress = 0;
				}
				issue.setGlobalDownloadProgress(taskGlobalProgress);

				int taskFirstPartProgress = zaveDownloadManager.getFirstPartProgress(issueId);
				if (taskFirstPartProgress == -1) { // -1 = maybe waiting for
					// download.
					taskFirstPartProgress = 0;
				}
				issue.setFirstPartDownloadProgress(taskFirstPartProgress);
			} else {
				// Check for preview if not already downloaded
				String id = issue.getId() + SUFFIX_PREVIEW_ID;
				Task<?, ?, ?> taskPreview = zaveDownloadManager.getTaskFromIssueId(id);
				if (taskPreview != null) {
					issue.setDownloadStarted(true);
					issue.setDownloading(true);
					issue.setDownloadCancelling(false);
					issue.setDownloadPreview(true);
					int taskProgress = zaveDownloadManager.getGlobalProgress(id);
					if (taskProgress != -1) {
						issue.setGlobalDownloadProgress(taskProgress);
					} else {
						issue.setGlobalDownloadProgress(0);
					}
				} else {
					issue.setDownloadStarted(false);
					issue.setDownloading(false);
					issue.setDownloadCancelling(false);
					issue.setDownloadPreview(false);
					issue.setGlobalDownloadProgress(0);
				}
			}
		}
	}

	/**
	 * Return true if the displayed issues list is not empty
	 *
	 * @return true if the displayed issues list is not empty
	 */
	public boolean isIssuesRetrieved() {
		return _displayedIssues.size() != 0;
	}

	/**
	 * Return if kiosk is attached to an account
	 *
	 * @return return if kiosk is attached to an account
	 */
	public boolean isLinked() {
		return _kkcontroller.isLinked();
	}

	/**
	 * Update {@link IssueKiosk} List from the Database<br>
	 * The callback {@link OnIssuesUpdated} is call when the {@link List} is available
	 *
	 * @param onIssuesUpdated
	 */
	private void updateIssuesFromDB(final OnIssuesUpdated onIssuesUpdated) {
		BaseAsyncTask<Void, Void, Boolean> updateIssuesAsyncTask = new BaseAsyncTask<Void, Void, Boolean>() {

			// Issues getted from the DB temporarely stored here
			List<IssueKiosk> acquiredIssues = new ArrayList<IssueKiosk>();
			List<IssueKiosk> sellingIssues = new ArrayList<IssueKiosk>();
			List<IssueKiosk> displayedIssues = new ArrayList<IssueKiosk>();

			@Override
			protected Boolean doInBackground(Void... params) {
				long start = SystemClock.uptimeMillis();

				// doInBackground fills only the local lists. The shared fields are cleared and
				// refilled together in onPostExecute, so readers of the fields never see a
				// half-built list.

				// Get the issues
				List<IssueKiosk> issuesFromDB = getIssues(_kkcontroller);
				displayedIssues.addAll(issuesFromDB);

				// Bind the issues
				bindIssues(displayedIssues);

				// Sort the issues
				for (IssueKiosk issue : displayedIssues) {
					// An issue that is both available and acquired goes into both lists.
					if (issue.isAvailable()) {
						sellingIssues.add(issue);
					}

					if (issue.isAcquired()) {
						acquiredIssues.add(issue);
					}
				}

				long end = SystemClock.uptimeMillis();
				Log.e("KioskController", "getIssues from DB : " + (end - start) + "ms");
				return null;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// Clear the old issue list and add all available issues to the
				// displayed list
				_displayedIssues.clear();
				_displayedIssues.addAll(displayedIssues);

				_sellingIssues.clear();
				_sellingIssues.addAll(sellingIssues);

				_acquiredIssues.clear();
				_acquiredIssues.addAll(acquiredIssues);

				if (onIssuesUpdated != null) {
					// The callback receives the task's local list, not the _displayedIssues field.
					onIssuesUpdated.onIssuesUpdated(displayedIssues);
				}
			}
		};

		updateIssuesAsyncTask.submit();
	}

	/**
	 * Get IssueKiosk by its ID
	 *
	 * @param issueID
	 * @return Matched IssueKiosk
	 */
	public IssueKiosk getIssueForID(String issueID) {
		IssueKiosk result = null;
		// There is no early exit, so with duplicate ids the last match wins. Returns null when no
		// displayed issue has this id.
		for (IssueKiosk issue : _displayedIssues) {
			if (issue.getId().contentEquals(issueID)) {
				result = issue;
			}
		}
		return result;
	}

	/**
	 * Starts download process of an issue.
	 *
	 * @param issue
	 *            to download
	 */
	protected void downloadShouldStart(final IssueKiosk issue) {
		TouchLocker.getInstance().lock();

		String issueId = issue.getId();
		issue.setDownloadStarted(true);
		issue.setDownloading(false);
		issue.setIsExtracting(false);
		issue.setGlobalDownloadProgress(0);
		issue.setFirstPartDownloadProgress(0);

		performContentChanged();

		// Make the request to retrieve the Zave.
		_kkcontroller.requestSourceForIssue(issueId, null, new SourceIssueListener() {

			@Override
			public void onIssueSourceFinished(String issueId, String source, String hash, String kind,
					ConnectionError error, List<ZavePart> parts) {
				// We check the previous hash stored for this issueId.
				String lastHash = SettingsManager.getIssueHash(_context, issueId);

				// Only a source answered without error can open the version dialog; an error goes to
				// the error branch below.
				if (error.getType() == ConnectionError.ConnectionErrorType.NoError && lastHash != null && !hash.equals(lastHash)) {
					performShowDownloadAVEVersionDialog(source, issueId, hash, kind);
				} else {
					if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
						IssueKiosk toDownload = getIssueForID(issueId);
						toDownload.setIssueParts(parts);
						performDownload(source, issueId, hash, kind);
						saveIssuesKind(issueId, kind);
					} else {
						TouchLocker.getInstance().unlock();
						issue.setDownloadStarted(false);
						performContentChanged();
						performErrorKioskKitHappened(error);
					}
				}
			}
		});
	}

	@Override
	public void dialogCancelled(Object tag) {
	}

	@Override
	public void dialogResponse(boolean positive, Object tag) {
		// In this context, tag must be only the runnable method.
		if (positive && tag instanceof Runnable) {
			((Runnable) tag).run();
		}
	}

	/**
	 * Starts download process of an issue.
	 *
	 * @param sourceUrl
	 *            the Url source from where to download the Zave
	 * @param issueId
	 *            the ID of the Zave need to be downloaded.
	 * @param hash
	 * @param kind
	 */
	protected void performDownload(String sourceUrl, final String issueId, final String hash, String kind) {
		// Save the fresh hash.
		if (!StringUtils.isNullOrEmpty(hash)) {
			SettingsManager.addIssueHash(_context, issueId, hash);
		}
		final IssueKiosk toDownload = getIssueForID(issueId);
		if (toDownload != null && kind != null) {
			toDownload.setKind(kind);
			_kkcontroller.saveIssue(toDownload);
		}

		ZaveDownloadManager.ZaveType zaveType = ZaveDownloadManager.ZaveType.SINGLEPART;

		/*
		 * Magazine attribute kind override this default value to know if Zave is MULTIPART or SINGLEPART.
		 */
		if (kind != null && kind.equalsIgnoreCase("MULTI_PART")) {
			zaveType = ZaveDownloadManager.ZaveType.MULTIPART;
		}

		ZaveDownloadManager downloadManager = ZaveDownloadManager.getInstance(_context);
		if (!downloadManager.isDownloaded(issueId)) {

			final IssueKiosk issue = getIssueForID(issueId);
			if (issue != null) {
				issue.setDownloadStarted(true);
				issue.setDownloading(false);
				issue.setGlobalDownloadProgress(downloadManager.getGlobalProgress(issueId));
				issue.setFirstPartDownloadProgress(downloadManager.getFirstPartProgress(issueId));
			}
			performContentChanged();

			// starting downloading.
			downloadManager.addListener(this);
			TaskInfo taskInfo = getTaskInfoDownloader(toDownload);
			String downloadId = toDownload.getId();
			String zaveIssuePath = downloadManager.getFinalDestPath(issueId);
			Task<?, ?, ?> resolveDocType = null;
			// The ReaderFactoryTask is chained only for single-part Zaves; multipart downloads
			// pass null.
			if (zaveType == ZaveDownloadManager.ZaveType.SINGLEPART) {
				resolveDocType = new ReaderFactoryTask(_context, zaveIssuePath, hash, issueId, taskInfo);
			}

			downloadManager.getZave(_context, downloadId, sourceUrl, taskInfo, zaveType, null, resolveDocType, issue.getIssueParts());
			performDownload(toDownload);
		} else {
			// Already on disk: mark it complete and readable without starting a task.
			final IssueKiosk issue = getIssueForID(issueId);
			if (issue != null) {
				issue.setGlobalDownloadProgress(100);
				issue.setFirstPartDownloadProgress(100);
				issue.setIsReadable(true);
				issue.setDownloadStarted(false);
			}
		}

		// Released on both branches, pairing with the lock in downloadShouldStart.
		TouchLocker.getInstance().unlock();
	}
	
	/**
	 * Create a {@link TaskInfo} for the issue
	 * @param issue used to create the {@link TaskInfo}
	 * @return {@link TaskInfo}
	 */
	private TaskInfo getTaskInfoDownloader(IssueKiosk issue) {
		Uri iconBitmapUriTmp = null;

		// get the issue cover bitmap
		Point coverSize = new Point(IssueGridSizeManager.getInstance(_context).getItemWidth(), IssueGridSizeManager.getInstance(_context).getItemHeight());
		String coverUrl = CoverManager.getInstance(_context).getCoverURL(issue, coverSize);
		String coverIdentifier = CoverManager.getInstance(_context).getCoverID(issue, coverSize);

		// Cache identifier of the cover with its shadow processor
		final String coverUrlCacheIdentifier = AsyncImageView.getBitmapIdentifier(coverUrl, coverIdentifier, CoverManager.buildShadowImageProcessor(_context));

		// Looks up the cover under the same identifier AsyncImageView used with the shadow
		// processor. If it is not cached, the bitmap is null and so is the notification icon.
		Bitmap iconBitmap = getThumbBitmap(_context, GDUtils.getImageCache(_context).get(coverUrlCacheIdentifier));

		// Prepare intent which is triggered if the notification is selected
		Intent mainTabIntent = new Intent(_context, KioskMainTabActivity.class);
		mainTabIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		mainTabIntent.putExtra(KioskMainTabActivity.EXTRA_TAB, KioskBaseActivity.SECTION_ID_LIBRARY);

		return new TaskInfo(issue.getId(), com.ralvavan.stats.R.drawable.ic_launcher, iconBitmap, iconBitmapUriTmp, mainTabIntent, null, null,
				_context.getString(R.string.afdptek_notif_persistent_title), issue.getName(), issue.getName(),
				_context.getString(R.string.afdptek_notif_success_txt), issue.getName(), _context.getString(R.string.afdptek_notif_failed_txt),
				issue.getName(), _context.getString(R.string.afdptek_notif_failed_txt));
	}

	/**
	 * Get downSampled {@link Bitmap}
	 *
	 * @param context
	 * @param originalBitmap
	 * @return Downsampled {@link Bitmap}
	 */
	protected Bitmap getThumbBitmap(Context context, Bitmap originalBitmap) {
		Bitmap bitmap = null;
		if (originalBitmap != null) {
			int size = Pixels.convertDipsToPixels(context, 50);
			// The height keeps the aspect ratio, with integer truncation. For example, at a
			// density where 50 dp is 100 px, a 400x600 cover becomes 100x150.
			bitmap = Bitmap.createScaledBitmap(originalBitmap, size, originalBitmap.getHeight() * size / originalBitmap.getWidth(), true);
		}
		return bitmap;
	}

	/**
	 * Delete {@link IssueKiosk} content from SDCard<br>
	 * Set flag delete to true before delete action and to false after
	 *
	 * @param issue
	 */
	private void deleteIssueFromSDCard(final IssueKiosk issue, final Runnable onDone) {
		issue.setDeleting(true);
		performContentChanged();
		// Files are deleted off the calling thread; the flag updates and onDone are posted back
		// through sHandler.
		Thread deletedIssueThread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Requires the application object to be a KioskApplication.
				KioskApplication applicationContext = (KioskApplication) _context.getApplicationContext();
				FileUtils.deleteDirectory(KioskConstants.buildIssueFilePath(applicationContext, issue.getId()));

				sHandler.post(new Runnable() {

					@Override
					public void run() {
						issue.setIsReadable(false);
						issue.setRead(false);
						issue.setReadDate(null);
						// Pairs with the lock taken in deleteContentsForIssue.
						TouchLocker.getInstance().unlock();
						issue.setDeleting(false);
						performContentChanged();
						if (onDone != null) {
							onDone.run();
						}
					}
				});
			}
		});
		// 4 is one below Thread.NORM_PRIORITY.
		deletedIssueThread.setPriority(4);
		deletedIssueThread.start();
	}

	private void deleteIssueFromSDCard(final IssueKiosk issue) {
		deleteIssueFromSDCard(issue, null);
	}

	private void performErrorKioskKitHappened(ConnectionError error) {
		if (_kioskContentlistener != null) {
			_kioskContentlistener.onErrorKioskKitHappened(error);
		}
	}

	/**
	 * Broadcast content change to graphic contents
	 */
	public void performContentChanged() {
		if (_kioskContentlistener != null) {
			_kioskContentlistener.onKioskContentChanged();
		}
	}

	/**
	 * Broadcast read issue when reader should start
	 *
	 * @param issue
	 */
	public void performStartReader(IssueKiosk issue) {
		if (_kioskContentlistener != null) {
			_kioskContentlistener.readerShouldStart(issue);
		}
		if (_kioskListeners != null) {
			for (KioskListener l : _kioskListeners) {
				l.onRead(issue);
			}
		}
	}

	/**
	 * Delete the contents of the issue
	 *
	 * @param issue
	 */
	public void deleteContentsForIssue(final IssueKiosk issue) {
		TouchLocker.getInstance().lock();
		deleteIssueFromSDCard(issue, null);
	}

	public void deleteContentsForIssue(final IssueKiosk issue, final Runnable onDone) {
		TouchLocker.getInstance().lock();
		deleteIssueFromSDCard(issue, onDone);		
	}

	@Override
	public void onBackgroundClicked(View v, IssueKiosk issue) {
		if(_kioskContentlistener != null) {
			_kioskContentlistener.shouldDisplayIssue(issue);
		}
	}

	@Override
	public void onReadButtonClicked(View v, final IssueKiosk issue) {
		if (Internet.checkInternetConnection(_context)) {
			TouchLocker.getInstance().lock();
			// We check that a new version is not comming for this issue.

			// Make the request to retrieve the Zave.
			_kkcontroller.requestSourceForIssue(issue.getId(), null, new SourceIssueListener() {

				@Override
				public void onIssueSourceFinished(String issueId, String source, String hash, String kind, ConnectionError error, List<ZavePart> parts) {
					// Released as soon as the source reply arrives, before any branch that might
					// lock again.
					TouchLocker.getInstance().unlock();
					if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
						// We check the previous hash stored for this issueId.
						String lastHash = SettingsManager.getIssueHash(_context, issueId);

						if (lastHash != null && !hash.equals(lastHash)) {
							IssueKiosk toDownload = getIssueForID(issueId);
							toDownload.setIssueParts(parts);
							performShowDownloadAVEVersionDialog(source, issueId, hash, kind);
							performContentChanged();
						} else {
							// Cancel the notification for this issue
							NotificationManager notificationManager = (NotificationManager) v.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
							// Removes only a notification posted with the issue id as tag and id
							// 0.
							notificationManager.cancel(issue.getId(), 0);
							// Both steps can run: a readable but unfinished issue starts
							// downloading and also opens in the reader.
							if (!issue.isDownloading() && !issue.isDownloaded()) {
								downloadShouldStart(issue);
							}
							if (issue.isReadable()) {
								performStartReader(issue);
							}
						}
					} else {
						// Cancel the notification for this issue
						NotificationManager notificationManager = (NotificationManager) v.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.cancel(issue.getId(), 0);
						// When the source request fails, the reader still opens with whatever is
						// stored locally.
						performStartReader(issue);
					}
				}
			});
		} else {
			// Offline: no version check; the reader opens with local content.
			performStartReader(issue);
		}
	}

	@Override
	public void onDeleteButtonClicked(View v, IssueKiosk issue) {
		deleteContentsForIssue(issue);
		// The flags are cleared at once, while the files are deleted on a background thread.
		issue.setIsDownloaded(false);
		issue.setIsReadable(false);
	}

	@Override
	public void onDownloadCancelButtonClicked(View v, final IssueKiosk issue) {
		// The task id is read now and used later, when the user confirms in the dialog.
		final long taskID = ZaveDownloadManager.getInstance(v.getContext()).getDownloadTaskIDForIssueID(issue.getId());
		performShowCancelDownloadDialog(issue, taskID);
	}

	@Override
	public void onDownloadButtonClicked(View v, IssueKiosk issue) {
		downloadShouldStart(issue);
	}

	@Override
	public void onBuyButtonClicked(View v, final IssueKiosk issue) {
		TouchLocker.getInstance().lock();

		// buyIssue returns an immediate error; the purchase result may arrive later through the
		// listener. The lock is released here only for an immediate error, otherwise in the
		// purchase callbacks.
		ConnectionError connectionError = _kkcontroller.buyIssue(v.getContext(), issue, new KioskKitPurchaseListener() {

			@Override
			public void onPurchaseCompleted(String requestId, String productId) {
				KioskController.this.onIssuePurchaseSuccess(requestId, productId, issue);
			}

			@Override
			public void onPurchaseFailed(String requestId, ConnectionError errorType, boolean errorMessageAlreadyShown) {
				KioskController.this.onIssuePurchaseFailed(requestId, errorType, errorMessageAlreadyShown, issue);
			}
		});

		performContentChanged();

		if (connectionError.getType() != ConnectionError.ConnectionErrorType.NoError) {
			TouchLocker.getInstance().unlock();
			performErrorKioskKitHappened(connectionError);
		}
	}

	@Override
	public void canRemoveDataForIssue(List<Issue> issues) {
		for (Issue issue : issues) {
			IssueKiosk issueKiosk = getIssueForID(issue.getId());
			// An issue not in the displayed list still has its content removed.
			if (issueKiosk == null) {
				issueKiosk = new IssueKiosk(issue);
			}
			deleteContentsForIssue(issueKiosk);
			issueKiosk.setIsDownloaded(false);
			issueKiosk.setIsReadable(false);
		}
	}

	/**************************
	 * KioskKit Listener BEGIN
	 ***************************/
	@Override
	public void onLoginCompleted(KioskKitController kkcontroller) {

	}

	@Override
	public void onLoginFailed(KioskKitController kkcontroller, ConnectionError error) {
		performContentChanged();
		// The offline flag is static, so it survives a rebuilt controller; only resetOnlineState
		// clears it. The error is forwarded in every case.
		if (error.getType() == ConnectionError.ConnectionErrorType.NoConnectionError && (IKNOW_IM_OFFLINE == false)) {
			// Remember that the user is offline.
			IKNOW_IM_OFFLINE = true;
		} else if (IKNOW_IM_OFFLINE == true && error.getType() == ConnectionError.ConnectionErrorType.NoConnectionError) {
			// Already known offline; the error is still forwarded below.
		}
		performErrorKioskKitHappened(error);
	}

	@Override
	public void onIssueListUpdated(KioskKitController kkcontroller) {
		// Retrieve All Issues
		updateIssuesFromDB(new OnIssuesUpdated() {

			@Override
			public void onIssuesUpdated(List<IssueKiosk> issues) {
				performContentChanged();
				// Releases the touch lock once the refreshed lists are in place.
				TouchLocker.getInstance().unlock();
			}
		});
	}

	@Override
	public void onIssueContentUpdated(KioskKitController kkcontroller, Issue issue) {

	}

	@Override
	public void onError(KioskKitController kkcontroller, ConnectionError error) {
		TouchLocker.getInstance().unlock();
		performErrorKioskKitHappened(error);
	}

	/**************************
	 * KioskKit Listener END /
	 ***************************/
	/**
	 * If issue is not null, update readable state and broadcast changes
	 */
	@Override
	public void onFirstPartCompleted(String issueID, boolean hasMultiplesPart) {
		IssueKiosk issue = getIssueForID(issueID);
		if (issue != null) {
			issue.setIsReadable(true);
			performContentChanged();
		}
	}

	/**
	 * If issue is not null, update download progress and broadcast changes
	 */
	@Override
	public void onProgressChanged(String issueId, int globalDownloadProgress, int firstPartDownloadProgress) {
		IssueKiosk issue = getIssueForID(issueId);
		if (issue != null) {
			issue.setDownloadStarted(true);
			issue.setDownloading(true);
			issue.setFirstPartDownloadProgress(firstPartDownloadProgress);
			issue.setGlobalDownloadProgress(globalDownloadProgress);
			if (firstPartDownloadProgress == 100) {
				issue.setIsReadable(true);
			}
		}

		// Progress values are stored on every call, but the content-changed broadcast is sent at
		// most once per REFRESH_MIN_DELAY ms. The timer starts at 0, so the first call always
		// broadcasts. With calls at 0, 1500 and 2100 ms after that, only the one at 2100
		// broadcasts. onCompleted broadcasts without this limit.
		long currentTime = System.currentTimeMillis();
		if (currentTime - refreshFrequenceTimer > REFRESH_MIN_DELAY) {
			refreshFrequenceTimer = currentTime;
			performContentChanged();
		}
	}

	/**
	 * If issue is not null, reset download
	 */
	@Override
	public void onCanceled(String issueId) {
		final IssueKiosk issue = getIssueForID(issueId);
		// The stored hash is cleared only if nothing is readable yet. Once the first part is
		// readable, later version checks still compare against the kept hash.
		if (issue != null && !issue.isReadable()) {
			SettingsManager.addIssueHash(_context, issue.getId(), null);
		}
		resetDownload(issueId);
	}

	/**
	 * Marks the completed issue (or the issue of a completed preview download) as downloaded and broadcasts changes.
	 */
	@Override
	public void onCompleted(String issueID) {
		IssueKiosk issue = getIssueForID(issueID);
		// Explode PREVIEW_ID for preview download
		if (issue == null) {
			// split takes a regular expression, and the suffix has no special characters. For
			// example, "abc-preview" gives ["abc"], and an id equal to "-preview" gives [""],
			// which is rejected below.
			String[] separated = issueID.split(SUFFIX_PREVIEW_ID);
			String issueId = null;
			if (separated.length > 0) {
				issueId = separated[0];
			}

			if (!StringUtils.isNullOrEmpty(issueId)) {
				issue = getIssueForID(issueId);
			}
		}

		if (issue != null) {
			issue.setDownloadStarted(false);
			issue.setDownloading(false);
			issue.setDownloadCancelling(false);
			issue.setDownloadPreview(false);
			issue.setFirstPartDownloadProgress(100);
			issue.setGlobalDownloadProgress(100);
			issue.setIsDownloaded(true);
			issue.setIsExtracting(false);
		}
		performContentChanged();
	}

	/**
	 * If issue is not null, reset download
	 */
	@Override
	public void onExceptionOccurred(String issueID, Exception ex) {
		final IssueKiosk issue = getIssueForID(issueID);
		if (issue != null) {
			// Unlike onCanceled, the stored hash is always reset here, even when part of the issue
			// is readable.
			SettingsManager.addIssueHash(_context, issue.getId(), null);
		}

		resetDownload(issueID);

		boolean isCancellationMessage = false;
		if (ex != null) {
			isCancellationMessage = ex instanceof CancellationException;
		}
		if (!isCancellationMessage && _kioskContentlistener != null) {
			_kioskContentlistener.onErrorHappened(_context.getString(R.string.afdptek_notif_failed_txt));
		}
	}

	public static void resetOnlineState() {
		IKNOW_IM_OFFLINE = false;
	}

	public void setKioskDialogListener(KioskDialogListener kioskDialogListener) {
		this._kioskDialogListener = kioskDialogListener;
	}

	public void performShowInfoDialog(int resourceIconID, String title, String content, DialogUtils.SimpleQuestionListener dialogListener) {
		// Without a dialog listener the dialog, and any action tied to it, is silently dropped.
		if (_kioskDialogListener != null) {
			_kioskDialogListener.showInfoDialog(resourceIconID, title, content, dialogListener);
		}
	}

	/**
	 * Shows a dialog announcing a new version is available.
	 *
	 * @param source
	 * @param issueId
	 * @param hash
	 * @param kind
	 */
	public void performShowDownloadAVEVersionDialog(final String source, final String issueId, final String hash, final String kind) {
		final IssueKiosk issue = getIssueForID(issueId);
		// Here the kind must equal "MULTI_PART" exactly, unlike the case-insensitive check in
		// performDownload. getKind() must not be null. A multipart issue that is not fully
		// downloaded gets a one-way notice rather than a choice.
		if (issue.getKind().equals("MULTI_PART") && !issue.isDownloaded()) {
			DialogUtils.showSimpleDialog(_context, 0, _context.getString(R.string.afdptek_dialog_title_information),
					_context.getString(R.string.afdptek_dialog_text_new_pdl_version), new Runnable() {

						@Override
						public void run() {
							// The old contents are deleted first and the download starts only in
							// the deletion callback, so the new Zave is not written into a
							// directory that is still being removed.
							deleteContentsForIssue(issue, new Runnable() {

								@Override
								public void run() {
									// Start downloading the new Zave
									performDownload(source, issueId, hash, kind);
								}
							});
						}
					});
		} else {
			performShowInfoDialog(android.R.drawable.ic_dialog_info, _context.getString(R.string.afdptek_dialog_title_information),
					_context.getString(com.ralvavan.stats.R.string.a_new_version_is_now_available__would_you_like_to_update_it__), new DialogUtils.SimpleQuestionListener() {

						@Override
						public void dialogResponse(boolean positive, Object tag) {
							if (positive) {
								deleteContentsForIssue(issue, new Runnable() {

									@Override
									public void run() {
										// Start downloading the new Zave
										performDownload(source, issueId, hash, kind);
									}
								});
							} else {
								// Declining keeps the current local version and opens it.
								performStartReader(issue);
							}
						}

						@Override
						public void dialogCancelled(Object tag) {
						}
					});
		}
	}

	/**
	 * Shows a confirmation dialog asking the user if she really wants or not to cancel the download process.
	 *
	 * @param issue
	 * @param taskID
	 */
	public void performShowCancelDownloadDialog(final IssueKiosk issue, final long taskID) {
		performShowInfoDialog(android.R.drawable.ic_dialog_alert, this._context.getString(R.string.afdptek_dialog_title_warning),
				this._context.getResources().getString(R.string.afdptek_dialog_text_cancel_download), new DialogUtils.SimpleQuestionListener() {

					@Override
					public void dialogCancelled(Object tag) {
					}

					@Override
					public void dialogResponse(boolean positive, Object tag) {
						if (positive) {
							TasksManagerProxy proxy = TasksManagerProxy.getInstance(_context);
							proxy.find(taskID, new TasksManagerProxy.SearchTaskRequestListener() {

								@Override
								public void onTaskRequestReturned(Task<?, ?, ?> res) {
									if (res != null) {
										// Only the local progress is reset here; the download
										// manager's onCanceled callback resets the remaining
										// flags.
										res.head().cancel(false);
										issue.setFirstPartDownloadProgress(0);
										issue.setGlobalDownloadProgress(0);
										issue.setDownloadCancelling(true);

										performContentChanged();
									}
								}
							});
						}
					}
				});
	}

	/**
	 * Unbind ZaveDownloadManager Listener.
	 */
	public void removeListeners() {
		ZaveDownloadManager downloadManager = ZaveDownloadManager.getInstance(_context);
		downloadManager.removeListener(this);
	}

	public void unbindResources() {
		// After this, getInstance builds a new controller, and this one no longer hears KioskKit.
		_kkcontroller.removeKioskKitControllerListener(this);
		_kkcontroller.removeKioskKitSubscriptionsListener(this);
		_context = null;
	}

	/**
	 * Sets the content listener.
	 *
	 * @param listener
	 */
	public void setKioskContentListener(KioskContentListener listener) {
		_kioskContentlistener = listener;
	}

	public List<IssueKiosk> getAcquiredIssues() {
		// Returns the live list. A database refresh clears and refills it in place.
		return _acquiredIssues;
	}

	public List<IssueKiosk> getSellingIssues() {
		return _sellingIssues;
	}

	/**
	 * Reset all issues which have their buying flag to true.
	 */
	public void resetBuyingStates() {
		HashMap<String, Object> buyingState = new HashMap<String, Object>();
		// This map is the filter passed to getIssues together with -1.
		buyingState.put("buyingState", true);

		List<Issue> buyingIssues = _kkcontroller.getIssues(-1, buyingState);
		// The lock is released before the buying flags are reset.
		TouchLocker.getInstance().unlock();

		if (!buyingIssues.isEmpty()) {
			for (Issue i : buyingIssues) {
				i.setBuying(false);
				_kkcontroller.saveIssue(i);
			}
		}
	}

	/**
	 * Broadcast Subscription changes to Subscription tab.
	 */
	@Override
	public void onSubscriptionsUpdated() {
		performSubscriptionUpdated("");
	}

	/**
	 * Return true if the magazine contains a Subscription.
	 *
	 * @return true if magazine has Subscription(s)
	 */
	public boolean hasSubscriptions() {
		return _kkcontroller.hasSubscriptions();
	}

	/**
	 * Get a {@link Product} Object representing the Subscription by it's SKU.
	 *
	 * @param sku
	 *            : Subscription SKU
	 * @return {@link Product} Object representing the Subscription by it's SKU.
	 */
	public Product getSubscriptionBySku(String sku) {
		Product res = null;
		List<Title> titles = _kkcontroller.getTitles();

		for (Title title : titles) {
			List<Product> products = title.getProducts();

			for (Product product : products) {
				// Products with a null SKU are skipped. When several share the SKU, the last one
				// found is returned.
				if (product != null && product.getSku() != null && product.getSku().contentEquals(sku)) {
					res = product;
				}
			}
		}

		return res;
	}

	private void onIssuePurchaseFailed(String requestId, ConnectionError errorType, boolean errorMessageAlreadyShown, Issue issue) {
		performIssuePurchaseFailed(issue, requestId);
		TouchLocker.getInstance().unlock();
		if (issue != null) {
			issue.setBuying(false);

			performContentChanged();
		}

		if (errorType.getType() == ConnectionError.ConnectionErrorType.IssueAlreadyBoughtError) {
			TouchLocker.getInstance().lock();
			// Here _context is cast to Activity, so this branch needs updateContext to have set an
			// Activity. The application context stored by the constructor would fail the cast. The
			// touch lock stays held until the restore finishes.
			RestoreManager.getInstance(_context).startRestore((Activity) _context,
					_context.getString(R.string.afdptek_restore_issue_already_bought, RestoreManager.getInstance(_context).getMarketName()),
					new RestoreManager.RestoreListener() {

						@Override
						public void onRestoreFinished() {
							TouchLocker.getInstance().unlock();
						}
					});
		} else if (errorType.getType() != ConnectionError.ConnectionErrorType.UserCancelNoError
				&& errorType.getType() != ConnectionError.ConnectionErrorType.SubscriptionAlreadyBoughtError && !errorMessageAlreadyShown) {
			performErrorKioskKitHappened(errorType);
		}
	}

	private void onIssuePurchaseSuccess(String requestId, String productId, Issue issue) {
		TouchLocker.getInstance().unlock();

		// issue was not available, We just add it to acquiredIssues.
		IssueKiosk issueKiosk = getIssueForID(productId);
		if (issueKiosk != null) {
			issueKiosk.setBuying(false);
			issueKiosk.setAcquired(true);

			// Add Issue to acquiredIssues in case of user switching tabs just
			// after payment before performContentChanged.
			_acquiredIssues.add(issueKiosk);

			performIssuePurchaseSuccess(issueKiosk, requestId);

			// Start Download kind is known.
			downloadShouldStart(issueKiosk);

			performContentChanged();
		} else {
			// Issue was not available, we need to have it's data from DB.
			final IssueKiosk issueKioskWrapper = new IssueKiosk(_kkcontroller.getIssue(productId));

			updateIssuesFromDB(new OnIssuesUpdated() {

				@Override
				public void onIssuesUpdated(List<IssueKiosk> issues) {
					performIssuePurchaseSuccess(issueKioskWrapper, requestId);

					// Start Download kind is known.
					downloadShouldStart(issueKioskWrapper);

					performContentChanged();
				}
			});
		}
	}

	private void saveIssuesKind(String issueId, String issueKind) {
		if (issueId != null && issueKind != null && !_issuesKinds.containsKey(issueId)) {
			// The first kind seen for an id is kept. The map lives only in memory.
			_issuesKinds.put(issueId, issueKind);
		}
	}

	public String getIssueKind(String issueId) {
		// Returned when no kind was recorded for the id.
		String issueKind = ConnectionHelper.KIND_DEFAULT;
		if (issueId != null && _issuesKinds.containsKey(issueId)) {
			issueKind = _issuesKinds.get(issueId);
		}
		return issueKind;
	}

	private void resetDownload(String issueID) {
		// The readable and preview flags are left unchanged.
		final IssueKiosk issue = getIssueForID(issueID);
		if (issue != null) {
			issue.setDownloadStarted(false);
			issue.setDownloading(false);
			issue.setDownloadCancelling(false);
			issue.setGlobalDownloadProgress(0);
			issue.setIsDownloaded(false);
		}
		performContentChanged();
	}

	/**
	 * Listener used to signal the UI that issues are refreshed
	 */
	private interface OnIssuesUpdated {

		void onIssuesUpdated(List<IssueKiosk> issues);
	}

}
