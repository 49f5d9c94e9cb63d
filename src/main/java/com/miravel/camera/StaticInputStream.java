/*
 * Fetches one still image per call from an HTTP camera URL over a raw socket and decodes it to a
 * Bitmap. readMjpegFrame opens a fresh connection through _connect and sends a GET request. It
 * scans the reply headers for a 401 status and Content-Length, then reads that many body bytes and
 * decodes them. The last decoded frame stays in lastProperBm and is returned when a later body
 * fails to decode.
 */
package com.miravel.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.Socket;

public class StaticInputStream {
	private InputStream iStream = null;
	private OutputStream oStream = null;
	private DataInputStream in = null;
	private BufferedWriter dWriter = null;

	private static final String CRLF = "\r\n";
	private Socket connSock = null;
	private String baseDomain = "";
	private String basePath = "";
	private String AuthorizationString = "";
	private String urlMem = "";
	public static long timer, startTime = System.currentTimeMillis();
	public static int framecount = 0;
	public Bitmap lastProperBm = null;
	
	/**
	 * Logs the milliseconds since the previous call and moves the static mark, which all instances
	 * share; e.g. startTime 1000 and now 1250 logs "connect 250".
	 */
	private void logBenchmark(String msg) {
		long cv = System.currentTimeMillis();
		Log.e("BENCHMARK", msg+" "+(cv-startTime));
		startTime = cv;
	}
	


	public StaticInputStream(String url, String Login, String Pass) {
		urlMem = url;
		// The header value begins with CRLF so the request builder can append it straight after
		// the Connection line; without a login it stays empty and no header is sent.
		if (Login != null && !Login.equals("")) {
			String authString = Login + ":" + Pass;
			AuthorizationString = "\r\nAuthorization: Basic "
					+ Base64Localized.encodeToString(authString.getBytes(), Base64.NO_WRAP);
		}
	}

	private void _connect() {
		logBenchmark("connect");
		try {
			baseDomain = Uri.parse(urlMem).getHost();
			basePath = Uri.parse(urlMem).getPath();
			int basePort = Uri.parse(urlMem).getPort();
			// Uri.getPort returns -1 when the URL names no port, which selects port 80.
			connSock = new Socket(baseDomain, basePort < 0 ? 80 : basePort);
		} catch (Exception e) {
		}
		if (connSock != null) {
			try {
				iStream = connSock.getInputStream();
				oStream = connSock.getOutputStream();
				dWriter = new BufferedWriter(new OutputStreamWriter(oStream));

				in = new DataInputStream(iStream);

			} catch (java.io.IOException e) {
			}
		}
		logBenchmark("connected");
	}

	/**
	 * Folds the first four bytes big-endian after raising each signed byte by 128; e.g.
	 * {-128,-128,-128,-127} becomes 0,0,0,1, giving 1. At least four bytes are needed.
	 */
	public static int toInt(byte[] bytes) {
		int result = 0;
		for (int i = 0; i < 4; i++) {
			result = (int) bytes[i] + 128 + (result << 8);
		}
		return result;
	}

	public Bitmap readMjpegFrame() throws IOException,
			WrongSnapshotException, WrongAuthException {
		Log.e("ALI", "STATIC readMjpegFrame ");
		_connect();
		boolean unauthorized = false;
		boolean unauthorizedFound = false;
		Bitmap bm;
		try {
			// The current time is appended as a query so that each request URL differs and no
			// cache can answer it.
			dWriter.write("GET " + urlMem + "?" + System.currentTimeMillis()
					+ " HTTP/1.1" + CRLF + "Host: " + baseDomain + CRLF
					+ "Connection: keep-alive" + AuthorizationString + CRLF
					+ "Cache-Control: max-age=0, must-revalidate, no-cache"
					+ CRLF + CRLF);
			dWriter.flush();

			// The match counters below advance one byte at a time and drop to 0 on a mismatch,
			// without testing that byte against the pattern's start.
			byte[] unauth = new String("HTTP/1.1 401").getBytes();
			int lookForIndexAuth = 0;
			byte[] lookFor = { 13, 10, 13, 10 };
			int lookForIndex = 0;
			boolean cutMe = false;
			boolean doIt = true;
			byte[] x = new byte[1];
			ByteArrayOutputStream len = new ByteArrayOutputStream();
			int i = 0;
			byte[] clen = new String("Content-Length: ").getBytes();
			int clenLookForIndex = 0;
			boolean gotClen = false;
			// Scan the response headers byte by byte until the blank line,
			// collecting Content-Length and watching for a 401 status
			while (doIt && in.read(x) != -1) {
				if (!cutMe || i != 0) {
					if (!cutMe && lookFor[lookForIndex] == x[0]) {
						lookForIndex++;
						if (lookForIndex == lookFor.length) {
							break;
						}
					} else {
						lookForIndex = 0;
					}

					// After the full "Content-Length: " marker matches, bytes are collected until
					// the CR that ends that header line.
					if (gotClen) {
						if (x[0] != 13) {
							len.write(x[0]);
						} else {
							gotClen = false;
						}
					}
					if (!gotClen && clen[clenLookForIndex] == x[0]) {
						clenLookForIndex++;
						if (clenLookForIndex == clen.length) {
							gotClen = true;
						}
					} else {
						clenLookForIndex = 0;
					}
					// Matching "HTTP/1.1 401" anywhere in the headers ends the scan, and the catch
					// below turns it into WrongAuthException.
					if (unauth[lookForIndexAuth] == x[0]) {
						lookForIndexAuth++;
						if (lookForIndexAuth == unauth.length) {
							unauthorizedFound = true;
							unauthorized = true;
							break;
						}
					} else {
						lookForIndexAuth = 0;
					}
				}
			}
			Log.e("ALI", "unauthorized " + unauthorized);
			if (unauthorized) {
				throw new Exception("unauthorized");
			}
			String Str = new String(len.toByteArray());
			// A reply without Content-Length leaves Str empty, so parseInt throws and the call
			// ends in WrongSnapshotException.
			int Value = Integer.parseInt(Str);

			logBenchmark("read " + Value);
			if (Value < 0) {
				throw new Exception("invalid length");
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			int readTotal = 0;
			// Each pass asks for at most the bytes still missing; an early EOF stops the loop and
			// the shorter body is decoded anyway.
			while (readTotal < Value) {
				int n = in.read(buf, 0, Math.min(buf.length, Value - readTotal));
				if (n == -1) {
					break;
				}
				body.write(buf, 0, n);
				readTotal += n;
			}
			byte[] end = body.toByteArray();
			bm = BitmapFactory.decodeByteArray(end, 0, end.length);
			logBenchmark("bm decoded");
		} catch (Exception e) {
			if (e instanceof IOException) {
				throw (IOException) e;
			}
			if (unauthorizedFound && unauthorized) {
				throw new WrongAuthException();
			} else {
				throw new WrongSnapshotException();
			}
		}
		// decodeByteArray yields null for data it cannot decode; the previous good frame is then
		// returned, which is null until one decode has succeeded.
		if (bm != null) {
			lastProperBm = bm;
			bm = Bitmap.createBitmap(lastProperBm);
			logBenchmark("bm created");
		}else{
			logBenchmark("bm not created");
			bm = lastProperBm;
		}
		iStream.close();
		oStream.close();
		connSock.close();
		return bm;
	}
	
	public void close() throws IOException {
		if (connSock != null){
			if(connSock.isConnected()){
				connSock.close();
			}
		}
	}
}
