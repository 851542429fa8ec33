/*
 * Android screen for managing the document binder: it refreshes AIP data, downloads airport
 * charts, weather and NOTAMs, purges stored charts and opens the binder browser. Two background
 * channels report back to it. A local broadcast receiver handles AIP loader intents. A Messenger
 * bound to the chart loader service delivers its progress to IncomingHandler. Both set running
 * flags that, together with the list of pending async tasks, drive updateButtonsState, which
 * decides which controls are enabled. Sub-activities opened for subscription editing return
 * through onActivityResult, which resumes the refresh or download the user asked for. onResume
 * relies on the spinner field set in onLoadResources.
 */
package com.zalrito;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrito.db.AipLoader;
import com.zalrito.db.DataHelper;
import com.zalrito.docs.ChartsLoaderService;
import com.zalrito.docs.CreateDocListAsyncTask;
import com.zalrito.docs.DocType;
import com.zalrito.docs.NotamLoader;
import com.zalrito.docs.TafAndMetarLoader;
import com.zalrito.tools.AsyncTaskObserver;
import com.zalrito.utils.FileUtils;
import com.ixvovo.commons.application.CrashHandler;
import com.ixvovo.commons.dialogs.ActionDialogBuilder;
import com.ixvovo.commons.dialogs.SimpleMessageDialog;
import com.ixvovo.commons.log.Log;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;

public class ManageDocActivity extends FARootActivity {

	// Request codes for sub-activities
	public static final int ACT_RESULT_EDIT_AIP_SUBSCR = 0;
	/**
	 * Passed when opening the FIR subscription editor from downloadNotams; a RESULT_OK return
	 * starts the subscribed NOTAM download.
	 */
	public static final int ACT_RESULT_EDIT_FIR_AND_DOWNLOAD = 1;
	/**
	 * Passed from refreshAipData when no AIP subscription is stored; a RESULT_OK return starts the
	 * AIP loader straight away, with no confirmation dialog.
	 */
	public static final int ACT_RESULT_EDIT_AIP_AND_REFRESH = 2;

	// Selection on Spinner
	public static final int SEL_ALL_AIRPORTS = -1;
	/**
	 * Compared with the integer parsed from the download_charts_values array; any other parsed
	 * value is treated as a half width and passed on to CreateDocListAsyncTask.
	 */
	public static final int SEL_ROUTE_AIRPORTS = 0;

	/**
	 * Stores the spinner position, not its parsed value; onResume reads it with -1 meaning nothing
	 * has been saved yet.
	 */
	private static String AIRPORT_SEL_KEY = "airportSelection";

	private Spinner airportSelSpnr;
	private TextView airportsSelStatusTxt;

