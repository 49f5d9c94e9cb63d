/*
 * Turns panel, event, status and camera requests into URL paths with URL-encoded query values,
 * wraps each in a RestOperation, records it in currentOperations and hands it to the
 * ConnectionWorker, either queued or run at once. The worker calls back connectionWorkerFinished,
 * which handles only operations still recorded. It parses the body as a JSON object, checks its
 * status, and routes the data by operation type to the operation's listener. Failures update the
 * ConnectionManager's status. A project version number is tracked across responses so the observer
 * hears of changes.
 */
package eu.evlavan.homer;

import android.app.Activity;
import android.util.Log;

import eu.evlavan.homer.listener.ConnectionWorkerListener;
import eu.evlavan.homer.listener.ProjectVersionObserver;
import eu.evlavan.homer.listener.RequestListener;
import eu.evlavan.homer.listener.RestClientListener;

import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class RestClient implements ConnectionWorkerListener {

	/**
	 * Created in the constructor with this client as its listener, so every finished operation
	 * comes back through connectionWorkerFinished.
	 */
	private final ConnectionWorker connectionWorker;
	/**
	 * Must be set before allPanels, panelConfig, panelStatus or postEvent, since they read the
	 * password and connection from it.
	 */
	private ConnectionManager connectionManager;
	/**
	 * Held already URL-encoded by setCurrentUser, so panelStatus appends it as is.
	 */
	private String currentUser;
	private RequestListener requestListener;
	/**
	 * Last project version seen; 0 means none is known yet, so the first version received never
	 * notifies the observer.
	 */
	private int currentProjectVersion;
	private ProjectVersionObserver projectVersionObserver;

	/**
	 * Operations issued and not yet handled; an operation missing from this list is ignored when
	 * the worker reports it.
	 */
	private final ArrayList<RestOperation> currentOperations;

	public ConnectionWorker getConnectionWorker() {
		return connectionWorker;
	}

	public void setConnectionManager(ConnectionManager connectionManager) {
		this.connectionManager = connectionManager;
	}

	public RestClient(Activity parent) {
		this.connectionWorker = new ConnectionWorker(parent);
		this.connectionWorker.setConnectionWorkerListener(this);
		this.currentOperations = new ArrayList<RestOperation>();
	}

	/**
	 * Clearing the list first means any result the worker still delivers fails the contains check
	 * and is dropped; resume restarts the thread.
	 */
	public void cancelAllOperations() {
		currentOperations.clear();
		connectionWorker.clearQueue();
		connectionWorker.stopThread();
	}

	public void resume() {
		connectionWorker.startThread();
	}

	public void allPanels(RestClientListener listener) {
		// Without a password no request is built or queued, and the listener gets no callback.
		if (connectionManager.getCurrentPassword() != null) {
			String url = "api/allpanels?password="
					+ URLEncoder.encode(connectionManager.getCurrentPassword());
			RestOperation operation = new RestOperation(listener, connectionManager.getCurrentConnection(),
					RestOperationType.ALL_PANELS, url);
			currentOperations.add(operation);
			connectionWorker.enqueueOperation(operation);
		}
	}

	public void panelConfig(RestClientListener listener, String panelId) {
		String url = "api/panelconfig?id=" + URLEncoder.encode(panelId)
				+ "&password="
				+ URLEncoder.encode(connectionManager.getCurrentPassword());
		RestOperation operation = new RestOperation(listener, connectionManager.getCurrentConnection(),
				RestOperationType.PANEL_CONFIG, url, panelId);
		currentOperations.add(operation);
		connectionWorker.enqueueOperation(operation);
		
	}

	public void panelStatus(RestClientListener listener, String panelId) {
		panelStatus(listener, panelId, 0, false);
	}

	public void panelStatus(RestClientListener listener, String panelId, int executionDelay) {
		panelStatus(listener, panelId, executionDelay, false);
	}
	
	/**
	 * With instant true the operation bypasses the queue through executeOperation; either way
	 * requestSent fires before dispatch and is paired with requestReturned only when a panel
	 * status reply passes the status check.
	 */
	public void panelStatus(RestClientListener listener, String panelId, int executionDelay, boolean instant) {
		String url = "api/panelstatus?id=" + URLEncoder.encode(panelId)
				+ "&password="
				+ URLEncoder.encode(connectionManager.getCurrentPassword())
				+ "&user=" + currentUser;
		RestOperation operation = new RestOperation(listener, connectionManager.getCurrentConnection(),
				RestOperationType.PANEL_STATUS, url, panelId);
		operation.setExecutionDelay(executionDelay);
		currentOperations.add(operation);
		if (requestListener != null)
			requestListener.requestSent();
		if (instant)
			connectionWorker.executeOperation(operation);
		else
			connectionWorker.enqueueUnique(operation);
	}

	public void setCurrentUser(String user) {
		this.currentUser = URLEncoder.encode(user);
	}

	/**
	 * panelId is not sent in the URL; it and cellId ride on the operation so the listener's result
	 * can name the panel and cell that changed.
	 */
	public void postEvent(RestClientListener listener, String cellId,
			String panelId, String value, String type, boolean enqueue) {
		String url = "api/xevent?id=" + URLEncoder.encode(cellId) + "&value=" + URLEncoder.encode(value) + "&type="
				+ URLEncoder.encode(type) + "&password="
				+ URLEncoder.encode(connectionManager.getCurrentPassword());
		RestOperation operation = new RestOperation(listener, connectionManager.getCurrentConnection(),
				RestOperationType.POST_EVENT, url, panelId, cellId);
		currentOperations.add(operation);
		if (enqueue) {
			connectionWorker.enqueueUniqueOperation(operation);
		} else
			connectionWorker.executeOperation(operation);
	}

	public void setRequestListener(RequestListener listener) {
		this.requestListener = listener;
	}

	/**
	 * Uses the caller's connection instead of the current one, sends no password and always runs
	 * immediately, so it can probe a server before it is selected.
	 */
	public void systemStatus(RestClientListener listener, Connection connection) {
		String url = "api/systemstatus";
		RestOperation operation = new RestOperation(listener, connection,
				RestOperationType.SYSTEM_STATUS, url);
		currentOperations.add(operation);
		connectionWorker.executeOperation(operation);
	}
	
	public void ipCameraConfig(RestClientListener listener, Connection connection) {
		String url = "api/camconf";
		RestOperation operation = new RestOperation(listener, connection, RestOperationType.CAMERA_CONFIG, url);
		currentOperations.add(operation);
		connectionWorker.executeOperation(operation);
	}

	public void setProjectVersionObserver(ProjectVersionObserver observer) {
		projectVersionObserver = observer;		
	}

	@Override
	public void connectionWorkerFinished(RestOperation operation) {
		if (currentOperations.contains(operation)) {
			currentOperations.remove(operation);
			RestOperationResult result = operation.getResult();
			// The address type is recorded even when the request failed.
			if (connectionManager != null)
				connectionManager.setAddressType(result.addressType);

				if (result.success) {
					Connection connection = operation.getConnection();
					// check and update proxy setting if needed
					if (connection != null && connection.proxySetting != null && connection.proxySetting.serverSwapped() && connectionManager != null) {
						connectionManager
								.updateProxySetting(connection);
						connection.proxySetting.reset();
					}
					try {

						// A top-level JSON array makes this cast throw ClassCastException, which
						// is handled like malformed JSON.
						JSONObject jsonResult = (JSONObject) new JSONTokener(
								result.result).nextValue();

						// System status replies skip the StatusText check; parseSystemStatus
						// validates them by the presence of HGVersion instead.
						if (operation.getType() == RestOperationType.SYSTEM_STATUS) {
							parseSystemStatus(operation, jsonResult);
						} else {
							if (isStatusOK(jsonResult)) {
								if (connectionManager != null)
									connectionManager
											.setConnectionStatus(ConnectionStatus.CONNECTED);
								parseOperation(operation, jsonResult);
							} else {
								analyzeFailureStatus(jsonResult);
								operationFailed(operation);
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
						operationFailed(operation);
					} catch (ClassCastException ex) {
						ex.printStackTrace();
						operationFailed(operation);
					}
				} else {
					operationFailed(operation);
				}
		}
	}

	private void operationFailed(RestOperation operation) {
		connectionManager.setConnectionStatus(ConnectionStatus.FAILED);
		if (operation.getListener() != null)
			operation.getListener().restOperationFailed(operation);
	}

	private void parseSystemStatus(RestOperation operation,
			JSONObject jsonResult) {
		// optString yields an empty string when the key is absent, so a zero length means the
		// reply is not a valid system status.
		String version = jsonResult.optString("HGVersion");
		if (version.length() > 0) {
			if (operation.getListener() != null) {
				// Proxy support and resources version are copied onto the connection and saved
				// only when a listener exists.
				operation.getConnection().proxySupport = jsonResult.optBoolean("ProxySupport", false);
				operation.getConnection().resourcesVersion = jsonResult.optString("ResourcesVersion", "");
				// update proxy support flag
				connectionManager.update(operation.getConnection());
				HomerInfo info = new HomerInfo(
						jsonResult.optString("ServerName"),
						version,
						jsonResult.optInt("ProjectVersion"),
						operation.getConnection(),
						jsonResult.optString("UUID"));
				operation.getListener().systemStatusResult(info);
			}
		} else
			analyzeFailureStatus(jsonResult);
	}

	/**
	 * Each type reads its own payload key; a type with no case here, such as OBJECT_STATUS,
	 * produces no callback.
	 */
	private void parseOperation(RestOperation operation, JSONObject jsonResult) {
		switch (operation.getType()) {
			case RestOperationType.ALL_PANELS:
				if (operation.getListener() != null) {
					JSONArray jsonResults = jsonResult
							.optJSONArray("MobileDisplayProperties");
					operation.getListener().restOperationResult(operation.getType(),
							jsonResults);
				}
				analyzeProjectVersion(jsonResult);
				break;
			case RestOperationType.PANEL_CONFIG:
				if (operation.getListener() != null) {
					JSONObject jsonResultObject = jsonResult
							.optJSONObject("MobileDisplayProperties");
					operation.getListener().restOperationResult(operation.getType(),
							operation.getPanelId(), jsonResultObject);
				}
				break;
			case RestOperationType.PANEL_STATUS:
				if (requestListener != null)
					requestListener.requestReturned();
				if (operation.getListener() != null) {
					JSONArray jsonResultArray = jsonResult
							.optJSONArray("CellValues");
					// A reply without CellValues is treated as a failure status, and the listener
					// receives nothing.
					if (jsonResultArray != null)
						operation.getListener().restOperationResult(operation.getType(),
								operation.getPanelId(), jsonResultArray);
					else
						analyzeFailureStatus(jsonResult);
				}
				analyzeProjectVersion(jsonResult);
				break;
			case RestOperationType.POST_EVENT:
				if (operation.getListener() != null) {
					jsonResult.optJSONArray("MobileDisplayProperties");
					operation.getListener().restOperationResult(operation.getType(),
							operation.getPanelId(), operation.getCellId());
				}
				break;
			case RestOperationType.CAMERA_CONFIG:
				if (operation.getListener() != null) {
					JSONArray jsonResults = jsonResult
							.optJSONArray("CamerasProperties");
					operation.getListener().restOperationResult(operation.getType(),
							jsonResults);
				}
				break;
		}
	}

	/**
	 * A missing StatusText gives an empty string and so counts as not OK.
	 */
	private boolean isStatusOK(JSONObject jsonResult) {
		return jsonResult.optString("StatusText")
				.equalsIgnoreCase("OK");
	}
	
	private void analyzeFailureStatus(JSONObject jsonResult) {
		// optInt parses a numeric string, so "2001" becomes 2001; a non-numeric or absent
		// StatusText gives 0 and falls to the FAILED branch.
		int errorCode = jsonResult.optInt("StatusText");
		connectionManager.setStatusCode(errorCode);
		if (errorCode == 2001) {
			Log.e("mhomer", "status code 2001");
			connectionManager.setConnectionStatus(ConnectionStatus.AUTHORIZATION_FAILED);
		} else if (errorCode == 2004) {
			Log.e("mhomer", "status 2004");
			if (projectVersionObserver != null) {
				projectVersionObserver.projectVersionChanged();
			}
		} else {
			connectionManager.setConnectionStatus(ConnectionStatus.FAILED);
		}
	}

	private void analyzeProjectVersion(JSONObject jsonResult) {
		int projectVersion = jsonResult.optInt("ProjectVersion");
		// Trace: stored 0, reply 5 stores 5 silently; next reply 7 notifies and stores 7; a reply
		// lacking ProjectVersion stores 0, so the following version again passes silently.
		if (projectVersion > 0 && projectVersion != currentProjectVersion) {
			if (currentProjectVersion != 0 && projectVersionObserver != null) {
				projectVersionObserver.projectVersionChanged();
			}
		}
		currentProjectVersion = projectVersion;
	}
	
	/**
	 * After clearing, the next version received is taken as a baseline without notifying the
	 * observer.
	 */
	public void clearProjectVersion() {
		currentProjectVersion = 0;
	}
	
	public void setProjectVersion(int projectVersion) {
		currentProjectVersion = projectVersion;
	}
}
