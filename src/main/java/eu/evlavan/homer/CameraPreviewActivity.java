/*
 * Shows a live stream from one IP camera in a full-screen activity, reached either directly on the
 * LAN or through a SOCKS5 proxy, and lets the user move the camera. On start it reads the
 * connection, camera and panel IDs from the intent and posts a foreground event through the REST
 * client. The REST result callback keeps asking for the camera configuration list until it
 * arrives. When a matching camera entry is found, cameraInit builds an IPCamera for the current
 * address type, and its frame, error, surface and touch callbacks drive the loading overlay, the
 * retries and the movement commands. Movement commands go either as plain HTTP requests in a
 * background task or as raw HTTP text written over a reused SOCKS5 socket.
 */
package eu.evlavan.homer;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.fif.fhomeradio.R;
import com.miravel.camera.Base64Localized;
import com.miravel.camera.CameraCodes;
import com.miravel.camera.ErrorHandler;
import com.miravel.camera.IPCamera;
import com.miravel.socks5.Socks5Connection;
import com.miravel.socks5.Socks5Interface;
import com.miravel.socks5.Socks5Socket;

import eu.evlavan.homer.listener.RestClientListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.InvalidParameterException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements RestClientListener so that the replies to postEvent and ipCameraConfig come back
 * through restOperationResult and restOperationFailed.
 */
public class CameraPreviewActivity extends Activity implements RestClientListener {
    /**
     * True while the progress overlay is shown. overlay() and error() set it, the next frame
     * clears it, and cameraDirection ignores commands while it is true.
     */
    private boolean loaderVisible = true;
    // Event emitted every 5 seconds to signal that camera is at foreground
    final String eventValue = "0x4001";
    /**
     * Delay in milliseconds between one event reply and the next post. scheduleNextEvent uses it
     * after both a success and a failure.
     */
    final long eventDelay = 5000;

    // connection manager for local and remote connections
    private ConnectionManager connectionManager;
    // camera main panel id
    private String panelId = "";
    // camera device id
    private String cameraId = "";
    // current connection descriptor
    private Connection connection;
    // REST client handling HTTP communication with the backend
    private RestClient restClient;
    // for scheduling next events
    private Handler handler = new Handler();
    // current address type: local or remote; used for connection change monitoring
    private int currentAddressType = AddressType.UNKNOW;
    /**
     * Current stream player. cameraInit replaces it, it is set to null after being killed, and it
     * is checked before every pause, resume or kill.
     */
    private IPCamera cam;
    /**
     * Stream credentials. cameraInit fills them from Settings, or the retry dialog fills them
     * before they are saved there, and movement commands send them as Basic auth.
     */
    private String camUser = "";
    private String camPass = "";
    /**
     * Set by the retry dialog so that the next cameraInit stores the typed credentials before
     * reading them back.
     */
    private boolean updateCreds;
    /**
     * Full camera list from the backend. It stays null until the first CAMERA_CONFIG reply, which
     * stops the 15 second timeout from raising an error and stops further config requests.
     */
    private JSONArray camConf = null;
    /**
     * Entry of camConf whose objectId matches cameraId and that has at least one image path; null
     * when no such entry exists.
     */
    private JSONObject camConfObject = null;
    /**
     * Time of the last frame in milliseconds. error() retries only if a frame came within the last
     * 30 seconds, and pause or destroy reset it to zero so that no retry follows.
     */
    private long lastFrameTime = 0;
    /**
     * Set once endActivity runs; after that, toasts and new event posts are suppressed.
     */
    private boolean died = false;
    /**
     * SOCKS5 socket for proxied movement commands, reused while it stays connected.
     */
    private Socks5Socket socket;
    private Handler retryHandler = new Handler();
    /**
     * Restarts the stream behind the overlay, or leaves the activity when the camera is already
     * gone. error() posts it 3 seconds after a recoverable error.
     */
    private Runnable retryRunnable = new Runnable() {
        public void run() {
            runOnUiThread(new Runnable() {
                public void run() {
                    if (cam != null) {
                        overlay();
                        cam._resume();
                    } else {
                        endActivity();
                    }
                }
            });
        }
    };

    /**
     * Repeat interval for the current movement command: 3500 ms through the proxy and 2200 ms
     * direct.
     */
    private int camdelayTime = 3000;
    /**
     * Suffix of the movement command being repeated; an empty value ends the repeat loop.
     */
    private String directionUrl = "";
    private Handler directionHandler = new Handler();
    /**
     * Sends directionUrl again every camdelayTime milliseconds, because cameraDirection reposts
     * this runnable, so a held direction keeps the camera moving until directionUrl is cleared.
     */
    private Runnable directionRunnable = new Runnable() {
        public void run() {
            if (!directionUrl.equals("")) {
                cameraDirection(directionUrl);
            } else {
                directionHandler.removeCallbacks(directionRunnable);
            }
        }
    };

