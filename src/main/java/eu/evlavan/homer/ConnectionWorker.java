/*
 * Runs REST requests against a home server, choosing for each request between the LAN address, the
 * WAN address, or a SOCKS5 proxy reached through the native Chilkat HTTP component. Operations go
 * into a synchronized Vector that ConnectionWorkerThread drains from the front, while
 * executeOperation runs a single operation on its own thread. Both paths call doOperation, store
 * the result on the operation and post it to the listener on the UI thread. doOperation first
 * refreshes the active network, then selectAddressType picks a route from the operation's
 * Connection, whose errorCount, triesCount and lastAddressType carry state between requests. A
 * failed LAN request falls back to WAN or the proxy when the connection allows it.
 */
package eu.evlavan.homer;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.chilkatsoft.CkHttp;

import eu.evlavan.homer.enums.ServerRemoteAccessMode;
import eu.evlavan.homer.listener.ConnectionWorkerListener;
import eu.evlavan.homer.listener.NetworkStateListener;
import eu.evlavan.homer.ui.PanelsView;
import eu.evlavan.homer.whproxy.ProxySetting;

import java.security.KeyStore;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

@SuppressWarnings("deprecation")
public class ConnectionWorker {
	/**
	 * Once a connection has used WAN, it keeps WAN for at most this many requests before
	 * doOperation resets lastAddressType so LAN is tried again.
	 */
	private static final int MAX_WAN_TRIES = 5;
	/**
	 * A connection with canUpdateLanAddress set reports onLANAddressLost once errorCount exceeds
	 * this, that is, on the fourth consecutive failure.
	 */
	private static final int MAX_LAN_ERRORS = 3;
	/**
	 * Reaching this many errors while on WAN also resets the route choice in doOperation.
	 */
	private static final int MAX_WAN_ERRORS = 3;

	/**
	 * Both clients are built by getHttpClient and differ only in the safeMode flag given to
	 * MySSLSocketFactory; requests use safeHttpClient, and makeRequest falls back to httpClient.
	 */
	private final DefaultHttpClient httpClient, safeHttpClient;
	private final ConnectivityManager connectivityManager;
	private final Activity context;
	/**
	 * Each holds ConnectivityManager.TYPE_WIFI, TYPE_MOBILE or -1 for no connection;
	 * previousInterface lets readNetworkState report only changes.
	 */
	private int prefferedInterface = -1, previousInterface = -1;

	/**
	 * FIFO queue drained from index 0 by the worker thread; every mutation in this class locks on
	 * the Vector itself, so multi-step edits stay atomic.
	 */
	private final Vector<RestOperation> restOperations = new Vector<RestOperation>();
	private boolean wasWANForced;
	private ConnectionWorkerThread thread;
	/**
	 * Set when the LAN address is reported lost and cleared by the next successful request.
	 */
	private boolean isLanReconnecting = false;
	private NetworkInfo wifiInfo, mobileInfo;

	private ConnectionWorkerListener listener;
	private NetworkStateListener networkStateListener;
	public PanelsView panelsView;
	
	CkHttp ckHttp;
	
    private boolean isBlackBerry = false;

	static {
		// The native library loads once, when the class loads, except on BlackBerry or QNX; there
		// the constructor also skips proxy setup, so ckHttp stays null and proxy requests return
		// empty results.
		String osName = System.getProperty("os.name").toLowerCase();
		if (!osName.contains("blackberry") && !osName.contains("qnx"))
			System.loadLibrary("chilkathttp");
	}
	
	public ConnectionWorker(Activity hostContext) {
		this.context = hostContext;
		connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		httpClient = getHttpClient(false);
		safeHttpClient = getHttpClient(true);

		String osName = System.getProperty("os.name").toLowerCase();
		isBlackBerry = osName.contains("blackberry")||osName.contains("qnx");
		
		if(!isBlackBerry) initProxyClient();
		
		// The worker thread starts at once, so operations enqueued after construction are
		// processed without another call.
		startThread();
	}

	public Vector<RestOperation> getRestOperations() {
		return restOperations;
	}

