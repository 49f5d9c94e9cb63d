/*
 * Streams video from a network camera over HTTP, either on a direct socket or through a SOCKS5
 * proxy, into an MjpegView. init and _resume load the layout and start AsyncMjpeg, which wires the
 * view listeners and calls prepareSocket(true); later reconnections go through AsyncMjpeg2 and
 * prepareSocket(false). gotSocket sends a GET with optional Basic auth and scans the reply byte by
 * byte for the status and the end of the headers. In MJPEG mode it hands the socket stream to the
 * view; otherwise it reads one Content-Length JPEG, shows it and reconnects. The sockets, streams,
 * match indices and the working/workStill/killed flags are shared by these paths, and _pause and
 * _kill cancel pending callbacks and close the sockets.
 */
package com.miravel.camera;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.fif.fhomeradio.R;
import com.miravel.socks5.Socks5Connection;
import com.miravel.socks5.Socks5Interface;
import com.miravel.socks5.Socks5Socket;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Locale;

public class IPCamera {
	public final static String	CRLF					= "\r\n";

	/**
	 * Receives CameraCodes values or, for proxy failures, Socks5Interface codes.
	 */
	public interface onErrorListener {
		public void onError(int error);
	}
	public interface onFrameListener {
		public void onFrame();
	}
	public interface onSurfaceReadyListener {
		public void onSurfaceReady();
	}
	/**
	 * Gets the direction chosen by toucher on touch-down and DIRECTION_STOP on release.
	 */
	public interface onTouchSurfaceListener {
		public void onTouchSurface(int direction);
	}

	private Context			ctx;
	/**
	 * Reset to 2 by AsyncMjpeg and incremented after every request; on non-first MJPEG connections
	 * an odd value routes the request to the second socket set. For example, the first run uses
	 * connSock (2→3), the next uses connSock2 (3 is odd, 3→4), the next connSock again (4→5), so
	 * reconnections alternate.
	 */
	private int modCounter		= 2;
	/**
	 * Counted by the view's frame listener; nextConnection treats zero frames after 11 s as a
	 * failed connection.
	 */
	private int frameCount		= 0;
	private boolean TYPE_MJPEG	= false;
	/**
	 * Set to true only by setProxyIp.
	 */
	private boolean USE_PROXY	= false;
	private boolean byteByByte	= false;

	private onErrorListener _monError;
	private onFrameListener _monFrame;
	private onSurfaceReadyListener _monSurfaceReady;
	private onTouchSurfaceListener _monTouchSurface;

	private Socks5Connection sConn;
	private String ProxyIp;
	private int ProxyPort		= 1080;
	private String ProxyLogin;
	private String ProxyPass;

	private String StreamLogin	= "";
	private String StreamPass	= "";
	private String StreamPath	= "";
	private String streamUrl;

	private int screenWidth		= 0;
	private int screenHeight	= 0;

	/**
	 * Taken at construction, not at connection time, so nextConnection measures its 11 s from when
	 * this object was created.
	 */
	private long startTime		= System.currentTimeMillis();

	public MjpegView mv;

	/**
	 * working is true from AsyncMjpeg until error() or _pause; workStill is cleared by _pause,
	 * _kill and a still-mode read failure; killed is set only by _kill and blocks init and
	 * still-mode reconnects.
	 */
	private boolean working	= false;
	private boolean workStill	= true;
	private boolean killed	= false;

	private String baseDomain;
	private int basePort;

	private Handler newStreamHandler = new Handler();
	/**
	 * Posted by nextConnection 15 s ahead to open a fresh connection while a stream is playing.
	 */
	private Runnable newStreamRunnable = new Runnable()
	{
		public void run()
		{
			new AsyncMjpeg2().execute();
		}
	};

	private Handler hstream = new Handler();
	private Runnable rstream = new Runnable()
	{
		public void run()
		{
			mv.setSource(byteByByte ? new MjpegInputStream(iStream, true) : new MjpegInputStream(iStream));
			delayedStart();
		}
	};

	private Handler her = new Handler();
	/**
	 * Watchdog body: reports a connection error only while working is still true.
	 */
	private Runnable rer = new Runnable()
	{
		public void run()
		{
			if (working)
			onError(CameraCodes.CAMERA_ERROR_CONNECTION);
		}
	};