	/**
	 * BroadCastReceiver used for getting messages from the AIP loader...
	 * 
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		// Turns AIP loader broadcasts into the status layout, detail lines, the running flag and
		// user messages.
		@Override
		public void onReceive(Context context, Intent intent) {
			// The filter registered in onCreate uses this same action, so any other action is
			// logged and dropped.
			if (!intent.getAction().equals(AipLoader.class.getName())) {
				Log.e(ManageDocActivity.this,
						"Received unexpected message with action %s... Ignored.",
						intent.getAction());
				return;
			}

			// The state block runs when the intent carries an explicit running flag, or when any
			// AIP intent arrives while the loader is believed idle; such an intent counts as proof
			// that it runs. Example: the flag is false and an intent carries only
			// AipCurrentProgress, so the flag becomes true, the layout is shown and the buttons
			// are disabled, and then the progress line below is filled in.
			if (intent.hasExtra("AipLoaderIsRunning")
					|| !ManageDocActivity.this.isAipLoaderRunning) {
				if (intent.hasExtra("AipLoaderIsRunning")) {
					ManageDocActivity.this.isAipLoaderRunning = intent
							.getBooleanExtra("AipLoaderIsRunning",
									ManageDocActivity.this.isAipLoaderRunning);
				} else {
					ManageDocActivity.this.isAipLoaderRunning = true;
				}
				// When the loader is running, the layout is shown with all three detail lines
				// hidden; the steps below show again only the lines this intent carries.
				if (ManageDocActivity.this.isAipLoaderRunning) {
					findViewById(R.id.manageDocBinderAipLoaderStatusLyt)
							.setVisibility(View.VISIBLE);
					findViewById(R.id.manageDocBinderAipLoaderProgressTxt)
							.setVisibility(View.GONE);
					findViewById(R.id.manageDocBinderAipLoaderErrorTxt)
							.setVisibility(View.GONE);
					findViewById(R.id.manageDocBinderAipLoaderCurrentTxt)
							.setVisibility(View.GONE);
				} else {
					findViewById(R.id.manageDocBinderAipLoaderStatusLyt)
							.setVisibility(View.GONE);
				}
				updateButtonsState();
			}

			// Each detail line is only ever shown here, never hidden, so its text stays until the
			// state block next resets the layout.
			TextView txt = (TextView) findViewById(R.id.manageDocBinderAipLoaderCurrentTxt);
			if (intent.hasExtra("AipCurrentAction")) {
				txt.setVisibility(View.VISIBLE);
				txt.setText(intent.getCharSequenceExtra("AipCurrentAction"));
			}
			txt = (TextView) findViewById(R.id.manageDocBinderAipLoaderProgressTxt);
			if (intent.hasExtra("AipCurrentProgress")) {
				txt.setVisibility(View.VISIBLE);
				txt.setText(intent.getCharSequenceExtra("AipCurrentProgress"));
			}
			txt = (TextView) findViewById(R.id.manageDocBinderAipLoaderErrorTxt);
			if (intent.hasExtra("AipError")) {
				txt.setVisibility(View.VISIBLE);
				txt.setText(intent.getCharSequenceExtra("AipError"));
			}
			if (intent.hasExtra("AipMessageUser")) {

				// A type of 0 shows a toast; any other value, or a missing type (which defaults to
				// 2), shows a modal dialog.
				int messageType = intent.getIntExtra("AipMessageType", 2);

				switch (messageType) {
				case 0:
					// Toast message
					Toast.makeText(ManageDocActivity.this,
							intent.getStringExtra("AipMessageUser"),
							Toast.LENGTH_LONG).show();
					break;
				default:
					String title = getString(R.string.updating_AIP);
					title = getString(R.string.error_updating_AIP);
					String message = intent.getStringExtra("AipMessageUser");
					String button = getString(R.string.ok);
					// The dialog is skipped while the activity is finishing. A failure to show it
					// is logged and reported through CrashHandler instead of propagating out of
					// onReceive.
					if (!ManageDocActivity.this.isFinishing()) {
						try {
							SimpleMessageDialog
									.show(ManageDocActivity.this,
											R.drawable.icon, title, message,
											button);
						} catch (Exception e) {
							String errMesssage = String
									.format("Got %s %s while displaying error message [%s}",
											e.getClass().getSimpleName(),
											e.getMessage(), message);
							Log.e(ManageDocActivity.this, e, message);
							CrashHandler.sendHandledException(
									"DIALOG_SHOW_EXCEPTION", errMesssage, e);
						}
					}
					break;
				}
			}

		}

	};

	/*
	 * Loader service interface object
	 */
	private Messenger loaderServiceMsngr = null;