	public boolean wasWANForced() {
		return wasWANForced;
	}

	public int getPrefferedInterface() {
		return prefferedInterface;
	}

	public void setConnectionWorkerListener(ConnectionWorkerListener pl) {
		listener = pl;
	}

	public void setNetworkStateListener(NetworkStateListener pl) {
		this.networkStateListener = pl;
	}
	
	
	private void initProxyClient()
	{  
		 ckHttp = new CkHttp();

		 boolean success = ckHttp.UnlockComponent("CHILKAT_UNLOCK_CODE");
		   // On failure ckHttp is set to null, which doOperationByRemote treats as having no proxy
		   // client.
		   if (success != true) {
			   Log.e("PROXY", "Error in validating proxy library");
			   ckHttp = null;
		      
		   }
		   else
		   {
			   Log.i("PROXY", "Proxy library init success");
		   }
	}
	
	public void enqueueOperation(RestOperation operation) {
		addOperationSynch(operation);
	}

	/**
	 * Replaces every queued operation of the same type with this one and puts it at the end of the
	 * queue. The index only advances when nothing was removed, so adjacent duplicates are not
	 * skipped: with [A1, B, A2] and a new A3 the queue becomes [B, A3].
	 */
	public void enqueueUniqueOperation(RestOperation operation) {

		synchronized (restOperations) {
	
			for (int i = 0; i < restOperations.size();) {
				RestOperation o = restOperations.get(i);

				if (o.getType() == operation.getType()) {
					restOperations.remove(i);

				} else
					i++;

			}

			restOperations.add(operation);
		}

	}

	/**
	 * Runs the operation at once on its own thread, outside the queue; the result still reaches
	 * the listener through onOperationResult.
	 */
	public void executeOperation(RestOperation operation) {
		new AsyncTask(operation).start();
	}

	/**
	 * Only PANEL_STATUS operations are deduplicated, and here the one already queued wins: the new
	 * one is dropped if any PANEL_STATUS operation is waiting. Every other type is always
	 * appended.
	 */
	public void enqueueUnique(RestOperation o) {

		boolean exists = false;

		try {
			if (o.getType() == RestOperationType.PANEL_STATUS) {
				synchronized (restOperations) {
				Iterator<RestOperation> i = restOperations.iterator();
				while (i.hasNext()) {
					RestOperation ro = i.next();
					if (ro.getType() == o.getType()) {
						exists = true;
						break;
					}
				}
				}
			}
		} catch (NoSuchElementException e) {
		}

		if (!exists)
			addOperationSynch(o);
	}


	public void clearQueue() {
		clearOperationsSynch();
	}

	/**
	 * Removes matching operations only from the head of the queue and stops at the first operation
	 * of another type; with types [2, 2, 5, 2] and type 2 the queue becomes [5, 2].
	 */
	public void clearQueueOfType(int type) {
		
		
		
		boolean go_on = true;
	
		synchronized (restOperations) {
		while (restOperations.size()>0 && go_on)
		{
			go_on = false;
			if (restOperations.elementAt(0).getType()==type)
			{
				restOperations.remove(0);
				go_on = true;
			}

		}
		}
	}
	
	/**
	 * Used by the worker thread and AsyncTask; this entry point never forces a route.
	 */
	public RestOperationResult doOperation(RestOperation operation) {

		return doOperation(operation, false, false);
	}

