/*
 * Download callbacks: progress as current out of max, failure, and completion.
 */
package eu.evlavan.homer.listener;

public interface DownloadListener {

	public void onDownloadProgress(int current, int max);
	
	public void onDownloadFailed();

	public void onDownloadComplete();
	
}