    /**
     * Writer of the SOCKS5 socket. It is set to null after a write failure so that the next
     * camRequest opens a new socket.
     */
    private BufferedWriter write = null;
    /**
     * Count of socket openings in a row. A successful write resets it, and the fourth attempt in a
     * row reports a connection error instead of opening another socket.
     */
    private int camInc = 0;
    /**
     * Time of the last proxied request; a socket idle for 4 seconds or more is not reused.
     */
    private long lastReqTime = 0;
    /**
     * Lets socksGet open only one socket at a time; the ready or error callback clears it.
     */
    private boolean creatingSocket = false;
    /**
     * True after a pan or patrol command, so the next direction swipe sends Stop instead of
     * moving.
     */
    private boolean camInMove = false;
    private Handler stopHandler = new Handler();
    /**
     * Runs the delayed stop scheduled by checkStopCam.
     */
    private Runnable stopRunnable = new Runnable() {
        public void run() {
            stopCamAfterMove();
        }
    };
    private Handler hideMenu = new Handler();
    /**
     * Folds the expanded menu back to the single menu button five seconds after camMenu opened it.
     */
    private Runnable hideMenuRun = new Runnable() {
        public void run() {
            showMenuButton();
        }
    };

    /**
     * Capabilities derived by whatCanIdo from the configured command suffixes: free movement, pan
     * mode and patrol mode. Nothing here resets them to false.
     */
    private boolean canFree = false;
    private boolean canPan = false;
    private boolean canPatrol = false;
    /**
     * True when the camera has no movement command at all; the menu handlers then do nothing.
     */
    private boolean infoOnly = false;
    private ErrorHandler errorHandler;
    /**
     * Makes finish() run only once, even if restorePanels is called again.
     */
    private boolean panelsRestored = false;

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full screen with the screen kept on, so the stream stays visible without the device
        // going to sleep.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Only devices older than Gingerbread are locked to landscape here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        Intent intent = getIntent();
        // initialize connection manager for both local and proxied (SOCKS5) REST communication
        connectionManager = new ConnectionManager(this);
        // A missing or negative connectionId aborts creation with an exception, because every REST
        // call and every proxy setting depends on the connection.
        long connectionId = intent.getLongExtra("connectionId", -1L);
        if (connectionId < 0) {
            throw new InvalidParameterException("Unknown connection ID for preview.");
        }
        connection = connectionManager.getConnection(connectionId);
        connectionManager.connect(connection);

        // cameraId is later compared as text with each configuration entry's objectId.
        cameraId = intent.getStringExtra("cameraId");
        if (cameraId == null) {
            throw new InvalidParameterException("Unknown camera ID for preview");
        }
        panelId = intent.getStringExtra("panelId");
        if (panelId == null) {
            throw new InvalidParameterException("Unknown panel ID for preview");
        }
        // The REST client reports back to this activity through the listener methods below.
        restClient = new RestClient(this);
        restClient.setConnectionManager(connectionManager);