	/**
	 * Sends the request as plain HTTP to proxySetting.url through a SOCKS5 proxy, trying the
	 * primary proxy first and then the secondary one if no response came back. A missing
	 * prerequisite (BlackBerry, no ckHttp, no proxy setting, mode other than CLOUD) yields an
	 * empty result without touching any counter.
	 */
	private RestOperationResult doOperationByRemote(RestOperation operation)
	{
		String responseString = null;
		RestOperationResult result = null;
		
		if (isBlackBerry)
		{
			Log.e("PROXY", "not available in BlackBerry devices");
			return new RestOperationResult();
		}
		
		if ( ckHttp == null)
		{
			Log.e("PROXY", "no proxy client");
			return new RestOperationResult();
		}
		
       Connection connectionInfo =	operation.getConnection();
		
		if (connectionInfo.proxySetting == null)
		{
			Log.e("PROXY", "no proxy setting");
			return new RestOperationResult();
		}
		
		if (connectionInfo.remoteAccessMode != ServerRemoteAccessMode.CLOUD)
		{
			Log.e("PROXY", "no remote access mode has been set");
			return new RestOperationResult();
		}
		
		ProxySetting proxySetting = connectionInfo.proxySetting;
     
    	String socksPassword 	= proxySetting.proxyPassword;
    	String socksUsername 	= proxySetting.proxyAlias;
    	
    	ckHttp.put_SocksUsername(socksUsername);
	    ckHttp.put_SocksPassword(socksPassword);
	    ckHttp.put_SocksVersion(5);
	    
	    String query = "http://" + proxySetting.url + "/" + operation.getUrl();
	    
	    if ((proxySetting.primaryProxyIp!=null && proxySetting.primaryProxyIp.length()>0))
		    {
		    	//primary proxy exists
		    	ckHttp.put_SocksHostname(proxySetting.primaryProxyIp);
			    ckHttp.put_SocksPort((int)proxySetting.primaryProxyPort);
		    	// A null return from quickGetStr is the only signal of failure here.
		    	String response = ckHttp.quickGetStr(query);
		    	if (response != null)
		    	{
		    		responseString = response;
		    	}
		    }
	    
	    if (responseString==null && (proxySetting.secondaryProxyIp!=null && proxySetting.secondaryProxyIp.length()>0))
	    {
	    	//secondaryProxy exists
	    	ckHttp.put_SocksHostname(proxySetting.secondaryProxyIp);
		    ckHttp.put_SocksPort((int)proxySetting.secondaryProxyPort);
	    	String response = ckHttp.quickGetStr(query);
	    	if (response != null)
	    	{	
	    		responseString = response;
	    	
	    		// Reached only when the secondary proxy answered after the primary gave nothing.
	    		proxySetting.swapServers();
	    	}
	    	
	    }
	    
	    // A failure retries recursively until errorCount reaches 3, and errorCount is the same
	    // counter that LAN and WAN failures use. Starting from 0, three failing attempts run
	    // (counts 1, 2, 3) before a failed result is returned; entering at 2 allows only one
	    // attempt.
	    if (responseString == null)
		{
			connectionInfo.errorCount++;
			if (connectionInfo.errorCount<3) return doOperationByRemote(operation);
		}
		else
			connectionInfo.errorCount = 0;
		
		// This is set even on failure, so on Wi-Fi selectAddressType keeps choosing the proxy
		// until the active interface changes, because doOperation's error and try limits apply
		// only to WAN.
		connectionInfo.lastAddressType = AddressType.PROXY;
		result = new RestOperationResult(responseString!=null,
				responseString, connectionInfo.lastAddressType,
				prefferedInterface);
		
		return result;
	}
	
