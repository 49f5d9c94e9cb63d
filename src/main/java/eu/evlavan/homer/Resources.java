/*
 * Keeps an on-device cache of server-supplied icons, background skins, sounds and panel JSON
 * configuration under a per-version directory inside the app's files dir, and fills it from the
 * server. downloadAll picks one of two paths. For a non-LAN connection with a resources version, a
 * file list from WHProxyManager is filtered and fetched by AsyncFileDownloader, then its zip
 * archives are unpacked. Otherwise a Downloader thread reads list.txt files from the server,
 * directly over HTTP/HTTPS or through a SOCKS5 proxy in cloud mode, and fetches what is missing.
 * Both paths create a marker file on success, which shouldDownload checks; every getter reads from
 * versionedCacheDir, so setWorkingVersion or downloadAll must run first.
 */
package eu.evlavan.homer;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.chilkatsoft.CkHttp;
import com.chilkatsoft.CkHttpResponse;

import eu.evlavan.homer.enums.ServerRemoteAccessMode;
import eu.evlavan.homer.listener.DownloadListener;
import eu.evlavan.homer.whproxy.ProxySetting;
import eu.evlavan.homer.whproxy.WHProxyManager;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Resources {
	private final Context context;
	/**
	 * Filled once by initGraphicsSizes in ascending order, so getAvailableSize can return the
	 * first entry that is large enough.
	 */
	private final ArrayList<Integer> iconSizes = new ArrayList<Integer>();
	private Bitmap backgroundBitmap;
	/**
	 * Its presence in a version directory means a whole download finished; only the two download
	 * paths create it.
	 */
	private final String cacheMarker = "cacheExists.cache";
	/**
	 * Keyed by name + "_" + size, e.g. "lamp.png_80"; cleared by freeResources.
	 */
	private final HashMap<String, Bitmap> bitmapCache = new HashMap<String, Bitmap>();
	/**
	 * Null until makeDirectories runs; the image, sound and panel getters return null while it is
	 * null.
	 */
	private File versionedCacheDir;
	private Connection currentConnection;
	/**
	 * Set on the first non-empty listing and never refreshed afterwards, even if the working
	 * version changes.
	 */
	private ArrayList<String> soundsListCached;
	private DownloadListener downloadListener;
	private Downloader thread;
	private AsyncFileDownloader asyncDownloader;
	/**
	 * Both fields hold the screen size in portrait order, with width as the shorter side;
	 * getBestMatchingBackground compares skins against them.
	 */
	private int desiredSkinWidth;
	private int desiredSkinHeight;
	/**
	 * Denominator for progress callbacks, reset by getPackageList and getDownloadList before they
	 * count.
	 */
	private int totalFilesCount = 0;
	/**
	 * Reset to false by downloadAll and switched to true after the first failed icon-list request,
	 * after which every built URL uses https.
	 */
	private boolean isSecureProtocol;
	/**
	 * Retry counter shared by downloadIconList and downloadSkinsList; callers reset it to zero
	 * before each list request.
	 */
	private int errorCount = 0;
	private static final int MAX_ERROR_COUNT = 3;
    /**
     * Milliseconds, used as both the connect timeout and the socket read timeout in makeRequest.
     */
    private final int downloadFileTimeout = 3000;
	CkHttp ckHttp;

	private String currentHomerVersion;
	private int currentProjectVersion;
	private String currentDeviceUUID;
	
	/**
	 * When true, Downloader uses the package lists and unzips afterwards, and download skips the
	 * cloud-proxy branch.
	 */
	private boolean packageMode = false;
	private boolean isBlackBerry;

	public void setDownloadListener(DownloadListener downloadListener) {
		this.downloadListener = downloadListener;
	}

	static {
        // The same os.name test is repeated in the constructor to set isBlackBerry, so the native
        // HTTP client is only used where its library was loaded.
        String v = System.getProperty("os.name").toLowerCase();

		// chilkat http is not loaded on BlackBerry / QNX
		if (!v.contains("blackberry") && !v.contains("qnx")) {
			System.loadLibrary("chilkathttp");
		}
	 }
	
	/**
	 * On an unlock failure ckHttp stays null, which makes makeProxyRequest return null and every
	 * proxied request fail.
	 */
	private void initProxyClient() {
        ckHttp = new CkHttp();
		boolean success;

		success = ckHttp.UnlockComponent("CHILKAT_UNLOCK_CODE");
		if (!success) {
			Log.e("PROXY", "Error in validating proxy library");
			ckHttp = null;
		} else {
			Log.i("PROXY", "Proxy library init success (Resources)");
		}

	}
	
	/**
	 * The display is measured here, so the icon sizes and desired skin size are fixed for the
	 * lifetime of the object.
	 */
	public Resources(Context context) {
		this.context = context;
		initGraphicsSizes();

        String v = System.getProperty("os.name").toLowerCase();
		isBlackBerry = v.contains("blackberry") || v.contains("qnx");
	}
	
	/**
	 * The next getImageBitmap or getBackgroundBitmap call reloads from disk; this is also the only
	 * way to drop a background picked for an old orientation.
	 */
	public void freeResources() {
		bitmapCache.clear();
		backgroundBitmap = null;
	}
	
	/**
	 * Real metrics on API 18+ include system bars. Example: 1080x1920 gives min 1080, max 1080/2.5
	 * = 432, so all ten sizes up to 400 are kept; 480x800 gives max 192, keeping 40 to 160. A
	 * display shorter than 100 pixels would leave the list empty.
	 */
	@SuppressLint("NewApi")
	private void initGraphicsSizes(){
		DisplayMetrics displaymetrics = new DisplayMetrics();
		WindowManager wm =(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			wm.getDefaultDisplay().getRealMetrics(displaymetrics);
		} else {
			wm.getDefaultDisplay().getMetrics(displaymetrics);
		}
		int min = displaymetrics.widthPixels < displaymetrics.heightPixels ? displaymetrics.widthPixels : displaymetrics.heightPixels;
		float denominator = 2.5f;
		float minIconSize = 0;
		float maxIconSize = min/denominator;
		int [] sizes = new int[]{40, 60, 80, 100, 120, 160, 200, 240, 320, 400};
		for (int i : sizes) {
			if (i >= minIconSize && i <= maxIconSize) {
				iconSizes.add(i);
			}
		}
		desiredSkinWidth = displaymetrics.widthPixels;
		desiredSkinHeight = displaymetrics.heightPixels;
		// Swapping puts the skin size in portrait order whatever the current orientation is.
		if (desiredSkinWidth > desiredSkinHeight){
			int a = desiredSkinWidth;
			desiredSkinWidth = desiredSkinHeight;
			desiredSkinHeight = a;
		}
	}
	
	/**
	 * makeDirectories reduces the raw version string to a directory name, so this and downloadAll
	 * address the same folder.
	 */
	public void setWorkingVersion(String homerVersion) {
		makeDirectories(homerVersion);
	}

	public void setProjectVersion(int projectVersion) {
		currentProjectVersion = projectVersion;
	}

	public int getProjectVersion() {
		return currentProjectVersion;
	}

	public void setDeviceUUID(String deviceUUID) {
		currentDeviceUUID = deviceUUID;
	}

	/**
	 * Example: the server reports "2.1" while "2.0" is requested, so the result is true without
	 * checking disk; an empty server version falls through to the marker check. Strings are
	 * compared raw, before the digit reduction done for directory names.
	 */
	public Boolean shouldDownload(Connection connection, String homerVersion) {
		if (connection.homerVersion.length() > 0 &&
			!connection.homerVersion.equals(homerVersion)) {

			// server reports a different version than the requested one
			return true;
		}
		File markerFile = new File(getVersionedCacheDir(homerVersion) + "/" + cacheMarker);
		return !markerFile.exists();
	}
	
	/**
	 * Returns the smallest cached size not below the request, else the largest. With sizes 40 to
	 * 200, a request of 90 gives 100 and 500 gives 200; an empty list makes get(-1) throw.
	 */
	public int getAvailableSize(int size) {
		for (Integer i : iconSizes) {
			if (i>=size) {
				return i;
			}
		}
		return iconSizes.get(iconSizes.size() - 1);
	}

	/**
	 * Returns the internal list itself, not a copy.
	 */
	public ArrayList<Integer> getRoundedSizes() {
		return iconSizes;
	}

	/**
	 * Reads <versionedCacheDir>/<size>/<name>, using the unpadded size that unzipAllFiles writes
	 * to, e.g. 80 rather than 080.
	 */
	public Drawable getImageDrawable(String name, int size) {
		Drawable d = null;
		if (versionedCacheDir != null) {
			File file = new File(versionedCacheDir + "/" + size + "/" + name);
			if (file.isFile()) {
				d = Drawable.createFromPath(file.getAbsolutePath());
			}
		}
		return d;

	}
	
	/**
	 * Only successful loads are memoized, so a missing image is looked up on disk again on every
	 * call.
	 */
	public Bitmap getImageBitmap(String name, int size) {
		Bitmap b = null;
		String uniqueName = name + "_" + size;
		if (bitmapCache.containsKey(uniqueName)) {
			b = bitmapCache.get(uniqueName);
		}else {
			Drawable d = getImageDrawable(name, size);
			if (d != null) {
				b = drawableToBitmap(d);
				bitmapCache.put(uniqueName, b);
			}
		}
		return b;
	}

	/**
	 * A BitmapDrawable hands back its own bitmap; any other drawable is rendered onto a new
	 * ARGB_8888 bitmap at its intrinsic size.
	 */
	private Bitmap drawableToBitmap(Drawable drawable) {
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			bitmap = ((BitmapDrawable) drawable).getBitmap();
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
					drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);
		}
		return bitmap;
	}

	/**
	 * Orientation is read from getMetrics at call time: portrait picks background_vertical.png,
	 * otherwise background_horizontal.png.
	 */
	public Drawable getBackground() {
		Drawable d = null;
		if (versionedCacheDir != null) {
			DisplayMetrics displaymetrics = new DisplayMetrics();
			WindowManager wm =(WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(displaymetrics);
			File file;
			if (displaymetrics.widthPixels < displaymetrics.heightPixels) {
				file = new File(versionedCacheDir + "/background_vertical.png");
			} else {
				file = new File(versionedCacheDir + "/background_horizontal.png");
			}
			if (file.isFile()) {
				d = Drawable.createFromPath(file.getAbsolutePath());
			}
		}		
		return d;
	}
	
	/**
	 * The first successful result is kept, so an orientation change is not reflected until
	 * freeResources clears it.
	 */
	public Bitmap getBackgroundBitmap() {
		if (backgroundBitmap == null) {
			Drawable d = getBackground();
			if (d != null) {
				backgroundBitmap = drawableToBitmap(d);
			}
		}
		return backgroundBitmap;
	}

    /**
     * Returns the absolute path only when the file exists, otherwise null.
     */
    public String getSoundPath(String name) {
        String s = null;
        if (versionedCacheDir != null) {
            File file = new File(versionedCacheDir + "/sounds/" + name);
            if (file.isFile()) {
                s = versionedCacheDir + "/sounds/" + name;
            }
        }
        return s;
    }
	
    /**
     * An empty or missing sounds folder returns a fresh empty list that is not cached, so the
     * folder is listed again next time.
     */
    public ArrayList<String> getSoundsList() {
        if (soundsListCached != null) {
            return soundsListCached;
        }
        ArrayList<String> list = new ArrayList<>();
        File file = new File(versionedCacheDir+"/sounds/");
        String [] filesArray = file.list(null);


        if (filesArray == null) {
            return list;
        }

        for (String s : filesArray) {
            list.add(s.trim());
        }
        soundsListCached = list;
        return list;
    }
    /**
     * Names present in <dir>/<size>/; getDownloadList uses this to skip icons already on disk.
     */
    public ArrayList<String> getIconsList(int size){
        ArrayList<String> list = new ArrayList<>();
        File file = new File(versionedCacheDir+"/"+size+"/");
        String [] filesArray = file.list(null);
        if (filesArray == null) {
            return list;
        }
        for (String s : filesArray) {
            list.add(s.trim());
        }
        return list;
    }
	/**
	 * Replaces currentConnection, which the later download and list calls also read; returns null
	 * when the list request fails.
	 */
	public ArrayList<String> getHomerIconList(Connection connection, int size) {
		currentConnection = connection;
		ArrayList<String> list = downloadIconList(size);
        return list;
	}
	
	private void makeDirectories(String homerVersion){
		versionedCacheDir = new File(getVersionedCacheDir(homerVersion));
		if (!versionedCacheDir.exists()) {
			versionedCacheDir.mkdirs();
		}
	}

	/**
	 * Absolute path under the app files dir; shouldDownload, the marker writers and
	 * makeDirectories all build their paths through here.
	 */
	private String getVersionedCacheDir(String homerVersion) {
		return context.getFilesDir().getAbsolutePath() + "/" + makeVersionString(homerVersion);
	}

	/**
	 * The regex strips the version string down to a directory-safe name; if nothing is left, the
	 * fixed name unknow_ver is used, so all such versions share one folder.
	 */
	private String makeVersionString(String homerVersion) {
		String cacheDirectory = homerVersion.replaceAll("[^[0-9]]", "");
		if (cacheDirectory.length() == 0) {
			cacheDirectory = "unknow_ver";
		}

		return cacheDirectory;
	}

	/**
	 * The context must be an Activity on the package branch because of the cast to build
	 * WHProxyManager. Reported paths with fewer than three segments are dropped; the rest are
	 * sorted by their second-to-last segment into icons, skins and other.
	 */
	public void downloadAll(Connection connection, String homerVersion) {
		isSecureProtocol = false;
		currentHomerVersion = makeVersionString(homerVersion);
		makeDirectories(currentHomerVersion);
		currentConnection = connection;
		if (connection.lastAddressType != AddressType.LAN && connection.resourcesVersion.length() != 0) {
			Log.i("Download", "download packages");
			WHProxyManager proxyManager = new WHProxyManager((Activity)context);

			String [] array = proxyManager.getResourcesForVersion(connection.resourcesVersion);
			iconList = new ArrayList<String>();
			skinList = new ArrayList<String>();
			ArrayList<String> skinListNames = new ArrayList<String>();
			otherList = new ArrayList<String>();
			
			for (String r : array) {
				String[] split = r.split("/");
				if (split.length > 2) {
					String type = split[split.length - 2];
					if (type.equals("icons")) {
						String name = split[split.length - 1];
						// Example: ".../icons/080.zip" gives size 80, kept only if 80 is in
						// iconSizes; a name not starting with three digits throws
						// NumberFormatException.
						int size = Integer.valueOf(name.substring(0, 3));
						if (iconSizes.contains(size)) {
							iconList.add(r);
						}
					} else if (type.equals("skins")){
						skinList.add(r);
						skinListNames.add(split[split.length - 1]);
					} else {
						otherList.add(r);
					}
				}
			}
			
			// Skin names are matched by file name only; the chosen indexes then map back to the
			// full paths in skinList, which shares their order.
			String landscape = getBestMatchingBackground(skinListNames, true);
			String portrait = getBestMatchingBackground(skinListNames, false);
			int indexLand = skinListNames.indexOf(landscape);
			int indexPort = skinListNames.indexOf(portrait);
			
			// Both orientations are required; landscape must stay at index 0 and portrait at index
			// 1, because getPackageList maps index 0 to the horizontal file and index 1 to the
			// vertical one.
			if (indexLand >= 0 && indexPort >= 0) {
				landscape = skinList.get(indexLand);
				portrait = skinList.get(indexPort);
				skinList.clear();
				skinList.add(landscape);
				skinList.add(portrait);
			} else {
				skinList.clear();
			}
			
			HashMap<String, String> list = getPackageList(iconList, skinList, otherList);
			asyncDownloader = new AsyncFileDownloader();
			asyncDownloader.execute(list);
		} else {
		    // The proxy client is only needed on this branch, where download and the list requests
		    // may go through makeProxyRequest.
		    if (!isBlackBerry)
		    	initProxyClient();
		    
			thread = new Downloader();
			if (thread.getState() == Thread.State.NEW ||
				thread.getState() == Thread.State.TERMINATED) {
				thread.start();
			}
		}
	}

	protected boolean downloadRemote(String url, String filename){
        int proto = url.lastIndexOf("//") + 2;
        String baseUri = proto < url.length() ? url.substring(proto) : url;
		CkHttpResponse response = makeProxyRequest(baseUri, currentConnection.deviceUUID, currentConnection.proxySetting);
		if (response == null) {
			return false;
		}
		String path = versionedCacheDir.getAbsolutePath() + "/" + filename;

		File f = new File(versionedCacheDir.getAbsolutePath() + "/" + filename);
		File parent = f.getParentFile();
        if (!parent.exists()){
        	parent.mkdirs();
        }
		return response.SaveBodyBinary(path);
	}
	
	/**
	 * The cloud branch is chosen only when both addresses are empty, a proxy setting exists and
	 * the mode is CLOUD. Otherwise an existing file counts as success, and the body goes to the
	 * shared "tmp" file first, so the final name is only created once the whole body has arrived.
	 * Returns false on a non-200 response or IOException.
	 */
	protected boolean download(String url, String filename){
		if (!packageMode && currentConnection.lanAddress.length() == 0 &&
				currentConnection.wanAddress.length() == 0 &&
				currentConnection.proxySetting != null &&
				currentConnection.remoteAccessMode == ServerRemoteAccessMode.CLOUD) {

			return downloadRemote(url, filename);
		}

	 	try{
	 		URL homerUrl = new URL(url);
	 		File f = new File(versionedCacheDir.getAbsolutePath() + "/" + filename);
	 		if (f.exists()) {
	 			return true;
			}
			
	 		File tmpFile = new File(versionedCacheDir.getAbsolutePath() + "/tmp");

	 		if (tmpFile.exists()) {
	 			tmpFile.delete();
			}

			File parent = f.getParentFile();
	 		if (!parent.exists()){
	 			parent.mkdirs();
	 		}
	 		HttpResponse response = makeRequest(homerUrl.toString(), true);
	 		if (response != null) {
	 			FileOutputStream os = new FileOutputStream(tmpFile);
				response.getEntity().writeTo(os);
				os.close();
				FileInputStream is = new FileInputStream(tmpFile);
				OutputStream out = new FileOutputStream(f);
				byte []buf = new byte[1024];
				int len;
				while ((len = is.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				is.close();
				out.close();
				tmpFile.delete();
				return true;
			}
		}catch(IOException e){
			Log.e("homer", e.toString());
		}
	 	return false;
	}

	/**
	 * Sends a SOCKS5 GET with the device UUID as user name. Example: an empty primary IP leaves
	 * res null, so the secondary proxy is tried; if the primary answers 404, the secondary is
	 * tried too. Only a 200 response is returned, otherwise null.
	 */
	private CkHttpResponse makeProxyRequest(String uri, String uuid, ProxySetting proxySetting) {
		if (isBlackBerry)
			return null;
		
		if (ckHttp == null || proxySetting == null) {
			return null;
		}

		ckHttp.put_SocksUsername(uuid);
		ckHttp.put_SocksPassword(proxySetting.proxyPassword);
		ckHttp.put_SocksVersion(5);

		String resultUri = "https://" + proxySetting.url + "/" + uri;
		CkHttpResponse res = null;

		if (proxySetting.primaryProxyIp != null && proxySetting.primaryProxyIp.length() > 0) {
			ckHttp.put_SocksHostname(proxySetting.primaryProxyIp);
			ckHttp.put_SocksPort((int) proxySetting.primaryProxyPort);

			Log.d("homer", "[PROXY " + proxySetting.primaryProxyIp + ":" + proxySetting.primaryProxyPort + "] " + resultUri);
			res = ckHttp.QuickGetObj(resultUri);
		}

		if (res == null || res.get_StatusCode() != 200) {
			if (proxySetting.secondaryProxyIp != null && proxySetting.secondaryProxyIp.length() > 0) {
				String errorTxt = ckHttp.lastErrorText();
				Log.e("PROXY", errorTxt);

				ckHttp.put_SocksHostname(proxySetting.secondaryProxyIp);
				ckHttp.put_SocksPort((int) proxySetting.secondaryProxyPort);

				Log.d("homer", "[PROXY2 " + proxySetting.secondaryProxyIp + ":" + proxySetting.secondaryProxyPort + "] " + resultUri);
				res = ckHttp.QuickGetObj(resultUri);
			}
		}

		if (res != null && res.get_StatusCode() == 200) {
			return res;
		} else {
			String errorTxt = ckHttp.lastErrorText();
			Log.e("PROXY", errorTxt);
			return null;
		}
	}


	/**
	 * With first=true, an IllegalArgumentException retries once with the client returned by
	 * getHttpClient(false). Non-200 statuses and any other exception give null, so callers treat
	 * null as failure.
	 */
	private HttpResponse makeRequest(String url, boolean first){

		DefaultHttpClient client = ConnectionWorker.getHttpClient(first);

		HttpParams httpParams = client.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, downloadFileTimeout);
		HttpConnectionParams.setSoTimeout(httpParams, downloadFileTimeout);
		client.setParams( httpParams );


		try {
			Log.d("homer", "GET: " + url );
			HttpGet get = new HttpGet( url );
			HttpResponse response = client.execute( get );

			if(response.getStatusLine().getStatusCode() == 200) {
				return response;
			}
			Log.e("homer", "error getting " + url + "; error code = " + response.getStatusLine().getStatusCode());
		} catch (IllegalArgumentException e){
			if (first) {
				return makeRequest(url, false);
			}
		} catch (Exception e) {
			Log.e("homer", e.toString());
		}
		return null;
	}
	
	/**
	 * Filled by downloadAll's package branch and read again by Downloader when packageMode is set.
	 */
	private ArrayList<String> iconList;
	private ArrayList<String> skinList;
	private ArrayList<String> otherList;


	/**
	 * Maps source URL to a local relative name: icons keep their last segment, skin 0 becomes the
	 * horizontal background and skin 1 the vertical one, and only the first other entry is
	 * fetched, as sounds.zip. Because the URL is the key, if both skins are the same URL the later
	 * horizontal put wins and totalFilesCount becomes 1.
	 */
	private HashMap<String, String> getPackageList(ArrayList<String> iconList, ArrayList<String> skinList, ArrayList<String> otherList) {
		HashMap<String,String> list = new HashMap<String, String>();
		totalFilesCount = 0;
		for (String icon : iconList) {
			String[] split = icon.split("/");
			String name = split[split.length - 1];
			list.put(icon, name);
		}
		if (skinList.size() > 1) {
			list.put(skinList.get(1), "background_vertical.png");
		}
		if (skinList.size() > 0) {
			list.put(skinList.get(0), "background_horizontal.png");
		}
		if (otherList.size() > 0) {
			list.put(otherList.get(0), "sounds.zip");
		}
		
		totalFilesCount = list.size();
		return list;
	}
	
	/**
	 * Any failed icon list makes the whole result null and the download fails, while a failed skin
	 * list only omits backgrounds. totalFilesCount counts every listed icon, but the map holds
	 * only missing ones: with 50 listed and 45 present the map has 5 entries, and Downloader
	 * starts its counter at 45.
	 */
	private HashMap<String,String> getDownloadList(){
		HashMap<String,String> list = new HashMap<String, String>();
		totalFilesCount = 0;
		for (int size : iconSizes) {
			errorCount = 0;
			ArrayList<String> iconList = downloadIconList(size);
			if (iconList==null) {
				return null;
			}
			totalFilesCount += iconList.size();
			ArrayList<String> iconsListArray = getIconsList(size);
			for (String icon : iconList) {
				if(!iconsListArray.contains(icon)) {
					// Sizes are zero-padded to three digits in URLs, e.g. 80 becomes "080", but
					// stored unpadded, matching getImageDrawable.
					list.put(getHttpProtocol()+currentConnection.lastKnownIP+"/icons/"+String.format("%03d", size)+"/"+icon, size+"/"+icon);
				}
			}
		}
		errorCount = 0;
		ArrayList<String> skinList = downloadSkinsList();
		if (skinList != null) {
			//vertical
			String bs = getBestMatchingBackground(skinList, false);
			if (bs!=null) {
				Log.i("mhomer", "best bg for " + desiredSkinWidth + "x" + desiredSkinHeight + " is " + bs);
				totalFilesCount ++;
				list.put(getHttpProtocol()+currentConnection.lastKnownIP+"/skins/"+bs, "background_vertical.png");
			}
			//horizontal
			bs = getBestMatchingBackground(skinList, true);
			if (bs!=null) {
				Log.i("mhomer", "best bg for " + desiredSkinHeight + "x" + desiredSkinWidth + " is " + bs);
				totalFilesCount ++;
				list.put(getHttpProtocol()+currentConnection.lastKnownIP+"/skins/"+bs, "background_horizontal.png");
			}
		}
		return list; 
	}

	/**
	 * Splitting on runs of CR/LF folds blank lines together; there is no retry here, and a null
	 * return fails the whole download.
	 */
	private ArrayList<String> downloadIconListRemote(int size) {
		ArrayList<String> list = new ArrayList<String>();

		String urlPath = "/icons/"+String.format("%03d", size)+"/list.txt";

		CkHttpResponse response = makeProxyRequest(urlPath, currentConnection.deviceUUID, currentConnection.proxySetting);

		if (response != null) {
			String [] array = response.bodyStr().split("[\\r\\n]+");
			for (int i=0;i<array.length;i++){
				list.add(array[i].trim());
			}
		} else {
			return null;
		}

		return list;
	}

	/**
	 * A first failure over http switches permanently to https and tries again, then up to
	 * MAX_ERROR_COUNT further tries follow. Starting from http with errorCount 0 that is five
	 * requests: one http, then https with errorCount rising to 1, 2 and 3, and the fifth failure,
	 * at 4, returns null.
	 */
	private ArrayList<String> downloadIconList (int size){
		// first try http, on failure switch to https and retry
		ArrayList<String> list = new ArrayList<String>();

		HttpResponse response = null;
		if (currentConnection == null) {
			return null;
		}

		if (currentConnection.lanAddress.length() == 0 && currentConnection.wanAddress.length() == 0 &&
			currentConnection.proxySetting != null &&
			currentConnection.remoteAccessMode == ServerRemoteAccessMode.CLOUD) {

			return downloadIconListRemote(size);
		} else {
			try {
				URL homerUrl = new URL(getHttpProtocol()+currentConnection.lastKnownIP+"/icons/"+String.format("%03d", size)+"/list.txt");
				response = makeRequest(homerUrl.toString(), true);
				if(response!=null){
					String []array = EntityUtils.toString(response.getEntity()).split("[\\r\\n]+");
					for (int i=0;i<array.length;i++){
						list.add(array[i].trim());
					}
				}
			} catch (IOException e) {
				Log.e("homer", "IOException: " + e.getLocalizedMessage());
			}
			if (response==null && !isSecureProtocol) {
				isSecureProtocol = true;
				return downloadIconList (size);
			} else if (response==null){
				errorCount ++;
				if (errorCount <= MAX_ERROR_COUNT) {
					return downloadIconList (size);
				}
				return null;
			}
		}

		return list;
	}

	/**
	 * Same list format and single-attempt behaviour as downloadIconListRemote.
	 */
	private ArrayList<String> downloadSkinListRemote() {
		ArrayList<String> list = new ArrayList<String>();

		String urlPath = "/skins/list.txt";

		CkHttpResponse response = makeProxyRequest(urlPath, currentConnection.deviceUUID, currentConnection.proxySetting);

		if (response != null) {
			String [] array = response.bodyStr().split("[\\r\\n]+");
			for (int i=0;i<array.length;i++){
				list.add(array[i].trim());
			}
		} else {
			return null;
		}

		return list;
	}

	/**
	 * Up to four requests (the first plus MAX_ERROR_COUNT retries) with no protocol switch; an
	 * IOException while reading the body returns null at once.
	 */
	private ArrayList<String> downloadSkinsList(){
		ArrayList<String> list = new ArrayList<String>();
		if (currentConnection.lanAddress.length() == 0 && currentConnection.wanAddress.length() == 0 &&
			currentConnection.proxySetting != null &&
				currentConnection.remoteAccessMode == ServerRemoteAccessMode.CLOUD) {

			return downloadSkinListRemote();
		} else {

			try {
				URL homerUrl = new URL(getHttpProtocol() + currentConnection.lastKnownIP + "/skins/list.txt");
				Log.e("homer", homerUrl.toString());
				HttpResponse response = makeRequest(homerUrl.toString(), true);
				if (response == null) {
					errorCount++;
					if (errorCount <= MAX_ERROR_COUNT) {
						return downloadSkinsList();
					}
					return null;
				} else {
					String[] array = EntityUtils.toString(response.getEntity()).split("[\\r\\n]+");
					for (int i = 0; i < array.length; i++) {
						list.add(array[i].trim());
					}
				}
			} catch (IOException e) {
				return null;
			}
		}
		return list;
	}

	/**
	 * Names split on '.' need at least four parts, read as factor, width and height, e.g.
	 * "bg.1.1080.1920.png". Only factor 1 counts, and non-numeric parts throw. With flip, width
	 * and height are swapped after requiring stored width ≥ height, so landscape skins are
	 * compared in portrait order. Example with a 1080x1920 target: 1440x2560 is taken first, then
	 * 1200x1920 replaces it because its width is smaller. If none is large enough, the largest is
	 * used; if none qualifies at all, the result is null.
	 */
	private String getBestMatchingBackground(ArrayList<String> array, boolean flip) {
		int desiredByDesiredMin = 1;
		int desiredWidth = 99999;
		int desiredHeight = 99999;
		String bestResolution = null;
		int desiredWidthMax = 0;
		int desiredHeightMax = 0;
		String bestResolutionMax = null;
		for (String s : array) {
			String [] spliter = s.split("\\.");
			if (spliter.length < 4) {
				continue;
			}
			int toCheckByDesired = Integer.parseInt(spliter[1]);
			int w = Integer.parseInt(spliter[2]);
			int h = Integer.parseInt(spliter[3]);
			if (flip) {
				w = Integer.parseInt(spliter[3]);
				h = Integer.parseInt(spliter[2]);
				if (h < w) {
					continue;
				}
			} else {
				if (h < w) {
					continue;
				}
			}
			// An exact size stops the search at once, ignoring any later entries.
			if (toCheckByDesired==desiredByDesiredMin&&w==desiredSkinWidth&&h==desiredSkinHeight) {
				//exact match
				bestResolution = s;
				break;
			}
			//this will find lowest bigger than desired
			if (toCheckByDesired==desiredByDesiredMin&&w>=desiredSkinWidth&&h>=desiredSkinHeight&&w<desiredWidth) {
				desiredWidth = w;
				desiredHeight = h;
				bestResolution = s;
			}else if (toCheckByDesired==desiredByDesiredMin&&w>=desiredSkinWidth&&h>=desiredSkinHeight&&h<desiredHeight) {
				desiredWidth = w;
				desiredHeight = h;
				bestResolution = s;
			}
			//this will find biggest resolution if bigger wont be found
			if (toCheckByDesired==desiredByDesiredMin&&desiredWidthMax<w&&desiredHeightMax<h) {
				desiredWidthMax = w;
				desiredHeightMax = h;
				bestResolutionMax = s;
			}
		}
		if (bestResolution==null) {
			//fall back to the biggest one
			bestResolution = bestResolutionMax;
		}
		return bestResolution;
	}

	private String getHttpProtocol() {
		String protocol;
		if (isSecureProtocol) {
			protocol = "https://";
		} else {
			protocol = "http://";
		}
		return protocol;
	}
	
	/**
	 * Both are cooperative stops: Downloader checks its flag only between files, and cancel(false)
	 * does not interrupt the running task, so the file in progress still completes.
	 */
	public void release() {
		if (thread != null) {
			thread.breakDownload();
		}
		if (asyncDownloader != null) {
			asyncDownloader.breakDownload();
			asyncDownloader.cancel(false);
		}
	}

	/**
	 * The file name depends on setDeviceUUID and setProjectVersion; unset values give
	 * "null.0.conf". The file is overwritten, not appended.
	 */
	public void storeAllPanels(JSONArray panels) {
		if (versionedCacheDir == null) {
			return;
		}
		File config = new File(versionedCacheDir + "/" + currentDeviceUUID + "." + currentProjectVersion + ".conf");
		try {
			if (!config.exists()) {
				config.createNewFile();
			}
			BufferedWriter buff = new BufferedWriter(new FileWriter(config, false));
			buff.write(panels.toString());
			buff.close();
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Lines are joined without separators; a missing, empty or unparsable file returns null.
	 */
	public JSONArray getAllPanels() {
		if (versionedCacheDir == null) {
			return null;
		}
		File config = new File(versionedCacheDir + "/" + currentDeviceUUID + "." + currentProjectVersion + ".conf");

		String file = "";
		if (config.exists()) {
			BufferedReader buff;
			try {
				buff = new BufferedReader(new FileReader(config));
				String line;
				while ((line = buff.readLine()) != null) {
					file += line;
				}
				buff.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		JSONArray out = null;
		if (file.length() > 0) {
			try {
				out = new JSONArray(file);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return out;
	}

	/**
	 * Same naming as storeAllPanels with the panel id inserted before ".conf", one file per panel.
	 */
	public void storePanelConfig(String panelId, JSONObject json){
		if (versionedCacheDir == null) {
			return;
		}
		File config = new File(versionedCacheDir + "/" + currentDeviceUUID + "." + currentProjectVersion + "." + panelId + ".conf");
		try {
			if (!config.exists()) {
				config.createNewFile();
			}
			BufferedWriter buff = new BufferedWriter(new FileWriter(config, false));
			buff.write(json.toString());
			buff.close();
		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	/**
	 * Returns null for a missing, empty or unparsable panel file, like getAllPanels.
	 */
	public JSONObject getPanelConfig(String panelId){
		if (versionedCacheDir == null) {
			return null;
		}
		File config = new File(versionedCacheDir + "/" + currentDeviceUUID + "." + currentProjectVersion + "." + panelId + ".conf");

		String file = "";
		if (config.exists()) {
			BufferedReader buff;
			try {
				buff = new BufferedReader(new FileReader(config));
				String line;
				while ((line = buff.readLine()) != null) {
					file += line;
				}
				buff.close();

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		JSONObject out = null;
		if (file.length() > 0) {
			try {
				out = new JSONObject(file);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return out;
	}

	/**
	 * Only values containing "zip" are unpacked. "sounds.zip" extracts into the version directory,
	 * and any other archive name must parse as an integer: "080.zip" extracts into <dir>/80,
	 * matching getImageDrawable's paths. The archive is deleted after extraction, and an
	 * IOException only abandons that one archive.
	 */
	protected void unzipAllFiles(HashMap<String, String> itemsList) {
		Iterator<Map.Entry<String, String>> iterator = itemsList.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> item = iterator.next();
			String fileName = item.getValue();
			byte[] buffer = new byte[1024];
			if (fileName.contains("zip")) {
				try {
					File f = new File(versionedCacheDir.getAbsolutePath() + "/" + fileName);
					if (f.exists()) {
						String name = f.getName().replace(".zip", "");
						File parentDir = versionedCacheDir;
						if (!name.equals("sounds")) {
							parentDir = new File(String.format("%s/%d", versionedCacheDir.getAbsolutePath(), Integer.valueOf(name)));
						}
						if (!parentDir.exists()) {
							parentDir.mkdirs();
						}

						InputStream fileInputStream = new FileInputStream(f);
						ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);

						String parentPath = parentDir.getCanonicalPath() + File.separator;
						ZipEntry ze;
						while ((ze = zipInputStream.getNextEntry()) != null) {
							File outputFile = new File(parentDir.getAbsolutePath() + "/" + ze.getName());
							// Entries whose canonical path falls outside the target directory,
							// such as names containing "../", are skipped.
							if (!outputFile.getCanonicalPath().startsWith(parentPath)) {
								Log.e("RES:", "Skipping entry outside target directory: " + ze.getName());
								zipInputStream.closeEntry();
								continue;
							}
							Log.i("RES:", "Extract " + outputFile.getAbsolutePath());
							outputFile.getParentFile().mkdirs();
							FileOutputStream fileOutputStream = new FileOutputStream(outputFile);

							int count;
							while ((count = zipInputStream.read(buffer, 0, 1024)) > 0) {
								fileOutputStream.write(buffer, 0, count);
							}
							fileOutputStream.close();
							zipInputStream.closeEntry();
						}
						zipInputStream.close();
						f.delete();
					}
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
	}

	/**
	 * Runs the list-based download off the UI thread, so every listener callback here arrives on
	 * this thread.
	 */
	private class Downloader extends Thread{
		private volatile boolean breakNow = false;
		/**
		 * The flag is read before each file, and stopping returns without calling any listener
		 * method or writing the marker.
		 */
		public synchronized void breakDownload() {
			breakNow = true;
		}
		@Override
		public void run() {
		    HashMap<String,String> urlList;
		    if (!packageMode) {
				urlList = getDownloadList();
			} else {
				urlList = getPackageList(iconList, skinList, otherList);
			}

			if (urlList==null) {
				if (downloadListener != null) {
					downloadListener.onDownloadFailed();
				}
				return;
			}
			Iterator<Map.Entry<String, String>> it = urlList.entrySet().iterator();
			int length = urlList.size();
			if (downloadListener != null) {
				downloadListener.onDownloadProgress(0, totalFilesCount);
			}
			// Offsets progress by the icons already cached, as computed in getDownloadList, so
			// progress is reported against the full total.
			long counter = totalFilesCount - length;
			Log.i("mhomer", "downloading...");
			while (it.hasNext()) {
				if (breakNow) {
					return;
				}
				Map.Entry<String, String> pairs = it.next();
				long start = System.currentTimeMillis();
				boolean result = download(pairs.getKey(), pairs.getValue());
                int tryCount = 0;
                // Each file gets at most three attempts: tryCount reaches 3 after the third
                // failure and the loop ends; one file that still fails aborts everything without
                // creating the marker.
                while (!result) {
                    tryCount++;
                    Log.d("downloader", "Downloading (" + counter + ") " + pairs.getKey() + " failed. (" + tryCount + "/" + 3 + ")");
                    if (tryCount >= 3) {
                        break;
                    }
                    result = download(pairs.getKey(), pairs.getValue());
                }
				if (!result) {
					if (downloadListener != null) {
						downloadListener.onDownloadFailed();
					}
					return;
				}
				long stop = System.currentTimeMillis();
                Log.d("downloader", "Downloading (" + counter + ") " + pairs.getKey() + " completed. Time: " + (stop - start));
				if (downloadListener != null) {
					downloadListener.onDownloadProgress((int)++counter, totalFilesCount);
				}
			}

            if (packageMode) // unzip in package mode
                unzipAllFiles(urlList);

			// A failure to create the marker is ignored, so completion is still reported, but
			// shouldDownload will ask for a new download next time.
			File markerFile = new File(getVersionedCacheDir(currentHomerVersion) + "/" + cacheMarker);
			try {
				markerFile.createNewFile();
			} catch (IOException e) {

			}
			if (downloadListener != null) {
				downloadListener.onDownloadComplete();
			}
		}
	}
	
	/**
	 * Downloads the package map in the background and returns it to onPostExecute for unzipping,
	 * or null on any error or stop.
	 */
	protected class AsyncFileDownloader extends AsyncTask<HashMap<String, String>, Integer, HashMap<String, String>>{

		private volatile boolean breakDownload = false;
		@SuppressWarnings("rawtypes")
		@Override
		protected HashMap<String, String> doInBackground(HashMap<String, String>... arg0) {
			HashMap<String, String> itemsList = arg0[0];
			Iterator<Map.Entry<String, String>> iterator = itemsList.entrySet().iterator();
			byte []data = new byte[1024];
			int itemsCount = itemsList.size();
			int itemIterator = -1;
			while (iterator.hasNext() && !breakDownload) {
				Map.Entry<String, String> item = iterator.next();
				String uri = item.getKey();
				String fileName = item.getValue();

				itemIterator++;
				// Progress values are (percent of the current file, item index, item count),
				// combined in onProgressUpdate.
				publishProgress(0, itemIterator, itemsCount);

		 		File f = new File(versionedCacheDir.getAbsolutePath() + "/" +fileName);
		 		if (!f.exists()){
		 			File tmpFile = new File(versionedCacheDir.getAbsolutePath() + "/tmp");
			 		if (tmpFile.exists()) {
			 			tmpFile.delete();
					}
		 			
				 	try{
				 		URL homerUrl = new URL(uri);
				 		// The content length comes from this connection, while the body is read
				 		// through openStream, which opens a separate connection.
				 		URLConnection connection = homerUrl.openConnection();
				 		connection.connect();
				 		
				 		int lenghtOfFile = connection.getContentLength();
				 		InputStream input = new BufferedInputStream(homerUrl.openStream());
			 			OutputStream output = new FileOutputStream(tmpFile);
			 			
			 			long total = 0;
			 			
			 			int count;
			 			while ((count = input.read(data)) > 0) {
			 				total += count;
			 				// A zero or unknown length skips per-byte progress, so the bar only
			 				// moves when items change.
			 				if (lenghtOfFile > 0)
			 					publishProgress((int)(total*100/lenghtOfFile), itemIterator, itemsCount);
			 				output.write(data, 0, count);
			 			}
			 			
			 			output.flush();
			 			output.close();
			 			input.close();

			 			
			 			// A stop requested mid-file leaves the data in tmp and never writes it
			 			// under the final name.
			 			if (breakDownload) {
							break;
						}

		 				FileInputStream inStream = new FileInputStream(tmpFile);
		 				OutputStream out = new FileOutputStream(f);
		 				byte []buf = new byte[1024];
		 				while ((count = inStream.read(buf)) > 0) {
		 					out.write(buf, 0, count);
		 				}
		 				out.flush();
		 				out.close();
		 				inStream.close();
		 				tmpFile.delete();
					}catch(MalformedURLException e){
						e.printStackTrace();
						return null;					
					}catch(IOException e){
						e.printStackTrace();
						return null;
					}
		 		}
			}
			// Nulling the map makes onPostExecute report failure, though after cancel(false)
			// AsyncTask calls onCancelled instead of onPostExecute.
			if (breakDownload) {
				itemsList = null;
			}
			
			return itemsList;
		}
		
		/**
		 * Example: 4 items, index 1, 50% gives a slice of 0.25, progress 0.125 + offset 0.25 =
		 * 0.375, reported as 37 of 100.
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			
			int progress = values[0];
			int itemIndex = values[1];
			float itemsOffset = (float)1/values[2].intValue();

			float itemProgress = ((float)progress/100)*itemsOffset;
			float offset = (itemIndex*itemsOffset);
			float result = itemProgress+offset;

			if (downloadListener != null) {
				downloadListener.onDownloadProgress((int) (result*100), 100);
			}
			
		}
		
		/**
		 * Runs on the UI thread, so unzipping happens there as well; an empty map, e.g. a version
		 * with no usable resources, is reported as failure.
		 */
		@Override
		protected void onPostExecute(HashMap<String, String> result) {
			super.onPostExecute(result);
			if (result == null || result.size() == 0) {
				if (downloadListener != null) {
					downloadListener.onDownloadFailed();
				}
			} else {
				unzipAllFiles(result);
				File markerFile = new File(getVersionedCacheDir(currentHomerVersion) + "/" + cacheMarker);
				try {
					Log.e("MARK", "Create marker");
					markerFile.createNewFile();
				} catch (IOException e) {
				}
				if (downloadListener != null) {
					downloadListener.onDownloadComplete();
				}
			}
			
		}
		protected synchronized void breakDownload() {
			breakDownload = true;
		}
	}
}
