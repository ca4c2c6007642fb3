/*
 * An Activity that drives ConnectionHelper by hand and logs what comes back. onCreate shows a
 * full-screen ImageView and fetches the helper singleton. It then initializes the helper from a
 * certificate file on external storage. Only when the initialization callback reports success does
 * it connect with the activity as its ConnectionListener and run launchTests. Results arrive
 * through the ConnectionListener methods. Most of them log the error message or do nothing; a
 * successful connection triggers further source and title requests, and an issue preview bitmap is
 * shown in the view.
 */
package com.ralvavan.dp.connection.test;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.zave.ZavePart;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * Implementing ConnectionListener lets the activity pass itself to connect and
 * subscribeToNotifications as the receiver of their results.
 */
public class TestActivity extends Activity implements ConnectionListener {

	private final static String TAG = "DPConnection";

	/**
	 * The activity's only content view; onIssuePreviewFinished puts preview bitmaps into it.
	 */
	ImageView view;

	public class Hashes {
		private String hash = "";
		private String hashUBIH = "";

		Hashes() {
		};

		Hashes(String hash, String hashUB) {
			this.hash = hash;
			this.hashUBIH = hashUB;
		}
	}

	/**
	 * Stays null until onCreate fetches the singleton; every test method and callback reads it.
	 */
	ConnectionHelper dpConnect = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (Debug.LOGENABLED) {
			Log.i(TAG, "onCreate");
		}
		view = new ImageView(TestActivity.this);
		// FILL_PARENT in both dimensions makes the image view take the whole screen.
		TableLayout.LayoutParams params = new TableLayout.LayoutParams(TableLayout.LayoutParams.FILL_PARENT,
				TableLayout.LayoutParams.FILL_PARENT);
		view.setLayoutParams(params);

		setContentView(view);

		dpConnect = ConnectionHelper.getInstance(this);

		// The helper is initialized from the file at this path under the external storage root.
		String path = Environment.getExternalStorageDirectory()
				+ "/myKiosk/certificat.aveapp";