	/**
	 * Picks a route, sends one GET and updates the connection's counters. forceWAN is true only in
	 * this method's own retry after a LAN failure, and both callers pass forceLAN as false.
	 */
	private RestOperationResult doOperation(RestOperation operation, Boolean forceWAN, Boolean forceLAN)
	{
        
		Connection connectionInfo =	operation.getConnection();
		
		// select interface, method, url
		
		String url, responseString = null;
		RestOperationResult result = null;
		
		if(connectionInfo==null) {
			Log.e("homer", "doOperation: connection is null");
			return new RestOperationResult();
		}
		
		readNetworkState();
		// Route state resets when the interface changed since the last request, or when the WAN
		// route hit its error or try limit. For example, after five WAN requests on Wi-Fi,
		// lastAddressType becomes UNKNOW and selectAddressType returns LAN again if a LAN address
		// exists.
		if (prefferedInterface!=connectionInfo.lastInterface
		|| (connectionInfo.lastAddressType==AddressType.WAN && connectionInfo.errorCount>=MAX_WAN_ERRORS)
		|| (connectionInfo.lastAddressType==AddressType.WAN && connectionInfo.triesCount>=MAX_WAN_TRIES)
			)
		{ 
			connectionInfo.triesCount = 0;
			connectionInfo.lastAddressType = AddressType.UNKNOW;
		}
			
		// This must be stored after the comparison above, or an interface change would go
		// unnoticed.
		connectionInfo.lastInterface = prefferedInterface;
		int addressType = selectAddressType(connectionInfo, forceWAN,forceLAN);
		int requestTimeout = 5000;

		if (addressType == 0) {
			return new RestOperationResult();
		} else if (addressType == AddressType.LAN) {
			url = "https://" + connectionInfo.lanAddress + "/"
					+ operation.getUrl();
		} else if (addressType == AddressType.WAN) {
			requestTimeout = 5000;
			if (connectionInfo.remoteAccessMode == ServerRemoteAccessMode.CLOUD)
			{
				return doOperationByRemote(operation);
			}

			if (connectionInfo.remoteAccessMode == ServerRemoteAccessMode.WAN) {
				url = "https://" + connectionInfo.wanAddress + "/"
						+ operation.getUrl();
				connectionInfo.triesCount++;
			} else {
				// not allowed
				if (connectionInfo.canUpdateLanAddress
						&& connectionInfo.errorCount > MAX_LAN_ERRORS) {
					connectionInfo.canUpdateLanAddress = false;
					isLanReconnecting = true;

					if (networkStateListener != null)
						networkStateListener.onLANAddressLost();
				}
				return new RestOperationResult();
			}
		
		} else { // address type == proxy
			return doOperationByRemote(operation);
		}

		// start request

		if (url.contains("?"))
			url += "&address=" + (addressType==AddressType.LAN?"LAN":"WAN");
		else
			url += "?address=" + (addressType==AddressType.LAN?"LAN":"WAN");

		// A null response means the request failed; the 5000 ms timeout applies to both connecting
		// and reading.
		responseString = makeRequest(safeHttpClient, url, requestTimeout);
		result = new RestOperationResult(responseString != null, responseString,
				addressType, prefferedInterface);

		if (responseString != null) {

			// Success clears errorCount and canUpdateLanAddress, so the LAN-lost report can only
			// come after that flag is set again.
			connectionInfo.errorCount = 0;
			connectionInfo.lastKnownIP = addressType==AddressType.LAN?connectionInfo.lanAddress:connectionInfo.wanAddress;
			connectionInfo.lastAddressType = addressType;

			if (isLanReconnecting) {
				isLanReconnecting = false;

			}
			if (networkStateListener != null)
				networkStateListener.onNetworkOK();

			connectionInfo.canUpdateLanAddress = false;

		} else {

			connectionInfo.errorCount++;

			if (addressType == AddressType.LAN)
			{
				// The WAN retry runs only when a fallback exists: a non-empty WAN address in WAN
				// mode, or a proxy setting in CLOUD mode. The retry's result replaces this one.
				if ((connectionInfo.wanAddress.length() > 0 && connectionInfo.remoteAccessMode == ServerRemoteAccessMode.WAN)
						||(connectionInfo.proxySetting!=null && connectionInfo.remoteAccessMode == ServerRemoteAccessMode.CLOUD))
				{
					Log.e("homer", "connection error "
							+ connectionInfo.errorCount + ", trying wan...");
					result = doOperation(operation, true, false);
				} else {

					Log.e("", "-----");

					// Without a fallback, the LAN address is reported lost once errorCount passes
					// MAX_LAN_ERRORS while the connection still allows an update. Clearing the
					// flag stops later failures from reporting again.
					if (connectionInfo.canUpdateLanAddress
							&& connectionInfo.errorCount > MAX_LAN_ERRORS) {
						connectionInfo.canUpdateLanAddress = false;
						isLanReconnecting = true;

						if (networkStateListener != null)
							networkStateListener.onLANAddressLost();
					}
					result = new RestOperationResult();
				}
			}
		}

		// After a LAN-to-WAN retry, the inner call writes true first and this outer call then
		// overwrites it with its own flag.
		wasWANForced = forceWAN;

		return result;

	}