        // The address type last known for this connection seeds the LAN or proxy choice; onResume
        // and each event reply switch the stream to it.
        connection.lastAddressType = intent.getIntExtra("lastAddressType", AddressType.UNKNOW);
        // at the beginning, send first event
        sendCameraEvent();
        // show user some progress...
        setContentView(R.layout.video_mjpeg);
        // give up if the camera configuration hasn't arrived in time
        retryHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // If no configuration has arrived after 15 seconds, a timeout error is raised.
                // Because lastFrameTime is still zero, error() shows the message and ends the
                // activity.
                if (camConf == null) {
                    error(CameraCodes.CAMERA_ERROR_CONNECTION_TIMEOUT);
                }
            }
        }, 15000);
    }


    /**
     * Stops the stream, cancels the pending retry, marks the activity dead and returns to the
     * panels screen. The work is posted to the UI thread so that callers on any thread can use it.
     */
    private void endActivity() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (cam != null) {
                    cam._kill();
                    cam = null;
                }
                retryHandler.removeCallbacks(retryRunnable);
                died = true;
                restorePanels();
            }
        });
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void toast(final String txt) {
        if (!CameraPreviewActivity.this.isFinishing() && !died) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (!isDestroyed()) {
                    Handler mHandler = new Handler(getMainLooper());
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } else {
                Handler mHandler = new Handler(getMainLooper());
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(getApplicationContext(), txt, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    }

    /**
     * Maps a SOCKS5 or camera error code to a message, then picks a reaction. An authorization
     * failure opens the credential dialog. Any other error retries after 3 seconds when a frame
     * arrived less than 30 seconds ago; otherwise it shows the message and ends the activity. For
     * example, a connection error 10 seconds after the last frame shows the overlay and posts
     * retryRunnable, while the same error 40 seconds after it ends the preview.
     */
    public void error(final int err) {

        // Codes not listed below keep the generic unknown-error message.
        String txt = getString(R.string.camErrorUnknown);

        switch (err) {
            case Socks5Interface.ERROR_INVALID_DSTCONN:
                txt = getString(R.string.camErrorInvalidDst);
                break;
            case Socks5Interface.ERROR_INVALID_AUTH:
                txt = getString(R.string.camErrorAuthorization);
                break;
            case Socks5Interface.ERROR_INVALID_SOCKS5:
                txt = getString(R.string.camErrorSocks);
                break;

            case CameraCodes.CAMERA_ERROR_CONNECTION:
                txt = getString(R.string.camErrorConnection);
                break;
            case CameraCodes.CAMERA_ERROR_AUTHORIZATION:
                txt = getString(R.string.camErrorAuthorization);
                break;
            case CameraCodes.CAMERA_ERROR_SOCKS_FAILURE:
                txt = getString(R.string.camErrorSocks);
                break;
            case CameraCodes.CAMERA_ERROR_NOT_A_SNAPSHOT:
                txt = getString(R.string.camErrorWrongConfig);
                break;
            case CameraCodes.CAMERA_ERROR_RESPONSE_FAILURE:
                txt = getString(R.string.camErrorInvalidResponse);
                break;
            case CameraCodes.CAMERA_ERROR_NOT_CONFIGURED:
                txt = getString(R.string.camErrorWrongConfig);
                break;
            case CameraCodes.CAMERA_ERROR_OUT_OF_MEMORY:
                txt = getString(R.string.camErrorMem);
                break;
            case CameraCodes.CAMERA_ERROR_CONNECTION_TIMEOUT:
                txt = getString(R.string.camErrorConnection);
                break;
        }
        if (err != CameraCodes.CAMERA_ERROR_AUTHORIZATION) {
            // A lastFrameTime of zero means no frame has arrived since start or since the last
            // pause, so the stream is treated as never having worked.
            if (lastFrameTime > 0 && (System.currentTimeMillis() - lastFrameTime) < 30000) {
                // The slow fade-in starts only if the progress view is not already shown, so
                // repeated errors do not restart it.
                if (findViewById(R.id.progress).getVisibility() != View.VISIBLE) {
                    if(findViewById(R.id.overlay).getAnimation() != null)
                        findViewById(R.id.overlay).clearAnimation();
                    Animation myFadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein_slow);
                    findViewById(R.id.overlay).startAnimation(myFadeInAnimation);
                }
                findViewById(R.id.progress).setVisibility(View.VISIBLE);
                loaderVisible = true;
                deb2("onFrame() loaderVisible set to true");
                if (cam != null) {
                    // Removing the callback first keeps a single pending retry even when errors
                    // arrive in bursts.
                    retryHandler.removeCallbacks(retryRunnable);
                    retryHandler.postDelayed(retryRunnable, 3000);
                } else {
                    // Without a camera there is nothing to resume, so the message is shown and the
                    // activity ends.
                    toast(txt);
                    endActivity();
                }
            } else {
                if (cam != null) {
                    cam._kill();
                }
                cam = null;
                toast(txt);
                endActivity();
            }
        } else {
            // Any earlier credential dialog is dismissed so that only one is on screen.
            if (errorHandler != null) {
                errorHandler.get().dismiss();
                errorHandler = null;
            }
            if (cam != null) {
                cam._kill();
            }
            errorHandler = new ErrorHandler(this,
                    new ErrorHandler.onAbortListener() {
                        @Override
                        public void onAbort() {
                            endActivity();
                        }
                    }, new ErrorHandler.onRetryListener() {
                @Override
                public void onRetry(String login, String pass) {
                    // Stores the typed credentials and rebuilds the stream for the current address
                    // type; cameraInit saves them because updateCreds is set. With an unknown
                    // address type nothing is restarted.
                    updateCreds = true;
                    camUser = login;
                    camPass = pass;
                    if (currentAddressType == AddressType.LAN) {
                        try {
                            cameraInit(false);
                        } catch (JSONException e) {
                        }
                    } else if (currentAddressType == AddressType.PROXY) {
                        try {
                            cameraInit(true);
                        } catch (JSONException e) {
                        }
                    }
                }

            });

            errorHandler.setDialogTitle(getString(R.string.logging));
            errorHandler.setDialogNegativeButtonText(getString(R.string.cancel));
            errorHandler.setDialogPositiveButtonText(getString(R.string.ok));
            // The dialog is not shown on a finishing activity, whose window may already be gone.
            if (!isFinishing())
                errorHandler.get().show();
        }
    }

    /**
     * Sends one movement command built from the camera name and the command suffix, then schedules
     * directionRunnable to send it again. Commands are ignored while the loading overlay is
     * visible. Through the proxy the request path is "/" + name + suffix on the SOCKS5 socket;
     * directly, the URL is the camera ip + suffix, fetched in an AsyncTask.
     */
    private void cameraDirection(String url) {
        if(cam != null && camConfObject != null) {
            if (loaderVisible) return;
            try {
                String rUrl = camConfObject.getString("name") + url;
                if (cam.isInProxyMode()) {

                    camdelayTime = 3500;

                    rUrl = "/" + rUrl;
                    try {
                        camRequest(rUrl);
                        directionUrl = url;
                        directionHandler.removeCallbacks(directionRunnable);
                        directionHandler.postDelayed(directionRunnable, camdelayTime);
                    } catch (IOException e) {
                        // After a write failure the writer is dropped so that the next attempt
                        // opens a new socket, and the command is retried after 500 ms instead of
                        // the normal interval.
                        write = null;
                        directionUrl = url;
                        directionHandler.removeCallbacks(directionRunnable);
                        directionHandler.postDelayed(directionRunnable, 500);
                    }
                } else {
                    camdelayTime = 2200;

                    rUrl = camConfObject.getString("ip") + url;
                    new doTask().execute(rUrl);
                    directionUrl = url;
                    directionHandler.removeCallbacks(directionRunnable);
                    directionHandler.postDelayed(directionRunnable, camdelayTime);
                }
            } catch (JSONException e1) {
            }
        }
    }

    /**
     * Writes a raw HTTP/1.1 GET with keep-alive and optional Basic auth on the existing socket
     * when it is connected and was used less than 4 seconds ago. Otherwise it counts a reconnect
     * attempt and opens a new socket through socksGet. For example, a request 5 seconds after the
     * last one takes the reconnect path even on a live socket.
     */
    private void camRequest(String url) throws IOException {
        if (write != null && socket.isConnected() && (System.currentTimeMillis() - lastReqTime) < 4000) {
            camInc = 0;
            // The Host header is the proxy destination name, and the final blank line ends the
            // request headers.
            write.write("GET " + url + " HTTP/1.1" + "\r\n" +
                    "Host: " + connection.proxySetting.url + "\r\nConnection: keep-alive" +
                    getAuthString(true) +
                    "\r\nCache-Control: max-age=0, must-revalidate, no-cache" +
                    "\r\n\r\n");
            write.flush();
            lastReqTime = System.currentTimeMillis();
        } else {
            camInc++;
            if (camInc < 4) {
                // The time is set before the socket is ready, so the request sent from the ready
                // callback passes the 4 second check and takes the write path.
                lastReqTime = System.currentTimeMillis();
                socksGet(url);
            } else {
                error(CameraCodes.CAMERA_ERROR_CONNECTION);
            }
        }
    }

    /**
     * Opens a TCP socket through the primary SOCKS5 proxy to port 80 of the proxy destination.
     * When the socket is ready, it keeps the writer and socket and sends the pending request
     * through camRequest. Errors go to error(). The call does nothing while another socket is
     * still being opened.
     */
    private void socksGet(final String url) throws IOException {
        Socks5Connection sConn = new Socks5Connection();
        sConn.setProxyHost(connection.proxySetting.primaryProxyIp);
        sConn.setProxyPort((int) connection.proxySetting.primaryProxyPort);
        sConn.setProxyUser(connection.proxySetting.proxyAlias);
        sConn.setProxyPass(connection.proxySetting.proxyPassword);
        sConn.setDstHost(connection.proxySetting.url);
        sConn.setDstPort(80);
        if (!creatingSocket) {
            creatingSocket = true;
            new Socks5Socket(sConn, Socks5Socket.CONN_TYPE_TCP, new Socks5Socket.onSocketReadyListener() {
                        @Override
                        public void onSocketReady(Socks5Socket readySocket, BufferedReader bRead, BufferedWriter bWrite) {
                            write = bWrite;
                            socket = readySocket;
                            try {
                                camRequest(url);
                            } catch (IOException e) {
                            }
                            creatingSocket = false;
                        }
                    }, new Socks5Socket.onSocketErrorListener() {
                        @Override
                        public void onSocketError(int error) {
                            CameraPreviewActivity.this.error(error);
                            creatingSocket = false;
                        }
                    }
            );
        }
    }

    /**
     * Runs _request off the main thread for direct movement commands; the result is not used.
     */
    private class doTask extends AsyncTask<String, String, String> {

        @Override
        protected void onPostExecute(String res) {
        }

        @Override
        protected String doInBackground(String... url) {
            return _request(url[0]);
        }
    }

    /**
     * Builds Basic credentials from camUser:camPass. With full, the value is prefixed by a CRLF
     * and the header name so it can be appended to raw request text; without it, only the header
     * value is returned. An empty user gives an empty string, so no header is sent.
     */
    private String getAuthString(boolean full) {
        String res = "";
        if (!camUser.equals("")) {
            String creds = camUser + ":" + camPass;
            // NO_WRAP keeps the encoded value on one line, because a line break would end the
            // header early.
            res = (full ? "\r\nAuthorization: " : "") + "Basic " + Base64Localized.encodeToString(creds.getBytes(), Base64.NO_WRAP);
        }
        return res;
    }

    /**
     * Performs a GET on the given URL and opens and closes the response stream so that the camera
     * receives the command. Any failure is ignored, and the result is always an empty string.
     */
    private String _request(String url) {
        try {
            URL myurl = new URL(url);
            HttpURLConnection urlConnection = (HttpURLConnection) myurl.openConnection();

            if (!camUser.equals("")) {
                urlConnection.setRequestProperty("Authorization",
                        getAuthString(false));
            }
            urlConnection.getInputStream().close();
            urlConnection.disconnect();
        } catch (Exception e) {
        }
        return "";
    }

    private void deb2(String txt) {
    }

    /**
     * Replaces any current stream with a new IPCamera set up from camConfObject, either direct to
     * the camera address or through the SOCKS5 proxy. It attaches the frame, error, surface and
     * touch listeners and starts the stream with init(). It does nothing when no usable
     * configuration entry was found.
     */
    private void cameraInit(boolean viaProxy) throws JSONException {
        if (camConfObject != null) {
            if (cam != null) {
                cam._pause();
                cam = null;
            }
            cam = new IPCamera(this);
            cam.enableByteByByte(true);

            String path = "";
            // The motion path is preferred. The still image path is used only when no motion path
            // is configured, and isMotion tells the camera which kind of stream it gets.
            if (camConfObject.getString("pathToMotionImg").equals(""))
                path = camConfObject.getString("pathToStillImg");
            else
                path = camConfObject.getString("pathToMotionImg");

            boolean isMotion = false;
            if (!camConfObject.getString("pathToMotionImg").equals(""))
                isMotion = true;

            cam.isMotion(isMotion);

            Settings settings = Settings.getInstance(this);

            // Credentials are stored per name, address and path, so each stream of each camera
            // keeps its own login.
            String keyLogin = camConfObject.getString("name") + camConfObject.getString("ip") + path + "_login";
            String keyPass = camConfObject.getString("name") + camConfObject.getString("ip") + path + "_pass";

            // Credentials typed in the retry dialog are saved first, so the reads below return
            // them.
            if (updateCreds) {
                updateCreds = false;
                settings.set(keyLogin, camUser);
                settings.set(keyPass, camPass);
            }

            camUser = settings.get(keyLogin);
            camPass = settings.get(keyPass);

            cam.setStreamLogin(camUser);
            cam.setStreamPass(camPass);

            if (viaProxy) {
                // via proxy
                cam.setStreamUrl("http://"+connection.proxySetting.url+"/" + camConfObject.getString("name") + path);
                cam.setProxyIp(connection.proxySetting.primaryProxyIp);
                cam.setProxyPort((int) connection.proxySetting.primaryProxyPort);
                cam.setProxyLogin(connection.proxySetting.proxyAlias);
                cam.setProxyPass(connection.proxySetting.proxyPassword);
                // Through the proxy, the stream path is the camera name and image path under
                // /cam/.
                cam.setStreamPath("/cam/" + camConfObject.getString("name") + path);
            } else {
                // direct
                cam.setStreamUrl(camConfObject.getString("ip") + path);
                cam.setStreamPath(path);
            }

            // Camera errors are forwarded to error() on the UI thread, since it touches views.
            cam.setOnErrorListener(new IPCamera.onErrorListener() {
                @Override
                public void onError(final int e) {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            error(e);
                        }
                    });
                }
            });

            // On a frame that follows a shown overlay, the overlay fades out and the progress view
            // is hidden. lastFrameTime is updated on every frame so that error() can tell a
            // working stream from a dead one.
            cam.setOnFrameListener(new IPCamera.onFrameListener() {
                @Override
                public void onFrame() {
                    deb2("onFrame() Act "+loaderVisible);
                    if (loaderVisible || findViewById(R.id.progress).getVisibility() == View.VISIBLE) {
                        runOnUiThread(new Runnable() {
                            @SuppressLint("NewApi")
                            public void run() {
                                deb2("onFrame() run()");
                                // Checked again on the UI thread because an earlier queued frame
                                // may already have hidden the loader.
                                if (findViewById(R.id.progress).getVisibility() == View.VISIBLE || loaderVisible) {
                                    Animation myFadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadeout);
                                    myFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {
                                        @Override
                                        public void onAnimationStart(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationRepeat(Animation animation) {

                                        }

                                        @Override
                                        public void onAnimationEnd(Animation animation) {
                                            findViewById(R.id.overlay).requestLayout();
                                            findViewById(R.id.overlay).invalidate();
                                            if (!infoOnly) {
                                                showMenuButton();
                                            }
                                        }
                                    });

                                    if(findViewById(R.id.overlay).getAnimation() != null)
                                        findViewById(R.id.overlay).clearAnimation();
                                    findViewById(R.id.overlay).startAnimation(myFadeInAnimation);
                                }


                                findViewById(R.id.progress).setVisibility(View.GONE);
                                loaderVisible = false;
                                deb2("onFrame() loaderVisible set to false");
                            }
                        });
                    }
                    lastFrameTime = System.currentTimeMillis();
                }
            });

            cam.setOnSurfaceReadyListener(new IPCamera.onSurfaceReadyListener() {
                @Override
                public void onSurfaceReady() {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            overlay();
                            // the camera has just inflated the layout again: show the menu as configured
                            whatCanIdo();
                        }
                    });
                }
            });

            // Touch gestures on the stream become movement commands through camAction.
            cam.setonTouchSurfaceListener(new IPCamera.onTouchSurfaceListener() {
                @Override
                public void onTouchSurface(int direction) {
                    camAction(direction);
                }
            });
            cam.init();
        }
    }

    /**
     * Sends the Stop command and ends the repeat loop, but only when the configuration has a Stop
     * suffix and StopAfterMotion is "1".
     */
    private void stopCamAfterMove() {
        try {
            if (!camConfObject.getString("Stop").equals("") && camConfObject.getString("StopAfterMotion").equals("1")) {
                cameraDirection(camConfObject.getString("Stop"));
                camInMove = false;
                directionUrl = "";
            }
        } catch (JSONException e1) {
        }
    }

    /**
     * Debounces stop requests: each call cancels the pending one and schedules stopCamAfterMove
     * 1.5 seconds later.
     */
    private void checkStopCam() {
        stopHandler.removeCallbacks(stopRunnable);
        stopHandler.postDelayed(stopRunnable, 1500);
    }


    /**
     * Turns a touch direction or menu action into the configured command suffix, and skips
     * suffixes that are empty. While a pan or patrol is running, any of the four directions sends
     * Stop instead of moving. DIRECTION_STOP clears directionUrl to end the repeat loop and
     * schedules a delayed stop. Pan and patrol set camInMove and send their command once, because
     * clearing directionUrl right after the call stops the repeat.
     */
    private void camAction(final int direction) {
        if (!infoOnly) {
            showMenuButton();
        }
        try {
            if (camConfObject != null) {
                if (camInMove && (direction == CameraCodes.DIRECTION_UP || direction == CameraCodes.DIRECTION_DOWN || direction == CameraCodes.DIRECTION_LEFT || direction == CameraCodes.DIRECTION_RIGHT)) {
                    if (!camConfObject.getString("Stop").equals("")) {
                        cameraDirection(camConfObject.getString("Stop"));
                        camInMove = false;
                    }
                } else {
                    switch (direction) {
                        case CameraCodes.DIRECTION_LEFT://left
                            if (!camConfObject.getString("turnLeft").equals("")) {
                                cameraDirection(camConfObject.getString("turnLeft"));
                            }
                            break;
                        case CameraCodes.DIRECTION_RIGHT://right
                            if (!camConfObject.getString("turnRight").equals("")) {
                                cameraDirection(camConfObject.getString("turnRight"));
                            }
                            break;
                        case CameraCodes.DIRECTION_UP://up
                            if (!camConfObject.getString("turnUp").equals("")) {
                                cameraDirection(camConfObject.getString("turnUp"));
                            }
                            break;
                        case CameraCodes.DIRECTION_DOWN://down
                            if (!camConfObject.getString("turnDown").equals("")) {
                                cameraDirection(camConfObject.getString("turnDown"));
                            }
                            break;
                        case CameraCodes.DIRECTION_STOP://stop
                            checkStopCam();
                            directionUrl = "";
                            break;
                        case CameraCodes.DIRECTION_PAN://pan
                            if (!camConfObject.getString("PanMode").equals("")) {
                                camInMove = true;
                                cameraDirection(camConfObject.getString("PanMode"));
                                directionUrl = "";
                            }
                            break;
                        case CameraCodes.DIRECTION_PATROL://patrol
                            if (!camConfObject.getString("PatrolMode").equals("")) {
                                camInMove = true;
                                cameraDirection(camConfObject.getString("PatrolMode"));
                                directionUrl = "";
                            }
                            break;
                        case CameraCodes.DIRECTION_STOPREQ://stop
                            if (!camConfObject.getString("Stop").equals("") && camInMove) {
                                cameraDirection(camConfObject.getString("Stop"));
                                camInMove = false;
                                directionUrl = "";
                            }
                            break;
                    }
                }
            }
        } catch (JSONException e1) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
        retryHandler.removeCallbacksAndMessages(null);
        // the connection of the proxied commands
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        if (cam != null) {
            cam._kill();
            lastFrameTime = 0;
        }
    }

    @Override
    protected void onPause() {
        // Stops event posting and pauses the stream. lastFrameTime is reset, so an error that
        // arrives while paused ends the preview instead of scheduling a retry.
        super.onPause();
        handler.removeCallbacksAndMessages(null);
        if (cam != null) {
            cam._pause();
            lastFrameTime = 0;
        }
    }

    @Override
    protected void onResume() {
        // Restarts the event cycle with a first post after eventDelay, switches to the last known
        // address type, and resumes any existing stream behind the loading overlay.
        super.onResume();
        scheduleNextEvent();
        if (connection.lastAddressType != AddressType.UNKNOW) {
            switchToConnectionType(connection.lastAddressType);
        }
        if (cam != null) {
            overlay();
            cam._resume();
        }
    }

    /**
     * Fades the overlay in and shows the progress view; the next frame callback reverses both.
     */
    private void overlay() {

        if(findViewById(R.id.overlay).getAnimation() != null)
            findViewById(R.id.overlay).clearAnimation();
        Animation myFadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fadein);
        findViewById(R.id.overlay).startAnimation(myFadeInAnimation);
        findViewById(R.id.progress).setVisibility(View.VISIBLE);
        loaderVisible = true;
    }

    /**
     * Posts the foreground event for this camera on its panel as a HEX value. The reply arrives in
     * restOperationResult or restOperationFailed, and both schedule the next post.
     */
    private void sendCameraEvent() {
        restClient.postEvent(this, cameraId, panelId, eventValue, "HEX", false);
    }

    /**
     * Posts the next sendCameraEvent after eventDelay. This handler carries only these events, so
     * clearing it leaves at most one pending post even when onResume and a REST reply both
     * schedule one.
     */
    private void scheduleNextEvent() {
        // prevent duplicate events
        handler.removeCallbacksAndMessages(null);
        // No new event is scheduled once the activity has ended.
        if (!died)
            handler.postDelayed(new Runnable() {
                public void run() {
                    sendCameraEvent();
                }
            }, eventDelay);
    }

    /**
     * Records a new LAN or proxy address type and, when the configuration is known, rebuilds the
     * stream for it. A repeated type does nothing, and any other type only pauses the stream.
     */
    private void switchToConnectionType(int newConnectionType) {
        if (newConnectionType != currentAddressType) {
            currentAddressType = newConnectionType;
            if (cam != null) {
                cam._pause();
            }
            if (camConfObject != null) {
                if (currentAddressType == AddressType.LAN) {
                    try {
                        cameraInit(false);
                    } catch (JSONException e) {
                    }
                } else if (currentAddressType == AddressType.PROXY) {
                    try {
                        cameraInit(true);
                    } catch (JSONException e) {
                    }
                }
            }
        }
    }

    @Override
    public void restOperationFailed(RestOperation restOperation) {
        // re-schedule next event
        scheduleNextEvent();
    }

    @Override
    public void systemStatusResult(HomerInfo homerInfo) {
        // not used here
    }

    @Override
    public void restOperationResult(int restOperationType, Object... data) {
        // event posted: update connection type if it changed
        if (restOperationType == RestOperationType.POST_EVENT) {
            if (currentAddressType != connection.lastAddressType) {
                switchToConnectionType(connection.lastAddressType);
            }
            // and reschedule next event
            scheduleNextEvent();
        } else if (restOperationType == RestOperationType.CAMERA_CONFIG) {
            // Only the first list is used; later lists are ignored.
            if (camConf == null) {
                camConf = (JSONArray) data[0];
                boolean camFound = false;
                for (int i = 0; i < camConf.length(); i++) {
                    JSONObject cam;
                    try {
                        cam = camConf.getJSONObject(i);
                        // objectId is compared as text with cameraId. An entry with neither a
                        // motion path nor a still path counts as not found, and if several entries
                        // match, the last one decides.
                        if (cameraId.equals("" + cam.getInt("objectId"))) {
                            camFound = true;
                            camConfObject = cam;
                            if (camConfObject.getString("pathToMotionImg").equals("") && camConfObject.getString("pathToStillImg").equals("")) {
                                camFound = false;
                                camConfObject = null;
                            }
                        }
                    } catch (JSONException e1) {
                    }
                }

                // Without a usable entry, the menu holder is removed from the layout.
                if (camConfObject != null) {
                    // camera list arrived
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            whatCanIdo();
                        }
                    });
                } else {
                    ((RelativeLayout) ((LinearLayout) findViewById(R.id.camMenuHolder)).getParent()).removeView(((LinearLayout) findViewById(R.id.camMenuHolder)));
                }
                try {
                    // With an unknown address type, the stream is started later, once
                    // switchToConnectionType receives a known type.
                    if (camFound && currentAddressType == AddressType.LAN) {
                        cameraInit(false);
                    } else if (camFound && currentAddressType == AddressType.PROXY) {
                        cameraInit(true);
                    }
                } catch (JSONException e1) {
                }

                if (!camFound) {
                    error(CameraCodes.CAMERA_ERROR_NOT_CONFIGURED);
                }
            }
        }
        if (camConf == null) {
            restClient.ipCameraConfig(this, connection);
        }
    }

    /**
     * Handlers for the three menu buttons. Each one folds the menu back and sends its action
     * through camAction; camFree sends the stop request that ends a running pan or patrol.
     */
    public void camFree(View v) {
        if (!infoOnly) {
            showMenuButton();
            camAction(CameraCodes.DIRECTION_STOPREQ);
        }
    }

    public void camPan(View v) {
        if (!infoOnly) {
            showMenuButton();
            camAction(CameraCodes.DIRECTION_PAN);
        }
    }

    public void camPatrol(View v) {
        if (!infoOnly) {
            showMenuButton();
            camAction(CameraCodes.DIRECTION_PATROL);
        }
    }


    /**
     * Shows the folded menu button and hides the three action buttons, but only for cameras that
     * support pan or patrol.
     */
    private void showMenuButton() {
        if (canPan || canPatrol) {
            findViewById(R.id.camMenu).setVisibility(View.VISIBLE);
            findViewById(R.id.camFree).setVisibility(View.GONE);
            findViewById(R.id.camPan).setVisibility(View.GONE);
            findViewById(R.id.camPatrol).setVisibility(View.GONE);
        }
    }

    /**
     * Expands the menu into the supported action buttons and folds it again after 5 seconds;
     * another tap restarts that delay.
     */
    public void camMenu(View v) {
        if (!infoOnly) {
            findViewById(R.id.camMenu).setVisibility(View.GONE);
            if (canFree)
                findViewById(R.id.camFree).setVisibility(View.VISIBLE);
            if (canPan)
                findViewById(R.id.camPan).setVisibility(View.VISIBLE);
            if (canPatrol)
                findViewById(R.id.camPatrol).setVisibility(View.VISIBLE);
            hideMenu.removeCallbacks(hideMenuRun);
            hideMenu.postDelayed(hideMenuRun, 5000);
        }
    }


    /**
     * Derives the capability flags from the configured suffixes and picks the menu layout. No
     * capability makes the camera info only. Pan alone or patrol alone shows that one button
     * directly. Any other case shows the folded menu button. For example, a camera with only
     * PanMode gives can = 1 with canFree false, so camPan is shown without a menu.
     */
    private void whatCanIdo() {
        try {
            if (!camConfObject.getString("turnLeft").equals("") || !camConfObject.getString("turnRight").equals("") || !camConfObject.getString("turnUp").equals("") || !camConfObject.getString("turnDown").equals("")) {
                canFree = true;
            }
            if (!camConfObject.getString("PatrolMode").equals(""))
                canPatrol = true;
            if (!camConfObject.getString("PanMode").equals(""))
                canPan = true;
        } catch (JSONException e1) {
        }
        // can counts the supported actions, starting from all three.
        int can = 3;
        if (!canFree)
            can--;
        if (!canPatrol)
            can--;
        if (!canPan) {
            can--;
        }


        if (can < 1) {
            findViewById(R.id.camMenu).setVisibility(View.GONE);
            infoOnly = true;
        } else if (can == 1 && canFree == false) {
            findViewById(R.id.camMenu).setVisibility(View.GONE);
            infoOnly = false;
            if (canFree)
                findViewById(R.id.camFree).setVisibility(View.VISIBLE);
            if (canPatrol)
                findViewById(R.id.camPatrol).setVisibility(View.VISIBLE);
            if (canPan)
                findViewById(R.id.camPan).setVisibility(View.VISIBLE);

        } else {
            findViewById(R.id.camMenu).setVisibility(View.VISIBLE);
            findViewById(R.id.camFree).setVisibility(View.GONE);
            findViewById(R.id.camPatrol).setVisibility(View.GONE);
            findViewById(R.id.camPan).setVisibility(View.GONE);
        }


    }

    /**
     * Brings the panels screen to the front, where CLEAR_TOP removes the activities above it, and
     * finishes this activity at most once.
     */
    public void restorePanels() {
        Intent intent = new Intent(this, PanelsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

        if (!isFinishing() && !panelsRestored) {
            panelsRestored = true;
            CameraPreviewActivity.this.finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean res = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            restorePanels();
            res = true;
        } else {
            res = super.onKeyDown(keyCode, event);
        }
        return res;
    }
}