		// Connecting and testing happen only inside this callback, so they wait for
		// initialization; when isInitialized is false nothing further runs.
		dpConnect.initialize(path,
				new OnConnectionHelperInitializedListener() {

					@Override
					public void onConnectionHelperInitialized(
							boolean isInitialized) {
						if (isInitialized) {
							dpConnect.connect(TestActivity.this);
							// The tests start right after connect is called, without waiting for
							// any connection callback.
							launchTests();
						}

					}
				});

	}

	/**
	 * Only the push-notification test is run from here.
	 */
	private void launchTests() {
		pushTests();
	}

	/**
	 * Signs in with fixed credentials, lists all titles, and then adds one issue to the account
	 * with fixed receipt and signature strings. These three requests are issued back to back. The
	 * per-title issue requests start only inside the titles callback.
	 */
	private void inAppTests() {
		Log.d(TAG, "inAppTests");
		dpConnect.connect("test@test.test", "1234",
				new OnConnectionEstablishedListener() {

					@Override
					public void onConnectionEtablished(ConnectionError error) {
						Log.d(TAG, "test " + error.getMessage());
					}
				}, true);
		dpConnect.getAllTitles(new AllTitlesListener() {

			@Override
			public void onAllTitlesFinished(List<TitleInfo> allTitles,
					ConnectionError error) {
				for (TitleInfo title : allTitles) {
					// new Date(0) is the start of the epoch; each title gets its own listener, and
					// that listener logs every issue id.
					dpConnect.getIssuesForTitle(title.getId(),
							new Date(0), ConnectionGlobals.IssueAvailability.All,
							new AllIssuesListener() {

								@Override
								public void onAllIssuesFinished(String titleId,
										List<IssueInfo> allIssues,
										ConnectionError error) {
									Log.i(TAG,
											"onAllIssuesFinished, error:"
													+ error.getMessage()
													+ " allIssues:"
													+ allIssues.size());
									for (IssueInfo info : allIssues) {
										Log.d(TAG, info.getId());
									}

								}
							});
				}
			}
		});

		String issueId = "9B21C53D3DD310D771A2C7B5AA82D3F6";
		String receipJson = "truc";
		String signature = "truc";
		dpConnect.addIssueToCurrentAccount(issueId, receipJson, signature,
				"3", true, new OnIssueAddedListener() {

					@Override
					public 
					void onIssueAdded(String issueId,
							ConnectionError error, String receipt) {
						Log.d(TAG, "onIssueAdded : error:\""
								+ error.getMessage() + "\" requestId:"
								+ receipt);
					}
				});
	}

	/**
	 * Requests the title list, then the issues of the first title only, with a null date; the
	 * results are ignored.
	 */
	private void accountTests() {
		dpConnect.getAllTitles(new AllTitlesListener() {

			@Override
			public void onAllTitlesFinished(List<TitleInfo> allTitles,
					ConnectionError error) {
				dpConnect.getIssuesForTitle(allTitles.get(0).getId(), null,
						ConnectionGlobals.IssueAvailability.All, new AllIssuesListener() {

							@Override
							public void onAllIssuesFinished(String titleId,
									List<IssueInfo> allIssues,
									ConnectionError error) {

							}

						});
			}
		});
	}

	private void pushTests() {
		String token = "";
		// The activity is the listener here, and its onNotificationSubscribed logs the returned
		// error message.
		dpConnect.subscribeToNotifications(token, null, this);
	}

	@Override
	public void onConnectionEtablished(ConnectionError error) {
		// Follow-up requests are sent only for NoError; every other error type ends the test
		// silently.
		if (error.getType() == ConnectionError.ConnectionErrorType.NoError) {
			// Asks for the source of one fixed issue id with an empty second argument and a null
			// third; the listener ignores the result.
			dpConnect.getSourceForIssue("730323899D7F4F5FA4801634405338DB", "",
					null, new SourceIssueListener() {

						@Override
						public void onIssueSourceFinished(String titleId,
								String source, String hash, String kind,
								ConnectionError error, List<ZavePart> parts) {
						}
					});
			dpConnect.getAllTitles(new AllTitlesListener() {

				@Override
				public void onAllTitlesFinished(List<TitleInfo> allTitles,
						ConnectionError error) {
					Log.e("Test", allTitles.toString());

				}

			});

		}
	}

	/**
	 * The account callbacks below only log the error message, each with its own label.
	 */
	@Override
	public void onAccountCreationFinished(ConnectionError error) {
		Log.e("DPConnect", "ConnectionHelperAccountCreationDidFinishWithError: "
				+ error.getMessage());
	}

	@Override
	public void onLookUpAccountFinished(ConnectionError error) {
		Log.e("DPConnect", "ConnectionHelperLookUpDidFinishWithError: "
				+ error.getMessage());

	}

	@Override
	public void onAccountLinked(ConnectionError error) {
		Log.e("DPConnect", "ConnectionHelperLinkDidFinishWithError: "
				+ error.getMessage());

	}

	 @Override
	 public void onAccountUnlinked(ConnectionError error) {
		 Log.e("DPConnect", "ConnectionHelperUnlinkDidFinishWithError: "
		 + error.getMessage());
	
	 }
	
	 /**
	  * Callbacks with empty bodies deliberately drop their results.
	  */
	 @Override
	 public void onAllCategoriesFinished(List<CategoryInfo> categories,
	 ConnectionError error) {
	
	 }
	
	 @Override
	 public void onIssuesForCategoriesFinished(List<IssueInfo> allIssues,
	 List<CategoryInfo> categories, HashMap<String, Object> sources,
	 ConnectionError error) {
	
	 }

	@Override
	public void onAllTitlesFinished(List<TitleInfo> allTitles,
			ConnectionError error) {
		Log.i("DPConnect", " error : " + error.getMessage());
	}

	 @Override
	 public void onAllIssuesFinished(String titleId, List<IssueInfo> allIssues,
	 ConnectionError error) {
	 }

	 @Override
	 public void onUserSubscriptionsFinished(String
	 titleId,
	 List<ProductInfo> subscriptions, ConnectionError error) {
	
	 }

	 @Override
	 public void onIssueSourceFinished(String issueId, String source,
	 String hash, String kind, ConnectionError error, List<ZavePart> parts) {
	
	 }
	 @Override
	 public void onIssueThumbFinished(HashMap<String, Object> issueInfo) {
	
	 }

	@Override
	public void onIssueMiniThumbFinished(HashMap<String, Object> issueInfo) {

	}

	@Override
	public void onIssuePreviewFinished(HashMap<String, Object> issueInfo) {
		 // The "image" entry is cast to Bitmap, so a value of any other type throws
		 // ClassCastException here.
		 view.setImageBitmap((Bitmap) issueInfo.get("image"));

	}

	@Override
	public void onIssueSummaryFinished(HashMap<String, Object> issueInfo) {

	}

	@Override
	public void onIssuesMetadataFinished(HashMap<String, Object> sources,
			ConnectionError error) {

	}

	@Override
	public void onNotificationSubscribed(ConnectionError error) {
		Log.d(TAG, "onSubscribed : " + error.getMessage());
	}

	@Override
	public void onNotificationUnsubscribed(ConnectionError error) {
		Log.d(TAG, "onUnsubscribed : " + error.getMessage());

	}

	@Override
	public void onTransactionRestored(ConnectionError error,
			String issueId) {

	}

}