	// address types: 0 - none, 1 - LAN, 2 - WAN, 3 - proxy
	private int selectAddressType(Connection connectionInfo, Boolean forceWAN,
			Boolean forceLAN) {
		// Mobile data, or a forced WAN, in WAN mode with an empty WAN address gives no route at
		// all.
		if ((forceWAN || prefferedInterface == ConnectivityManager.TYPE_MOBILE)
				&& connectionInfo.wanAddress.length() == 0
				&& connectionInfo.remoteAccessMode == ServerRemoteAccessMode.WAN) {
			return 0;
		}

		if (forceLAN && connectionInfo.lanAddress.length()==0)
			return 0;
		
		if (forceLAN && connectionInfo.lanAddress.length() > 0) {
			return AddressType.LAN;
		} else if (forceWAN
				|| prefferedInterface == ConnectivityManager.TYPE_MOBILE) {
			// wymuszone WAN lub laczymy po 3G
			if (connectionInfo.remoteAccessMode == ServerRemoteAccessMode.WAN
					&& connectionInfo.wanAddress.length() > 0)
				return AddressType.WAN;
			if (connectionInfo.remoteAccessMode == ServerRemoteAccessMode.CLOUD)
				return AddressType.PROXY;
			return 0;
		} else {
			// laczymy po WiFi; ostatnio uzyty WAN/proxy jest utrzymywany
			if (connectionInfo.lanAddress.length() <= 0
					|| connectionInfo.lastAddressType == AddressType.WAN || connectionInfo.lastAddressType == AddressType.PROXY)
			{
				// On Wi-Fi, a connection whose last route was WAN or the proxy keeps that route
				// even when a LAN address is set, until doOperation resets lastAddressType.
				// Without a LAN address, WAN or the proxy is the only choice.
				if (connectionInfo.wanAddress.length() > 0
						&& connectionInfo.remoteAccessMode == ServerRemoteAccessMode.WAN)
					return AddressType.WAN;
				if (connectionInfo.proxySetting != null
						&& connectionInfo.remoteAccessMode == ServerRemoteAccessMode.CLOUD)
					return AddressType.PROXY;
				return 0;
			}
		}

		// Reached on Wi-Fi, or with no network (-1), when a LAN address exists and the last route
		// was neither WAN nor the proxy; with no network LAN is still attempted.
		return AddressType.LAN;
	}

	/**
	 * Timeouts are written into the client's own params, so they persist for later requests on
	 * that client. Exceptions other than IllegalArgumentException are logged and give null.
	 */
	private String makeRequest(DefaultHttpClient httpClient, String url, int requestTimeout) {
		HttpParams params = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(params, requestTimeout);
		HttpConnectionParams.setSoTimeout(params, requestTimeout);
		httpClient.setParams(params);

		HttpResponse response;
		String responseString = null;
		try {

			HttpGet req = new HttpGet(url);

			Log.d("homer", url);

			response = httpClient.execute(req);

			HttpEntity resEntity = response.getEntity();
			responseString = EntityUtils.toString(resEntity, HTTP.UTF_8);

		} catch (IllegalArgumentException e) {
			// Only the safe client retries, once, with the other client; this.httpClient is needed
			// because the parameter hides the field, and the check stops the fallback client from
			// retrying again.
			if (httpClient.equals(safeHttpClient))
				responseString = makeRequest(this.httpClient, url,
						requestTimeout);
		} catch (Exception e) {
			Log.e("homer", "makeRequest: " + e.getMessage());
		}

		return responseString;
	}

	/**
	 * This tests availability, not connection, so it can be true while readNetworkState prefers
	 * mobile or no network.
	 */
	public boolean isWifiAvailable() {
		NetworkInfo netInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		return netInfo != null && netInfo.isAvailable();
	}
	
