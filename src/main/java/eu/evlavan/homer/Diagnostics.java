/*
 * Runs a network health check from an Activity and shows the result as a colored dialog. diagnose
 * resets the status flags and starts a background thread. That thread queues a progress dialog on
 * the UI thread, runs blocking TCP probes in checkAll, then queues the result dialog. The four
 * status booleans are written by that thread and read by showResultDialog on the UI thread.
 * diagnosticsInProgress blocks overlapping runs until the result dialog replaces the progress
 * dialog.
 */
package eu.evlavan.homer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fif.fhomeradio.R;

import eu.evlavan.homer.enums.ServerRemoteAccessMode;
import eu.evlavan.homer.whproxy.WHProxyManager;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;

public class Diagnostics {
	private final Activity context;
	private Connection connection;
	private ProgressDialog progressDialog;
	private AlertDialog resultDialog;
	private boolean networkStatus = false;
	private boolean proxyStatus = false;
	private boolean cloudStatus = false;
	private boolean serverStatus = false;
	/**
	 * Set by diagnose and cleared only in showResultDialog, so a second diagnose call before the
	 * result appears does nothing.
	 */
	private boolean diagnosticsInProgress = false;

	public Diagnostics(final Activity context) {
		this.context = context;
	}

	public void diagnose(final Connection connection) {
		if (!diagnosticsInProgress) {
			diagnosticsInProgress = true;
			this.connection = connection;

			// Flags are reset before each run so a skipped or failed step shows false rather than
			// the previous run's value.
			networkStatus = false;
			proxyStatus = false;
			cloudStatus = false;
			serverStatus = false;

			dismissDialogs();
			// Each probe can block for up to 5 s, so the probes run off the UI thread;
			// showProgress and showResult are posted from this thread in that order, so the
			// progress dialog comes up before the result dialog.
			new Thread(new Runnable() {

				@Override
				public void run() {
					showProgress();
					checkAll();
					showResult();
				}
			}).start();
		}

	}

	/**
	 * Called before a run and again just before the result dialog is shown; that second call is
	 * what removes the progress dialog.
	 */
	public void dismissDialogs() {
		if (resultDialog != null && resultDialog.isShowing()) {
			resultDialog.dismiss();
		}
		resultDialog = null;
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
		progressDialog = null;
	}