	private ServiceConnection loaderServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Kept so that downloadAirportCharts can send the abort request; it is cleared on
			// disconnect and after a RemoteException there.
			ManageDocActivity.this.loaderServiceMsngr = new Messenger(service);
			try {
				// Register this activity as a client of the service
				Message msg = Message.obtain(null, 1, 1, 0);
				// replyTo routes the service's replies to IncomingHandler through the messenger
				// field.
				msg.replyTo = ManageDocActivity.this.messenger;
				ManageDocActivity.this.loaderServiceMsngr.send(msg);
			} catch (RemoteException e) {
				// Nothing to do, service have crashed...
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// While this is null, abort clicks are skipped until the service is bound again.
			ManageDocActivity.this.loaderServiceMsngr = null;
		}

	};

	/**
	 * Set by the chart service's first name or size message and cleared by its finished or aborted
	 * message; while true, only the download/stop button stays enabled.
	 */
	private boolean isChartLoaderRunning = false;

	/**
	 * Updated from AIP loader broadcasts; while true, every control is disabled.
	 */
	private boolean isAipLoaderRunning = false;

	/**
	 * Tasks started from this screen that have not yet reported finishing; any entry disables
	 * every control. Observers remove their own task, and onDestroy cancels whatever is left.
	 */
	private ArrayList<AsyncTask<Void, Integer, Boolean>> currentAsyncTasks = new ArrayList<AsyncTask<Void, Integer, Boolean>>();

	/**
	 * Handler of incoming messages from the chart loader service.
	 */
	class IncomingHandler extends Handler {
		/**
		 * Only what == 2 is handled. arg1 selects the event and obj carries its text as a String.
		 */
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2: // real time message
				switch (msg.arg1) {
				case 1: // current document name
					findViewById(R.id.manageDocBinderDownloadProgressLyt)
							.setVisibility(View.VISIBLE);
					TextView filenameLbl = (TextView) findViewById(R.id.manageDocBinderFilenameProgressLbl);
					filenameLbl.setText((String) msg.obj);
					TextView sizeLbl = (TextView) findViewById(R.id.manageDocBinderFileSizeProgressLbl);
					// Cleared so the previous document's size is not shown next to the new name.
					sizeLbl.setText("");
					// Name and size messages each set the running flag once, which also covers a
					// download already in progress when onResume rebinds.
					if (!isChartLoaderRunning) {
						isChartLoaderRunning = true;
						updateButtonsState();
					}
					break;
				case 2: // current document size
					findViewById(R.id.manageDocBinderDownloadProgressLyt)
							.setVisibility(View.VISIBLE);
					TextView txt = (TextView) findViewById(R.id.manageDocBinderFileSizeProgressLbl);
					txt.setText((String) msg.obj);
					if (!isChartLoaderRunning) {
						isChartLoaderRunning = true;
						updateButtonsState();
					}
					break;
				case 3: // error
					// The error label stays visible after the finished message; only a new
					// successful list build in downloadAirportCharts hides it.
					findViewById(R.id.manageDocBinderDownloadChartErrorLbl)
							.setVisibility(View.VISIBLE);
					TextView errorLbl = (TextView) findViewById(R.id.manageDocBinderDownloadChartErrorLbl);
					errorLbl.setText((String) msg.obj);
					break;
				case 4: // finished
					findViewById(R.id.manageDocBinderDownloadProgressLyt)
							.setVisibility(View.GONE);
					// Unbinding throws IllegalArgumentException when this connection is not bound.
					// That case is logged and ignored so the flag, the buttons and the label are
					// still reset.
					try {
						ManageDocActivity.this
								.unbindService(loaderServiceConnection);
					} catch (java.lang.IllegalArgumentException exception) {
						Log.e(this,
								"Got %s (%s) when undinding (\"MSG_FINISHED\" but it seems no service is registered)... Ignoring.",
								exception.getClass().getSimpleName(),
								exception.getMessage());
					}
					isChartLoaderRunning = false;
					updateButtonsState();
					Button downloadButton = (Button) findViewById(R.id.manageDocBinderDownloadChartsBtn);
					downloadButton.setText(R.string.download);
					break;
				case 5: // aborted
					// Shows the service's reason in an OK dialog and clears the running flag.
					showOkDialog(getString(R.string.chart_download_aborted),
							(String) msg.obj);
					isChartLoaderRunning = false;
					updateButtonsState();
					break;
				case 6: // message to display
					showOkDialog(getString(R.string.chart_download_msg),
							(String) msg.obj);
					break;
				default:
					super.handleMessage(msg);
				}
				break;
			default:
				super.handleMessage(msg);
			}
		}
	}

	/**
	 * Message handler for incoming packages from the chart loader service.
	 */
	final Messenger messenger = new Messenger(new IncomingHandler());

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		menuResourceId = R.menu.doc_binder_mngmt_menu;
		preferenceScreenResourceId = R.xml.doc_management_pref_screen;
		// Registered here and unregistered in onDestroy, so AIP broadcasts keep being handled
		// between pause and resume for as long as the activity exists.
		LocalBroadcastManager.getInstance(this).registerReceiver(
				broadcastReceiver, new IntentFilter(AipLoader.class.getName()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		SharedPreferences settings = getPreferences(0);
		// Restores the position saved by the selection listener; when the position changes, the
		// listener runs again and refreshes the status text.
		int pos = settings.getInt(AIRPORT_SEL_KEY, -1);
		if (pos != -1) {
			this.airportSelSpnr.setSelection(pos, true);
		}

		// Both progress layouts start hidden. The chart layout comes back with the bound service's
		// next name or size message, and the AIP layout only through the receiver's state block.
		findViewById(R.id.manageDocBinderDownloadProgressLyt).setVisibility(
				View.GONE);
		findViewById(R.id.manageDocBinderAipLoaderStatusLyt).setVisibility(
				View.GONE);
		// When the service's static flag shows a download in progress, the activity rebinds so it
		// keeps receiving progress and can send the abort request, and the button becomes a stop
		// button.
		if (ChartsLoaderService.isRunning) {
			Button downloadChartsBtn = (Button) findViewById(R.id.manageDocBinderDownloadChartsBtn);
			this.bindService(new Intent(ManageDocActivity.this,
					ChartsLoaderService.class), loaderServiceConnection,
					Context.BIND_AUTO_CREATE);
			downloadChartsBtn.setText(R.string.stop_download);
		}
		updateButtonsState();
	}

	@Override
	protected void onDestroy() {
		Log.v(this, "Destroying...");
		// Remaining tasks are cancelled with interruption allowed; the list itself is not cleared.
		if (!this.currentAsyncTasks.isEmpty()) {
			Log.w(this, "There are still %d tasks running... Killing them!",
					this.currentAsyncTasks.size());
			for (AsyncTask<Void, Integer, Boolean> task : this.currentAsyncTasks) {
				Log.w(this, "    -> Killing %s", task.getClass()
						.getSimpleName());
				task.cancel(true);
			}
		}
		LocalBroadcastManager.getInstance(this).unregisterReceiver(
				broadcastReceiver);
		super.onDestroy();
	}

	@Override
	public void onLoadResources() {
		// Inflates the layout and caches the spinner and status text that onResume and
		// downloadAirportCharts use.
		setContentView(R.layout.doc_binder_management);
		this.airportSelSpnr = (Spinner) findViewById(R.id.manageDocBinderAirportsSelectionSpnr);
		this.airportsSelStatusTxt = (TextView) findViewById(R.id.manageDocBinderAirportsSelectionTxt);
		this.airportSelSpnr.setPromptId(R.string.select_airports);
		this.airportSelSpnr
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int pos, long id) {
						// The spinner position indexes the download_charts_values array, and each
						// entry parses as an int. -1 means all airports, 0 means route airports,
						// and any other value is formatted into the half-width text; for example,
						// 50 produces that text with 50.
						String[] selectionValues = getResources()
								.getStringArray(R.array.download_charts_values);
						int selAirports = Integer.parseInt(selectionValues[pos]);
						if (selAirports == SEL_ALL_AIRPORTS) {
							airportsSelStatusTxt
									.setText(R.string.all_airports_downloaded);
						} else if (selAirports == SEL_ROUTE_AIRPORTS) {
							airportsSelStatusTxt
									.setText(R.string.fp_airports_downloaded);
						} else {
							airportsSelStatusTxt
									.setText(String.format(
											getText(
													R.string.half_width_airports_downloaded)
													.toString(), selAirports));
						}
						// Saving the position rather than the value means that reordering the
						// array changes what a stored position selects.
						SharedPreferences settings = getPreferences(0);
						SharedPreferences.Editor editor = settings.edit();
						editor.putInt(ManageDocActivity.AIRPORT_SEL_KEY, pos);
						editor.apply();
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
						airportsSelStatusTxt
								.setText(R.string.all_airports_downloaded);
					}
				});
	}

	@Override
	public void onLoadWidget(View widget) {

	}

	@Override
	protected void onActivityResult(int requestCode, int result, Intent data) {
		switch (requestCode) {
		case ACT_RESULT_EDIT_AIP_SUBSCR:
			View refreshAipBtn = findViewById(R.id.manageDocBinderDownloadAipBtn);
			// Asks for confirmation only when the edit succeeded and the refresh button is
			// enabled. The yes action names startAipRefreshService as a string, so renaming that
			// method also requires changing this argument.
			if (result == Activity.RESULT_OK && refreshAipBtn.isEnabled()) {
				// Ask the user before refreshing
				new ActionDialogBuilder(this)
						.setIcon(R.drawable.icon)
						.setTitle(R.string.refresh_aip_now_title)
						.setMessage(R.string.refresh_aip_now_message)
						.setActionButton(R.string.yes, this,
								"startAipRefreshService")
						.setDeclineButton(R.string.no).show();
				break;
			}
			// Otherwise falls through
		case ACT_RESULT_EDIT_AIP_AND_REFRESH:
			if (result == Activity.RESULT_OK) {
				startAipRefreshService();
			}
			break;
		case ACT_RESULT_EDIT_FIR_AND_DOWNLOAD:
			if (result == Activity.RESULT_OK) {
				downLoadSuscribedNotams();
			}
			break;
		default:
			// Call the parent for other results
			super.onActivityResult(requestCode, result, data);
			break;
		}
	}

	private void downLoadSuscribedNotams() {
		// Notam List Retriever
		AsyncTaskObserver observer = new AsyncTaskObserver() {

			@Override
			public void taskFinished(
					AsyncTask<Void, Integer, Boolean> activeTask,
					boolean isSuccessful) {
				ManageDocActivity.this.currentAsyncTasks.remove(activeTask);
				updateButtonsState();
			}

		};
		NotamLoader notamLoader = new NotamLoader(ManageDocActivity.this);
		notamLoader
				.downLoadSuscribedNotams(observer, this.currentAsyncTasks);
		updateButtonsState();
	}

	/**
	 * The checks go in priority order: pending tasks, then the chart loader, then the AIP loader,
	 * each disabling controls and returning early. Only when all three are idle does connectivity
	 * decide the download buttons.
	 */
	private void updateButtonsState() {
		Log.w(this,
				"Updating buttons state -> %d tasks, ChartLoader is %s, AIPLoader is %s",
				this.currentAsyncTasks.size(),
				isChartLoaderRunning ? "ON" : "OFF",
				isAipLoaderRunning ? "ON" : "OFF");

		View editAipSubBtn = findViewById(R.id.manageDocBinderEditSubsciptionsBtn);
		View refreshAipDataBtn = findViewById(R.id.manageDocBinderDownloadAipBtn);
		View chartSelctionSpnr = findViewById(R.id.manageDocBinderAirportsSelectionSpnr);
		View deleteChartsBtn = findViewById(R.id.manageDocBinderResetChartsBtn);
		View downloadChartsBtn = findViewById(R.id.manageDocBinderDownloadChartsBtn);
		View downloadWeatherBtn = findViewById(R.id.manageDocBinderDownloadWeatherBtn);
		View downloadNotamsBtn = findViewById(R.id.manageDocBinderDownloadNotamsBtn);
		View browseBinderBtn = findViewById(R.id.manageDocBinderBrowseBtn);

		if (!this.currentAsyncTasks.isEmpty()) {
			editAipSubBtn.setEnabled(false);
			refreshAipDataBtn.setEnabled(false);
			chartSelctionSpnr.setEnabled(false);
			deleteChartsBtn.setEnabled(false);
			downloadChartsBtn.setEnabled(false);
			downloadWeatherBtn.setEnabled(false);
			downloadNotamsBtn.setEnabled(false);
			browseBinderBtn.setEnabled(false);
			return;
		}

		if (isChartLoaderRunning) {
			// While a chart loader is running, only the download (stop)
			// button stays enabled
			editAipSubBtn.setEnabled(false);
			refreshAipDataBtn.setEnabled(false);
			chartSelctionSpnr.setEnabled(false);
			deleteChartsBtn.setEnabled(false);
			downloadChartsBtn.setEnabled(true);
			downloadWeatherBtn.setEnabled(false);
			downloadNotamsBtn.setEnabled(false);
			browseBinderBtn.setEnabled(false);
			return;
		}

		if (isAipLoaderRunning) {
			// If an AIP loader is runnig, no more AIP ops, no more chart ops, no
			// more browsing...
			editAipSubBtn.setEnabled(false);
			refreshAipDataBtn.setEnabled(false);
			chartSelctionSpnr.setEnabled(false);
			deleteChartsBtn.setEnabled(false);
			downloadChartsBtn.setEnabled(false);
			downloadWeatherBtn.setEnabled(false);
			downloadNotamsBtn.setEnabled(false);
			browseBinderBtn.setEnabled(false);
			return;
		}

		// When idle, the controls that need no network are enabled; the download buttons are
		// settled by the network checks below.
		editAipSubBtn.setEnabled(true);
		chartSelctionSpnr.setEnabled(true);
		deleteChartsBtn.setEnabled(true);
		browseBinderBtn.setEnabled(true);

		// Handle WiFi only
		SharedPreferences settings = this.getSharedPreferences(
				getString(R.string.prefs_filename), Context.MODE_PRIVATE);
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifiInfo = connManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		TextView downloadWarningTxt = (TextView) findViewById(R.id.manageDocBinderNoWifiLbl);
		// The Wi-Fi-only preference defaults to true when unset. Example: on mobile data with the
		// preference unset, the charts button stays disabled and the warning shows, while the
		// NOTAM, weather and AIP buttons below are still enabled from the active network.
		if ((wifiInfo == null || !wifiInfo.isConnected())
				&& settings.getBoolean(
						getString(R.string.pref_key_only_download_docs_on_wifi),
						true)) {
			// The preference requires a Wifi, but the network info says we're
			// not connected...
			downloadChartsBtn.setEnabled(false);
			downloadWarningTxt.setVisibility(View.VISIBLE);
		} else {
			NetworkInfo activeNetworkInfo = connManager
					.getActiveNetworkInfo();
			if ((activeNetworkInfo != null)
					&& activeNetworkInfo.isConnected()) {
				downloadChartsBtn.setEnabled(true);
			} else {
				downloadChartsBtn.setEnabled(false);
			}
			downloadWarningTxt.setVisibility(View.GONE);
		}

		// The other downloads ignore the Wi-Fi preference and need only an active connected
		// network.
		NetworkInfo activeNetworkInfo = connManager.getActiveNetworkInfo();
		Button downNotamsBtn = (Button) findViewById(R.id.manageDocBinderDownloadNotamsBtn);
		if ((activeNetworkInfo != null) && activeNetworkInfo.isConnected()) {
			downNotamsBtn.setEnabled(true);
			downloadWeatherBtn.setEnabled(true);
			refreshAipDataBtn.setEnabled(true);
		} else {
			downNotamsBtn.setEnabled(false);
			downloadWeatherBtn.setEnabled(false);
			refreshAipDataBtn.setEnabled(false);
		}
	}

	/**
	 * The loader's progress shows up through the receiver registered on AipLoader's class-name
	 * action.
	 */
	public void startAipRefreshService() {
		Intent intent = new Intent(ManageDocActivity.this, AipLoader.class);
		startService(intent);
	}

	/**
	 * The result returns with ACT_RESULT_EDIT_AIP_SUBSCR, where onActivityResult may offer an
	 * immediate refresh.
	 */
	public void editAipData(View v) {
		Log.v(this, "Edit AIP data...");
		Intent intent = new Intent(ManageDocActivity.this,
				ManageSubscriptionsActivity.class);
		intent.putExtra(ManageSubscriptionsActivity.EXPECTED_EDIT_KEY,
				ManageSubscriptionsActivity.EXPECTED_EDIT_AIP_REGION);
		startActivityForResult(intent, ACT_RESULT_EDIT_AIP_SUBSCR);
	}

	public void refreshAipData(View v) {
		Log.v(this, "Refreshing AIP data...");
		SharedPreferences settings = this.getSharedPreferences(
				getString(R.string.prefs_filename), Context.MODE_PRIVATE);
		String subscStr = settings.getString(
				getString(R.string.pref_key_aip_subscriptions), null);

		// A missing subscription preference leads, after confirmation, to the AIP region editor;
		// its OK result starts the loader through onActivityResult.
		if (subscStr == null) {
			Intent intent = new Intent(ManageDocActivity.this,
					ManageSubscriptionsActivity.class);
			intent.putExtra(ManageSubscriptionsActivity.EXPECTED_EDIT_KEY,
					ManageSubscriptionsActivity.EXPECTED_EDIT_AIP_REGION);
			new ActionDialogBuilder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.define_aip_subscriptions_title)
					.setMessage(R.string.define_aip_subscriptions_message)
					.setActionButtonForResult(R.string.yes, intent,
							ACT_RESULT_EDIT_AIP_AND_REFRESH)
					.setDeclineButton(R.string.cancel).show();

		} else {// Aip subscription defined, refresh data...
			startAipRefreshService();
		}
	}

	public void downloadAirportCharts(View v) {

		// The same button starts a download or aborts one, depending on the service's static
		// running flag.
		if (ChartsLoaderService.isRunning == false) {

			// Runs after the airport list task. On success it starts the service, so the download
			// outlives the binding, binds to receive progress and hides any old error. On failure
			// it only refreshes the buttons.
			AsyncTaskObserver startServiceOnComplete = new AsyncTaskObserver() {

				@Override
				public void taskFinished(
						AsyncTask<Void, Integer, Boolean> activeTask,
						boolean isSuccessful) {
					ManageDocActivity.this.currentAsyncTasks
							.remove(activeTask);
					if (isSuccessful) {
						Intent intent = new Intent(ManageDocActivity.this,
								ChartsLoaderService.class);

						Button downloadBtn = (Button) findViewById(R.id.manageDocBinderDownloadChartsBtn);

						ManageDocActivity.this.startService(intent);
						ManageDocActivity.this.bindService(new Intent(
								ManageDocActivity.this,
								ChartsLoaderService.class),
								loaderServiceConnection,
								Context.BIND_AUTO_CREATE);
						downloadBtn.setText(R.string.stop_download);

						findViewById(R.id.manageDocBinderDownloadChartErrorLbl)
								.setVisibility(View.GONE);
						Log.v(this, "Started download of airport charts...");
					} else {
						updateButtonsState();
					}
				}

			};

			// Start the async task using the start service on complete as an
			// observer
			int pos = this.airportSelSpnr.getSelectedItemPosition();
			String[] selectionValues = getResources().getStringArray(
					R.array.download_charts_values);
			int selAirports = Integer.parseInt(selectionValues[pos]);
			Log.v(this, "Building airports list (half width = %d).",
					selAirports);
			AsyncTask<Void, Integer, Boolean> task = new CreateDocListAsyncTask(
					this, selAirports, startServiceOnComplete);
			// Added before execute so that updateButtonsState disables every control while the
			// list is being built.
			this.currentAsyncTasks.add(task);

			// The observer removes the task from the list once completed

			task.execute();
			updateButtonsState();
		} else {
			try {
				// Send message to abort...
				Message message = Message.obtain(null, 1, 3, 0, null);
				// Without a bound messenger, for example before onServiceConnected has run, the
				// abort is skipped and the click has no effect.
				if (loaderServiceMsngr != null) {
					loaderServiceMsngr.send(message);
				}
			} catch (RemoteException e) {
				// Nothing to do, we have been disconnected...
				loaderServiceMsngr = null;
				Log.e(this,
						"Remote exception [%s]...",
						e.getMessage());
			}
		}
	}

	/**
	 * For each airport document type, removes the doc rows whose doc_type matches, then deletes
	 * the files in the documents directory whose names start with that type string. The work runs
	 * on the calling thread.
	 */
	public void purgeAirportCharts(View v) {
		DataHelper db = FAApplication.getSharedDatabase();
		long start = System.currentTimeMillis();
		int nbFiles = 0;
		for (DocType docType : DocType.AIRPORT_DOCS) {
			db.deleteRecordWithKey("doc", "doc_type", docType.asString());

			// Delete all the files
			File docsDir = new File(FileUtils.getAppDirPath(this, "documents"));
			FilenameFilter vacChartFileFilter = new com.ixvovo.commons.files.FileUtils.RegexFileFilter("^"
					+ docType.asString() + ".*$", false);
			File[] files = docsDir.listFiles(vacChartFileFilter);
			if (files != null) {
				// nbFiles counts the files the filter found; listFiles returns null when the
				// directory cannot be read, and those types are skipped.
				nbFiles += files.length;
				for (File f : files) {
					f.delete();
				}
			}
		}
		long end = System.currentTimeMillis();
		Log.i(this,
				"Deleted %d airport charts in %.1f seconds...",
				nbFiles, (end - start) / 1000d);
	}

	public void downloadTafsMetars(View v) {
		// The loader is not given currentAsyncTasks, so this download does not disable the other
		// controls; the observer only refreshes the button states when it ends.
		AsyncTaskObserver observer = new AsyncTaskObserver() {

			@Override
			public void taskFinished(
					AsyncTask<Void, Integer, Boolean> activeTask,
					boolean isSuccessful) {
				updateButtonsState();
			}

		};

		TafAndMetarLoader tafAndMetarLoader = new TafAndMetarLoader(this);
		tafAndMetarLoader.downloadTafsMetars(observer);
	}

	public void downloadNotams(View v) {
		SharedPreferences settings = this.getSharedPreferences(
				getString(R.string.prefs_filename), Context.MODE_PRIVATE);
		String firsStr = settings.getString(
				getString(R.string.pref_key_notam_subscriptions), null);

		// Subscriptions form a ';'-separated string. A null or empty value, or one such as ";"
		// that splits into zero items, leads to the FIR editor; with
		// ACT_RESULT_EDIT_FIR_AND_DOWNLOAD, an OK result downloads right after.
		if (firsStr == null || firsStr.length() == 0
				|| firsStr.split(";").length == 0) {
			Intent intent = new Intent(ManageDocActivity.this,
					ManageSubscriptionsActivity.class);
			intent.putExtra(ManageSubscriptionsActivity.EXPECTED_EDIT_KEY,
					ManageSubscriptionsActivity.EXPECTED_EDIT_FIR);
			new ActionDialogBuilder(this)
					.setIcon(R.drawable.icon)
					.setTitle(R.string.define_notam_subscriptions_title)
					.setMessage(R.string.define_notam_subscriptions_message)
					.setActionButtonForResult(R.string.yes, intent,
							ACT_RESULT_EDIT_FIR_AND_DOWNLOAD)
					.setDeclineButton(R.string.cancel).show();

		} else {
			downLoadSuscribedNotams();
		}
	}

	public void browseBinder(View v) {
		Intent intent = new Intent(ManageDocActivity.this,
				BrowseDocBinderActivity.class);
		intent.putExtra("ExtraFlagMode", 0);
		// A negative request code means no result is delivered to onActivityResult.
		startActivityForResult(intent, -1);
	}

}