	/**
	 * Wi-Fi wins when both networks are connected. onStateChanged fires only on a change, with the
	 * new and old values; for example, Wi-Fi dropping while mobile is up reports (TYPE_MOBILE,
	 * TYPE_WIFI).
	 */
	private void readNetworkState()
	{
		wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		mobileInfo = connectivityManager
				.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		if (wifiInfo != null && wifiInfo.isConnected()) {
			prefferedInterface = ConnectivityManager.TYPE_WIFI;
		} else if (mobileInfo != null && mobileInfo.isConnected()) {
			prefferedInterface = ConnectivityManager.TYPE_MOBILE;
		} else {
			prefferedInterface = -1;
		}

		if (networkStateListener != null
				&& prefferedInterface != previousInterface)
			networkStateListener.onStateChanged(prefferedInterface,
					previousInterface);

		previousInterface = prefferedInterface;
	}
	
	/**
	 * Called from worker threads; the listener is read on the UI thread when the runnable runs, so
	 * the listener set at that moment is the one notified.
	 */
	public void onOperationResult(final RestOperation operation) {
		context.runOnUiThread(new Runnable() {
			public void run() {
				if (listener != null)
					listener.connectionWorkerFinished(operation);
			}
		});
	}

	/**
	 * Builds an HTTP/1.1 client with UTF-8 content and the expect-continue handshake off, using
	 * plain HTTP on port 80 and HTTPS on 443 through MySSLSocketFactory.
	 * ThreadSafeClientConnManager lets the queue thread and AsyncTask threads share the client.
	 * Any exception during setup returns a default DefaultHttpClient instead.
	 */
	public static DefaultHttpClient getHttpClient(boolean safeMode) {
		DefaultHttpClient ret = null;
		try {
			HttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "utf-8");
			params.setBooleanParameter("http.protocol.expect-continue", false);

			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory
					.getSocketFactory(), 80));
			KeyStore trustStore = KeyStore
					.getInstance(KeyStore.getDefaultType());
			// A KeyStore must be loaded before use; passing nulls leaves it empty.
			trustStore.load(null, null);
			SSLSocketFactory sslFactory = new MySSLSocketFactory(trustStore,
					safeMode);
			sslFactory
					.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
			registry.register(new Scheme("https", sslFactory, 443));

			ClientConnectionManager ccm = new ThreadSafeClientConnManager(
					params, registry);
			ret = new DefaultHttpClient(ccm, params);

		} catch (Exception e) {
			ret = new DefaultHttpClient();
		}
		return ret;
	}

	/**
	 * Vector.remove throws for an index out of range; the worker thread calls this only after
	 * seeing a non-empty queue.
	 */
	public RestOperation removeOperationSynch(int i) {
		RestOperation ret = null;
		synchronized (restOperations) {
			ret = restOperations.remove(i);
		}

		return ret;
	}

	public void addOperationSynch(RestOperation o) {
		synchronized (restOperations) {
			restOperations.add(o);
		}
	}

	public void clearOperationsSynch() {
		synchronized (restOperations) {
			restOperations.clear();
		}
	}

	/**
	 * This only asks the loop to exit after its current iteration; it does not interrupt a request
	 * in progress.
	 */
	public void stopThread() {
		thread.pause();
	}

	/**
	 * Any live thread is paused and a new one started, so two loops can briefly overlap while the
	 * old one finishes its iteration.
	 */
	public void startThread() {
		if (thread != null && thread.isAlive())
			thread.pause();
		thread = new ConnectionWorkerThread(this);
		thread.start();
	}

	/**
	 * Each instance runs one operation outside the queue and can run at the same time as the queue
	 * thread, sharing the same Connection counters.
	 */
	private class AsyncTask extends Thread {

		private final RestOperation restOperation;

		public AsyncTask(RestOperation restOperation) {
			this.restOperation = restOperation;
		}

		@Override
		public void run() {
			RestOperationResult porRestOperationResult = doOperation(restOperation);

			restOperation.setResult(porRestOperationResult);
			onOperationResult(restOperation);
		}

	}
}
