/*
 * Describes one REST request: fixed listener, connection, type code and URL, with optional panel
 * and cell ids, a delay setting and a result filled in after it runs. RestClient builds these and
 * reads the result back when the worker reports completion.
 */
package eu.evlavan.homer;

import eu.evlavan.homer.listener.RestClientListener;

public class RestOperation {

	/**
	 * Receives the outcome callbacks; may be null, and RestClient checks for null before each
	 * call.
	 */
	private final RestClientListener sender;

	private final Connection connection;

	/**
	 * One of the RestOperationType constants; RestClient switches on it to choose how the reply is
	 * parsed.
	 */
	private final int operationType;

	private final String url;
	
	private String panelId;
	private String cellId;

	// output
	private RestOperationResult result;
	
	/**
	 * Defaults to 0; RestClient sets it only for panel status requests.
	 */
	private int executionDelay;

	public Connection getConnection() {
		return connection;
	}

	public String getUrl() {
		return url;
	}

	public String getPanelId() {
		return panelId;
	}
	
	public String getCellId() {
		return cellId;
	}
	
	public RestOperationResult getResult() {
		return result;
	}

	public void setResult(RestOperationResult result) {
		this.result = result;
	}

	public int getType() {
		return operationType;
	}

	public RestClientListener getListener() {
		return sender;
	}
	
	public int getExecutionDelay() {
		return executionDelay;
	}
	
	public void setExecutionDelay(int executionDelay) {
		this.executionDelay = executionDelay;
	}

	public RestOperation(RestClientListener listener, Connection connection, int operationType, String url) {
		this.sender = listener;
		this.connection = connection;
		this.operationType = operationType;
		this.url = url;
	}
	
	/**
	 * Chains to the four-argument constructor, so the required fields are set in one place.
	 */
	public RestOperation(RestClientListener listener, Connection connection, int operationType, String url, String panelId) {
		this(listener, connection, operationType, url);
		this.panelId = panelId;
	}
	
	public RestOperation(RestClientListener listener, Connection connection, int operationType, String url, String panelId, String cellId) {
		this(listener, connection, operationType, url, panelId);
		this.cellId = cellId;
	}
}