	private Handler h = new Handler();
	private Runnable r = new Runnable()
	{
		public void run()
		{
			if (mv != null)
			mv.startPlayback();
		}
	};

	// the surface is split by its diagonals into four direction areas
	private View.OnTouchListener toucher = new View.OnTouchListener()
	{
		// With the screen size from init, rightSide means the touch lies above the top-left to
		// bottom-right diagonal and leftSide means it lies above the other diagonal. On an 800x400
		// screen a touch at (700,200) gives 400*700=280000 > 800*200=160000 (rightSide) and
		// 100*400=40000 < 160000 (not leftSide), so RIGHT. Returning true consumes the DOWN so the
		// matching UP, which sends STOP, is delivered.
		public boolean onTouch(View v, MotionEvent event)
		{
			switch (event.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					float x = event.getX();
					float y = event.getY();

					boolean rightSide;
					if (screenHeight * x > screenWidth * y)
					rightSide = true;
					else
					rightSide = false;

					boolean leftSide;
					if ((screenWidth - x) * screenHeight > screenWidth * y)
					leftSide = true;
					else
					leftSide = false;

					if (rightSide)
					{
						if (leftSide)
						onTouchSurface(CameraCodes.DIRECTION_UP);
						else
						onTouchSurface(CameraCodes.DIRECTION_RIGHT);
					}
					else
					{
						if (leftSide)
						onTouchSurface(CameraCodes.DIRECTION_LEFT);
						else
						onTouchSurface(CameraCodes.DIRECTION_DOWN);
					}
					break;
				case MotionEvent.ACTION_UP:
					onTouchSurface(CameraCodes.DIRECTION_STOP);
					break;
			}
			return true;
		}
	};

	/**
	 * ctx must be an Activity, because init and _resume cast it to set the layout and find views.
	 */
	public IPCamera(Context ctx)
	{
		this.ctx = ctx;
	}
	
	private void deb(String txt)
	{
	}

	/**
	 * Screen metrics must be read before touches arrive; while they are 0 both comparisons in
	 * toucher fail and every touch maps to DOWN.
	 */
	public void init()
	{
		deb("init()");
		ScreenMetrics screen = new ScreenMetrics((Activity)ctx);
		screenWidth = screen.getWidth();
		screenHeight = screen.getHeight();
		
		((Activity)ctx).setContentView(R.layout.video_mjpeg);
		((Activity)ctx).findViewById(R.id.container).setOnTouchListener(toucher);

		if (!killed)
		new AsyncMjpeg().execute();
	}

	public void isMotion(boolean motionJpeg)
	{
		TYPE_MJPEG = motionJpeg;
	}

	/**
	 * Removing the pending start first makes repeated calls collapse into a single startPlayback
	 * 500 ms after the last one.
	 */
	private void delayedStart()
	{
		h.removeCallbacks(r);
		h.postDelayed(r, 500);
	}
	
	private void deb2(String txt)
	{
	Log.e("CAMLOG", ""+txt);
	}

	/**
	 * Clearing working after reporting keeps the watchdog from reporting the same failure again.
	 */
	private void error(int e)
	{
		onError(e);
		working = false;
	}

	/**
	 * Re-armed on every frame, so the watchdog fires only after 9 s without a frame.
	 */
	private void errorCheck()
	{
		her.removeCallbacks(rer);
		her.postDelayed(rer, 9000);
	}

	private void onframe()
	{
		errorCheck();
		onFrame();
	}
	