	private void showProgress() {
		context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showProgressDialog();
			}
		});
	}

	private void showResult() {
		context.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				showResultDialog();
			}
		});
	}

	private void showProgressDialog() {
		progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(context.getString(R.string.diagnosticsChecking));
		// Not cancelable, so the spinner stays up until showResultDialog dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	private void showResultDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		View view = context.getLayoutInflater().inflate(R.layout.diagnostic_dialog, null);

		ImageView image = (ImageView) view.findViewById(R.id.diagnosticNetworkIcon);
		if (networkStatus) {
			image.setBackgroundColor(Color.GREEN);
		} else {
			image.setBackgroundColor(Color.RED);
		}

		// The proxy and server rows appear only for cloud remote access with a proxy setting;
		// otherwise the dialog shows just the network icon.
		if (connection.proxySetting != null && connection.remoteAccessMode == ServerRemoteAccessMode.CLOUD) {
			View row = view.findViewById(R.id.diagnosticProxyRow);
			row.setVisibility(View.VISIBLE);
			row = view.findViewById(R.id.diagnosticServerRow);
			row.setVisibility(View.VISIBLE);

			image = (ImageView) view.findViewById(R.id.diagnosticProxyIcon);
			// For example, a reachable cloud with neither proxy answering gives yellow, while an
			// unreachable cloud gives red whatever the proxy result.
			if (cloudStatus && proxyStatus) {
				// all good
				image.setBackgroundColor(Color.GREEN);
			} else if (cloudStatus && !proxyStatus) {
				// can't reach proxy but cloud exists -> so proxy is down
				image.setBackgroundColor(Color.YELLOW);
			} else {
				// other cases -> network down
				image.setBackgroundColor(Color.RED);
			}

			image = (ImageView) view.findViewById(R.id.diagnosticServerIcon);
			// serverStatus can be true only when the cloud probe passed, because checkAll skips
			// the server check otherwise.
			if (serverStatus) {
				// all good
				image.setBackgroundColor(Color.GREEN);
			} else if (!cloudStatus && proxyStatus) {
				// cloud is down - not our problem
				image.setBackgroundColor(Color.YELLOW);
			} else {
				// no reaching proxy because of no network -> our problem
				// no reaching cloud because of no proxy -> our problem
				// no connection to server because of no cloud -> our problem
				image.setBackgroundColor(Color.RED);
			}

			TextView tv = (TextView) view.findViewById(R.id.diagnosticServerLabel);
			tv.setText(connection.name);
		}

		builder.setView(view).setTitle(R.string.diagnosticsLabel)
				.setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		// The flag is cleared here, on the UI thread, so a new diagnose can start as soon as the
		// result is visible.
		dismissDialogs();
		diagnosticsInProgress = false;
		resultDialog = builder.show();
	}

	private void checkAll() {
		// Network is judged by a TCP connect to port 53 of public DNS resolvers; the second
		// address is tried only if the first fails. The system properties diagnostics.dns1 and
		// diagnostics.dns2 replace the addresses.
		networkStatus = checkHost(System.getProperty("diagnostics.dns1", "8.8.8.8"), 53, 5000);
		if (!networkStatus) {
			networkStatus = checkHost(System.getProperty("diagnostics.dns2", "8.8.4.4"), 53, 5000);
		}
		
		Log.i("DIAG","Network "+networkStatus);
		// If neither DNS address answers, all later checks are skipped and their flags stay false
		// from the reset in diagnose.
		if (networkStatus) {
			proxyStatus = false;
			if (connection.proxySetting != null) {
				// Proxies are probed on port 1080, primary first; the secondary is tried only if
				// the primary is empty or unreachable, and with no proxySetting proxyStatus stays
				// false.
				if (connection.proxySetting.primaryProxyIp.length()>0) {
					proxyStatus = checkHost(connection.proxySetting.primaryProxyIp,1080,5000);
				}
				if (!proxyStatus && connection.proxySetting.secondaryProxyIp.length()>0) {
					proxyStatus = checkHost(connection.proxySetting.secondaryProxyIp,1080,5000);
				}
			}
			Log.i("DIAG","Proxy "+proxyStatus);
			
			WHProxyManager manager = new WHProxyManager(context);
			String cloudApiUrl = manager.getCloudApiUrl();

			cloudStatus = false;
			try {
				URL url = new URL(cloudApiUrl);
				String cloudHost = url.getHost();
				// The host of the URL from WHProxyManager is resolved and probed on port 443; a
				// malformed URL or a failed lookup leaves cloudStatus false.
				String cloudAddress = InetAddress.getByName(cloudHost).getHostAddress();

				cloudStatus = checkHost(cloudAddress,443,5000);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
			Log.i("DIAG","Cloud "+cloudStatus);
			
			if (cloudStatus) {
				// The server is queried by deviceUUID only once the cloud has answered.
				serverStatus = manager.checkServerConnection(connection.deviceUUID);
				Log.i("DIAG","Server "+serverStatus);
			}
		}
	}

	/**
	 * Returns true only if a TCP connection opens within timeout ms, and the socket is closed at
	 * once; any exception, including a failed name lookup, gives false.
	 */
	private boolean checkHost(String host, int port, int timeout) {
		boolean ret = false;
		try {
			Socket socket = openSocket(host, port, timeout);
			socket.close();
			ret = true;
		} catch (Exception ex) {
		}
		return ret;
	}
	
	/**
	 * Returns a connected socket that the caller must close; a connect timeout is logged and
	 * rethrown, and other exceptions pass up unchanged.
	 */
	private Socket openSocket(String server, int port, int timeout) throws Exception {
	    Socket socket;

	    // create a socket with a timeout
	    try {

	        InetAddress inteAddress = InetAddress.getByName(server);
	        SocketAddress socketAddress = new InetSocketAddress(inteAddress, port);

	        // create a socket
	        socket = new Socket();
	        socket.connect(socketAddress, timeout);

	        return socket;

	    } catch (SocketTimeoutException ste) {

	        System.err.println("Timed out waiting for the socket.");
	        
	        ste.printStackTrace();
	        throw ste;

	    }
	}
}