	/**
	 * Uri.getPort returns -1 when the URL has no port, hence the default of 80. The proxy path is
	 * asynchronous: gotSocket runs in the socket-ready callback and its failures become error
	 * codes there. On the direct path a connect failure propagates to the caller.
	 */
	private void prepareSocket(boolean firstRun) throws IOException
	{
		deb("prepareSocket()");
		baseDomain = Uri.parse(getStreamUrl()).getHost();
		
		basePort = Uri.parse(getStreamUrl()).getPort();
		if (basePort < 0)
		basePort = 80;
		
		deb("PORT: "+basePort);

		//mark the stream as updating
		if (mv != null)
		mv.streamUpdate = true;

		//use proxy
		if (USE_PROXY)
		{
			deb("proxy usage");
			sConn = new Socks5Connection();
			sConn.setProxyHost(getProxyIp());
			sConn.setProxyPort(getProxyPort());
			sConn.setProxyUser(getProxyLogin());
			sConn.setProxyPass(getProxyPass());
			sConn.setDstHost(baseDomain);
			sConn.setDstPort(basePort);

			deb("Socks5Socket init");
			deb("PORT: "+baseDomain+":"+basePort);

			new Socks5Socket(sConn, Socks5Socket.CONN_TYPE_TCP, new Socks5Socket.onSocketReadyListener()
			{
				public void onSocketReady(Socks5Socket s, BufferedReader bRead, BufferedWriter bWrite)
				{
					deb("TCP conn ready");
					try
					{
						gotSocket(s, firstRun);
					}
					catch (OutOfMemoryError mem)
					{
						deb("ERR OutOfMemoryError "+mem.getMessage());
						if (workStill)
						onError(CameraCodes.CAMERA_ERROR_OUT_OF_MEMORY);
					}
					catch (Exception e)
					{
						deb("ERR IOException "+e.getMessage());
						if (workStill)
						onError(CameraCodes.CAMERA_ERROR_CONNECTION);
					}
				}
			}, new Socks5Socket.onSocketErrorListener()
			{
				public void onSocketError(int error)
				{
					deb("onSocketError "+error);
					onError(error);
				}
			});
		} //no proxy
		else
		{
			deb("proxy disabled");
			Socket s = new Socket();
			// Blocking reads on this socket throw after 5 s of silence, which ends the header scan
			// or frame read with an exception.
			s.setSoTimeout(5000);
			InetSocketAddress sockaddr = new InetSocketAddress(baseDomain, basePort);
			s.connect(sockaddr, 5000);
			try
			{
				gotSocket(s, firstRun);
			}
			catch (OutOfMemoryError mem)
			{
				deb("ERR1 OutOfMemoryError "+mem.getMessage());
				if (workStill)
				onError(CameraCodes.CAMERA_ERROR_OUT_OF_MEMORY);
			}
		}
	}

	/**
	 * When true, gotSocket keeps the current connSock and its streams and only sends a new request
	 * on them, which is how proxy mode reuses one connection for several still frames.
	 */
	private boolean skipReAdd = false;
	private byte[] lookFor = new byte[] { (byte) 0x0D, (byte) 0x0A, (byte) 0x0D, (byte) 0x0A };// \r\n\r\n
	/**
	 * A '?' in these patterns matches any byte, so "HTTP/1.? 200" matches both HTTP/1.0 and
	 * HTTP/1.1 status lines; fail catches an HTML page by its DOCTYPE.
	 */
	private byte[] unauth = new String("HTTP/1.? 401").getBytes();
	private byte[] forbid = new String("HTTP/1.? 403").getBytes();
	private byte[] allOk = new String("HTTP/1.? 200").getBytes();
	private byte[] fail = new String("DOCTYPE").getBytes();

	private String clenstr = new String("content-length");
	private byte[] frameData = null;
	/**
	 * Each index holds how far its pattern has matched across successive bytes; all of them are
	 * reset at the start of each gotSocket call.
	 */
	private int clenLookForIndex = 0;
	private boolean gotClen = false;
	private int lookForIndex = 0;
	private int lookForIndexAuth = 0;
	private int lookForIndexForb = 0;
	private int lookForIndexFail = 0;
	private int lookForIndexOk = 0;
	private boolean unauthorized = false;
	private boolean failure = false;
	private boolean allOk200 = false;
	private boolean forbidden = false;
	/**
	 * Counts retries after a missing or zero Content-Length; after five the still stream gives up
	 * with a response failure.
	 */
	private int lenError = 0;
	/**
	 * Counts requests reused on one proxy connection before a fresh connection is opened.
	 */
	private int proxyFramneCount = 0;

	/**
	 * The request ends with a blank line; getAuthString starts with CRLF so the Authorization
	 * header begins on its own line.
	 */
	private void gotSocket(Socket _connSock, boolean firstRun) throws IOException, OutOfMemoryError
	{
		deb("gotSocket");
		int type = 1;
		
		String req = "GET "+getStreamPath()+" HTTP/1.1" + CRLF + "Host: " + baseDomain + CRLF + "Connection: keep-alive"
		+ "Accept-Encoding: gzip,deflate,sdch,identity"
		+ getAuthString() + CRLF + "Cache-Control: max-age=0, must-revalidate, no-cache" + CRLF + CRLF;

		// Only reconnections in MJPEG mode alternate sockets; the first run and still mode always
		// use connSock.
		if (firstRun == false && ((modCounter % 2) != 0) && TYPE_MJPEG)
		{

			if (connSock2 != null && connSock2.isConnected())
			{
				try
				{
					connSock2.close();
					connSock2 = null;
				}
				catch (IOException e)
				{
					deb("close time");
				}
			}
			type = 2;
			connSock2 = _connSock;
			connSock2.setReuseAddress(true);
			iStream2 = connSock2.getInputStream();
			oStream2 = connSock2.getOutputStream();
			dWriter2 = new BufferedWriter(new OutputStreamWriter(oStream2));
			deb("gotSocket GET: "+getStreamUrl());
			dWriter2.write(req);
			dWriter2.flush();
			modCounter++;

		} else {

			if (connSock != null && connSock.isConnected())
			{
				try
				{
					// This reduces to TYPE_MJPEG || !USE_PROXY, so in still mode through a proxy
					// the old socket stays open for reuse.
					if (TYPE_MJPEG || !TYPE_MJPEG && !USE_PROXY)
					{
						connSock.close();
						connSock = null;
					}
				}
				catch (IOException e)
				{
					deb("close time");
				}
			}
			if (!skipReAdd)
			{
				connSock = _connSock;
				connSock.setReuseAddress(true);
				iStream = connSock.getInputStream();
				oStream = connSock.getOutputStream();
				dWriter = new BufferedWriter(new OutputStreamWriter(oStream));
			}
			deb("gotSocket GET: "+getStreamUrl());
			dWriter.write(req);
			dWriter.flush();
			modCounter++;
		}

		// Collects the Content-Length digits in still mode.
		ByteArrayOutputStream len = new ByteArrayOutputStream();
		frameData = null;
		clenLookForIndex = 0;
		gotClen = false;
		lookForIndex = 0;
		lookForIndexAuth = 0;
		lookForIndexForb = 0;
		lookForIndexFail = 0;
		lookForIndexOk = 0;
		unauthorized = false;
		failure = false;
		allOk200 = false;
		forbidden = false;

		//use mjpeg
		if (TYPE_MJPEG)
		{
			byte[] x = new byte[1];

			DataInputStream in = new DataInputStream((type == 1 ? iStream : iStream2));
			
			// Each byte advances or resets every pattern's index; the scan stops at the blank line
			// ending the headers, on 403, 401 or DOCTYPE, or at end of stream. The 200 matcher
			// stops once found, so its index is not used again.
			while (true && in.read(x) != -1)
			{
				if (!allOk200 && (allOk[lookForIndexOk] == x[0] || allOk[lookForIndexOk] == (new String("?").getBytes()[0])))
				{
					lookForIndexOk++;
					if (lookForIndexOk == allOk.length)
					{
						allOk200 = true;
					}
				}
				else lookForIndexOk = 0;

				if (lookFor[lookForIndex] == x[0] || lookFor[lookForIndex] == (new String("?").getBytes()[0]))
				{
					lookForIndex++;
					if (lookForIndex == lookFor.length)
					{
						deb("break1");
						break;
					}
				}
				else lookForIndex = 0;

				if (forbid[lookForIndexForb] == x[0] || forbid[lookForIndexForb] == (new String("?").getBytes()[0]))
				{
					lookForIndexForb++;
					if (lookForIndexForb == forbid.length)
					{
						forbidden = true;
						deb("forbidden");
						break;
					}
				}
				else lookForIndexForb = 0;

				if (unauth[lookForIndexAuth] == x[0] || unauth[lookForIndexAuth] == (new String("?").getBytes()[0]))
				{
					lookForIndexAuth++;
					if (lookForIndexAuth == unauth.length)
					{
						unauthorized = true;
						deb("break2");
						break;
					}
				}
				else lookForIndexAuth = 0;

				if (fail[lookForIndexFail] == x[0] || fail[lookForIndexFail] == (new String("?").getBytes()[0]))
				{
					lookForIndexFail++;
					if (lookForIndexFail == fail.length)
					{
						failure = true;
						deb("break3");
						break;
					}
				}
				else lookForIndexFail = 0;
			}

			// A 200 without 401, 403 or DOCTYPE installs the stream; a missing 200 gives a
			// connection error (a destination error through the proxy); 401 or 403 gives an
			// authorization error.
			if (!failure)
			{
				if (!unauthorized && !forbidden && allOk200)
				{
					mv.setProxyEnabled(USE_PROXY);
					MjpegInputStream stream;
					// Through the proxy the body is read through ChunkedInputStream before the
					// MJPEG parser sees it.
					stream = new MjpegInputStream((USE_PROXY ? new ChunkedInputStream((type == 1 ? iStream : iStream2)) : (type == 1 ? iStream : iStream2)), byteByByte);
					mv.setSource(stream);

					// Only the first run starts playback; later connections swap the source under
					// a view that is already playing.
					if (firstRun)
					{
						delayedStart();
					}
					// Schedules the next replacement connection, or stops with an error if no
					// frame has arrived yet.
					nextConnection();
					if (mv != null)
					mv.streamUpdate = false;
				}
				else
				{
					if (!allOk200 && !unauthorized && !forbidden)
					if (USE_PROXY)
					onError(Socks5Interface.ERROR_INVALID_DSTCONN);
					else
					onError(CameraCodes.CAMERA_ERROR_CONNECTION);
					else
					onError(CameraCodes.CAMERA_ERROR_AUTHORIZATION);
				}
			}
			else
			{
				onError(CameraCodes.CAMERA_ERROR_RESPONSE_FAILURE);
			}
		} //use mjpeg
		else
		{

			// Still mode: each pass reads the headers, then exactly one JPEG body.
			if (workStill)
			{
				mv.streamUpdate = false;

				if (locStream != null && !USE_PROXY)
				{
					locStream.close();
				}

				locStream = new DataInputStream(iStream);
				byte[] y = new byte[1];
				int ix = 0;
				while (true && locStream.read(y) != -1)
				{

					deb(new String(y));

					// After "content-length" has matched, bytes up to the CR go into len, skipping
					// spaces and the colon, so "Content-Length: 5123\r" yields "5123".
					if (gotClen)
					{
						deb("gotClean: "+new String(y));
						if (y[0] == 13)
						{
							gotClen = false;
						}
						else
						{
							if (!new String(y).equals(" ") && !new String(y).equals(":"))
							len.write(y[0]);
						}
					}

					ix++;
					if (ix < 30)
					{}

					if (!allOk200 && (allOk[lookForIndexOk] == y[0] || allOk[lookForIndexOk] == (new String("?").getBytes()[0])))
					{
						lookForIndexOk++;
						if (lookForIndexOk == allOk.length)
						{
							allOk200 = true;
						}
					}
					else lookForIndexOk = 0;

					if (forbid[lookForIndexForb] == y[0] || forbid[lookForIndexForb] == (new String("?").getBytes()[0]))
					{
						lookForIndexForb++;
						if (lookForIndexForb == forbid.length)
						{
							forbidden = true;
							deb("forbidden");
							break;
						}
					}
					else lookForIndexForb = 0;

					if (lookFor[lookForIndex] == y[0] || lookFor[lookForIndex] == (new String("?").getBytes()[0]))
					{
						lookForIndex++;
						if (lookForIndex == lookFor.length)
						{
							deb("break1");
							break;
						}
					}
					else lookForIndex = 0;

					if (unauth[lookForIndexAuth] == y[0] || unauth[lookForIndexAuth] == (new String("?").getBytes()[0]))
					{
						lookForIndexAuth++;
						if (lookForIndexAuth == unauth.length)
						{
							unauthorized = true;
							deb("break2aaa");
							break;
						}
					}
					else lookForIndexAuth = 0;

					if (fail[lookForIndexFail] == y[0] || fail[lookForIndexFail] == (new String("?").getBytes()[0]))
					{
						lookForIndexFail++;
						if (lookForIndexFail == fail.length)
						{
							failure = true;
							deb("break3");
							break;
						}
					}
					else lookForIndexFail = 0;

					// Compares each byte, lowercased, with the next character of clenstr, so the
					// header name matches in any case.
					if (!gotClen && new String(y).toLowerCase(Locale.getDefault()).equals("" + clenstr.charAt(clenLookForIndex)))
					{
						clenLookForIndex++;
						if (clenLookForIndex == clenstr.length())
						{
							deb("gotClean true! ");
							gotClen = true;
						}
					}
					else clenLookForIndex = 0;
				}

				boolean bmSet = false;

				if (!failure && !unauthorized && !forbidden && allOk200)
				{
					String Str = new String(len.toByteArray());
					int Value;
					try
					{
						deb("Value? ");
						// A missing, non-numeric or negative length becomes 0.
						Value = Integer.parseInt(Str);
						if (Value < 0)
						Value = 0;
						deb("Value " + Value);
					}
					catch (Exception e)
					{
						Value = 0;
						deb("Value exception" + e.getMessage());
					}

					// A zero length triggers a fresh connection instead of reading an empty body.
					if (Value == 0 && !killed)
					{
						if (lenError < 5)
						{
							lenError++;
							new AsyncMjpeg2().execute();
							return;
						}
						else
						{
							onError(CameraCodes.CAMERA_ERROR_RESPONSE_FAILURE);
							return;
						}
					}

					frameData = new byte[Value];

					locStream.mark(frameData.length);
					try
					{
						deb("-------------------start");
						// Reads exactly Value bytes following the headers; an early end of stream
						// or a timeout throws.
						locStream.readFully(frameData);
						deb("-------------------end");
						bmSet = true;
						mv.setBitmap(BitmapFactory.decodeStream(new ByteArrayInputStream(frameData)));
						if (firstRun)
						{
							mv.streamUpdate = false;
							delayedStart();
						}
					} catch (Exception e) {
						deb("-------------------exep: "+e.getCause());
						deb("-------------------exep: "+e.getLocalizedMessage());
						deb("-------------------exep: "+e.getMessage());

						// Direct mode gives up on a failed read, while proxy mode starts a fresh
						// connection.
						if (!USE_PROXY)
						{
							onError(CameraCodes.CAMERA_ERROR_CONNECTION);
							return;
						} else {
							skipReAdd = false;
							new AsyncMjpeg2().execute();
						}
					}

				}
				else
				{
					if (!allOk200 && !unauthorized && !forbidden)
					{
						if (USE_PROXY)
						onError(Socks5Interface.ERROR_INVALID_DSTCONN);
						else
						onError(CameraCodes.CAMERA_ERROR_CONNECTION);
						return;
					}
					else if (unauthorized || forbidden)
					{
						onError(CameraCodes.CAMERA_ERROR_AUTHORIZATION);
						return;
					}
					else if (!allOk200)
					{
						onError(CameraCodes.CAMERA_ERROR_RESPONSE_FAILURE);
						return;
					}

				}

				// Through the proxy, proxyFramneCount runs 0 to 5, so six more requests reuse this
				// socket by recursive gotSocket calls before it is reset and a fresh connection is
				// made; in direct mode every frame gets a new connection.
				if (allOk200)
				{
					if (!killed)
					{
						if (bmSet)
						{
							if (USE_PROXY && proxyFramneCount <= 5)
							{
								proxyFramneCount++;
								skipReAdd = true;
								try
								{
									_connSock.setKeepAlive(true);
									gotSocket(_connSock, false);
								}
								catch (OutOfMemoryError mem)
								{
									deb("ERR2 OutOfMemoryError "+mem.getMessage());
									if (workStill)
									onError(CameraCodes.CAMERA_ERROR_OUT_OF_MEMORY);
								}
							} else {
								proxyFramneCount = 0;
								skipReAdd = false;
								new AsyncMjpeg2().execute();
							}
						} else {
							// Without a frame read, still mode stops and reports a connection
							// error.
							workStill = false;
							onError(CameraCodes.CAMERA_ERROR_CONNECTION);
						}
					}
				}

			}
		}
	}

	/*flow control*/
	private class AsyncMjpeg2 extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Reconnects with firstRun false; exceptions are discarded here, so failures surface only
		 * through gotSocket's own error calls or the watchdog.
		 */
		protected Void doInBackground(Void... params)
		{
			try
			{
				prepareSocket(false);
			} catch (Exception e) {}
			return null;
		}
	}

	private class AsyncMjpeg extends AsyncTask<Void, Void, Void>
	{
		/**
		 * Resets the socket alternation, binds to the view and registers its listeners before the
		 * first connection.
		 */
		protected Void doInBackground(Void... params)
		{
			modCounter = 2;
			working = true;
			deb("AsyncMjpeg executed");
			mv = (MjpegView) ((Activity) ctx).findViewById(R.id.mjpeg_viewer);
			onSurfaceReady();
			mv.setOnErrorListener(new MjpegView.onErrorListener()
			{
				public void onError(int error)
				{
					// Routes view errors through error() so working is cleared.
					error(error);
				}
			});

			mv.setOnFrameListener(new MjpegView.onFrameListener()
			{

				public void onFrame()
				{
					// Each frame is counted for nextConnection and re-arms the 9 s watchdog.
					frameCount++;
					onframe();
				}
			});

			mv.requestFocus();
			mv.setDisplayMode(MjpegView.SIZE_BEST_FIT);
			mv.showFps(false);
			try
			{
				if (!killed)
				prepareSocket(true);
			}
			catch (Exception e)
			{
				deb("error1 "+e.getLocalizedMessage());
				error(CameraCodes.CAMERA_ERROR_CONNECTION);
			}

			return null;
		}
	}

	/**
	 * Set 1 (connSock, iStream, oStream, dWriter) and set 2 (the ones ending in 2) are the two
	 * alternating connections; locStream is the still-mode reader over iStream.
	 */
	private Socket connSock;
	private Socket connSock2;
	private DataInputStream locStream;
	private BufferedWriter dWriter;
	private BufferedWriter dWriter2;

	private InputStream iStream;
	private InputStream iStream2;
	private OutputStream oStream;
	private OutputStream oStream2;

	/**
	 * If more than 11 s have passed since construction and no frame has arrived, streaming is
	 * paused with a connection error; otherwise any pending reconnection is replaced by one 15 s
	 * ahead.
	 */
	private void nextConnection()
	{
		if ((System.currentTimeMillis() - startTime) > 11000 && frameCount < 1)
		{
			_pause();
			onError(CameraCodes.CAMERA_ERROR_CONNECTION);
		} else {
			newStreamHandler.removeCallbacks(newStreamRunnable);
			newStreamHandler.postDelayed(newStreamRunnable, 15000);
		}
	}

	/**
	 * Returns an empty string when the login is empty; otherwise "login:pass" is encoded with
	 * Base64.NO_WRAP so the header value stays on one line.
	 */
	private String getAuthString()
	{
		String authString = getStreamLogin() + ":" + getStreamPass();
		String authStringEnc = "";
		if (getStreamLogin().length() > 0)
		{
			authStringEnc = Base64Localized.encodeToString(authString.getBytes(), Base64.NO_WRAP);
			authStringEnc = CRLF + "Authorization: Basic " + authStringEnc;
		}
		return authStringEnc;
	}

	/**
	 * Pauses and drops the view, re-enables work and socket adoption, then rebuilds the layout and
	 * runs AsyncMjpeg again; unlike init it does not check killed.
	 */
	public void _resume()
	{
		deb("_resume()");
		_pause();

		if (mv != null)
		{
			_pause();
			mv = null;
		}

		workStill = true;
		skipReAdd = false;

		((Activity)ctx).setContentView(R.layout.video_mjpeg);
		((Activity)ctx).findViewById(R.id.container).setOnTouchListener(toucher);

		new AsyncMjpeg().execute();
	}

	/**
	 * Stops playback only; sockets and scheduled reconnections stay in place.
	 */
	public void _suspend()
	{
		if (mv != null)
		{
			mv.stopPlayback();
		}
	}

	/**
	 * Sockets are closed and working cleared only when a view exists.
	 */
	public void _pause()
	{
		workStill = false;
		newStreamHandler.removeCallbacks(newStreamRunnable);
		her.removeCallbacks(rer);
		if (mv != null)
		{
			mv.stopPlayback();
			
			if (connSock != null && connSock.isConnected())
			{
				try
				{
					connSock.close();
					connSock = null;
				}
				catch (IOException e)
				{
					deb("close time");
				}
			}
			connSock = null;
			if (connSock2 != null && connSock2.isConnected())
			{
				try
				{
					connSock2.close();
					connSock2 = null;
				}
				catch (IOException e)
				{
					deb("close time");
				}
			}
			connSock = null;
			working = false;
		}
	}

	/**
	 * killed is never cleared in this class, so after this init starts nothing and still-mode
	 * reconnects stop.
	 */
	public void _kill()
	{
		workStill = false;
		newStreamHandler.removeCallbacks(newStreamRunnable);
		her.removeCallbacks(rer);
		hstream.removeCallbacks(rstream);
		killed = true;
		if (mv != null)
		{
			mv.stopPlayback();
		}

		mv = null;

		if (connSock != null && connSock.isConnected())
		{
			try
			{
				connSock.close();
				connSock = null;
			}
			catch (IOException e)
			{
				deb("close time");
			}
		}

		if (connSock2 != null && connSock2.isConnected())
		{
			try
			{
				connSock2.close();
				connSock2 = null;
			}
			catch (IOException e)
			{
				deb("close time");
			}
		}
	}

	public String getProxyIp()
	{
		return ProxyIp;
	}

	/**
	 * Setting a proxy address also switches the camera to proxy mode.
	 */
	public void setProxyIp(String proxyIp)
	{
		USE_PROXY = true;
		this.ProxyIp = proxyIp;
	}

	public int getProxyPort()
	{
		return ProxyPort;
	}

	public void setProxyPort(int proxyPort)
	{
		this.ProxyPort = proxyPort;
	}

	public String getProxyLogin()
	{
		return ProxyLogin;
	}

	public void setProxyLogin(String proxyLogin)
	{
		this.ProxyLogin = proxyLogin;
	}

	public String getProxyPass()
	{
		return ProxyPass;
	}

	public void setProxyPass(String proxyPass)
	{
		this.ProxyPass = proxyPass;
	}

	public String getStreamUrl()
	{
		return streamUrl;
	}

	public void setStreamUrl(String streamUrl)
	{
		this.streamUrl = streamUrl;
	}

	public String getStreamLogin()
	{
		return StreamLogin;
	}

	public void setStreamLogin(String streamLogin)
	{
		this.StreamLogin = streamLogin;
	}

	public String getStreamPass()
	{
		return StreamPass;
	}

	public void setStreamPass(String streamPass)
	{
		this.StreamPass = streamPass;
	}

	/* Error handler */
	public void onError(int error)
	{
		if (this._monError != null)
		this._monError.onError(error);
	}

	public void setOnErrorListener(onErrorListener e)
	{
		this._monError = e;
	}

	/* onFrame handler */
	public void onFrame()
	{
		if (this._monFrame != null)
		this._monFrame.onFrame();
	}

	public void setOnFrameListener(onFrameListener e)
	{
		this._monFrame = e;
	}

	/* SurfaceReady handler */
	public void onSurfaceReady()
	{
		if (this._monSurfaceReady != null)
		this._monSurfaceReady.onSurfaceReady();
	}

	public void setOnSurfaceReadyListener(onSurfaceReadyListener e)
	{
		this._monSurfaceReady = e;
	}

	/* onTouchSurface handler */
	public void onTouchSurface(int direction)
	{
		if (this._monTouchSurface != null)
		this._monTouchSurface.onTouchSurface(direction);
	}

	public void setonTouchSurfaceListener(onTouchSurfaceListener e)
	{
		this._monTouchSurface = e;
	}

	/**
	 * Passed to MjpegInputStream when an MJPEG source is created.
	 */
	public void enableByteByByte(boolean state)
	{
		byteByByte = state;
	}

	public boolean isInProxyMode()
	{
		return USE_PROXY;
	}

	public String getStreamPath()
	{
		return StreamPath;
	}

	public void setStreamPath(String streamPath)
	{
		StreamPath = streamPath;
	}
}
