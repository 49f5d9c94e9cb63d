/*
 * Shows camera frames on a SurfaceView, drawing on an inner thread that reads an MjpegInputStream,
 * a StaticInputStream or bitmaps pushed with setBitmap. startPlayback starts that thread once a
 * source is set; it loops while mRun is true and draws only while the surface exists and
 * streamUpdate is false. Each frame is scaled to fit the size reported by surfaceChanged, keeping
 * its aspect ratio, centred on black and announced through onFrame. Repeated or fatal read
 * failures end the loop and reach the error listener as CameraCodes values. stopPlayback clears
 * mRun, closes the streams and joins the thread.
 */
package com.miravel.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class MjpegView extends SurfaceView implements SurfaceHolder.Callback {

    public static final int POSITION_UPPER_LEFT  = 9;
    public static final int POSITION_UPPER_RIGHT = 3;
    public static final int POSITION_LOWER_LEFT  = 12;
    public static final int POSITION_LOWER_RIGHT = 6;

    public static final int SIZE_STANDARD	   = 1;
    public static final int SIZE_BEST_FIT	   = 4;
    public static final int SIZE_FULLSCREEN      = 8;

    private MjpegInputStream mIn = null;
    private MjpegInputStream mInUpdate;
    private StaticInputStream mInStd;
    private boolean showFps = false;
    /**
     * Volatile because callers set and clear it from outside while the drawing thread polls it as
     * its loop condition.
     */
    public volatile boolean mRun = false;
    /**
     * While true the drawing thread draws nothing but keeps looping.
     */
    public boolean streamUpdate = false;


    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed; the thread draws only while it is
     * true.
     */
    private boolean surfaceDone = false;

    /**
     * bmToSetCounter counts setBitmap calls and bmToSetMem holds the count last drawn. Two calls
     * before a pass give 2 against 0, so the newest bitmap is drawn once and bmToSetMem becomes 2.
     */
    private Bitmap bmToSet = null;
    int bmToSetCounter = 0;
    int bmToSetMem = -1;

    public MjpegViewThread thread;

    private Paint overlayPaint;
    private int overlayTextColor;
    private int overlayBackgroundColor;
    private int ovlPos;
    private int dispWidth;
    private int dispHeight;
    private int displayMode;

    private boolean proxyMode;

    private void deb(String str){
    }

    public class MjpegViewThread extends Thread {

        private SurfaceHolder mSurfaceHolder;
        private int frameCounter = 0;
        private int bmCounter = 0;

        private long start;
        private Bitmap ovl;

        private Handler h = new Handler();

        private Runnable r = new Runnable() {
            public void run() {

                if(mIn != null)
                    mIn = null;

                if(mInStd != null)
                    mInStd = null;

                mRun = false;
                if(thread != null && thread.isAlive()){
                    try {
                        thread.interrupt();
                    } catch (Exception e) {
                    }
                }
                onError(CameraCodes.CAMERA_ERROR_RESPONSE_FAILURE);
            }
        };

        /**
         * Computed from the first frame this thread draws and kept afterwards, so a later
         * surface-size change does not resize frames until a new thread starts.
         */
        private int setW = -1;
        private int setH = -1;

        /**
         * Starts true and is only ever set to true, so each drawn frame is scaled to setW by setH.
         */
        private boolean resize = true;

        public MjpegViewThread(SurfaceHolder surfaceHolder, Context context) {
            mSurfaceHolder = surfaceHolder;
        }

        /**
         * Holds the same monitor as the drawing step, so a size change never lands halfway through
         * drawing a frame.
         */
        public void setSurfaceSize(int width, int height) {
            synchronized(mSurfaceHolder) {
                dispWidth = width;
                dispHeight = height;
            }
        }

        private Bitmap makeFpsOverlay(Paint p, String text) {
            Rect b = new Rect();
            p.setTextSize(30);
            p.getTextBounds(text, 0, text.length(), b);
            int bwidth = b.width()+2;
            int bheight = b.height()+2;
            Bitmap bm = Bitmap.createBitmap(bwidth, bheight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bm);
            p.setColor(overlayBackgroundColor);
            c.drawRect(0, 0, bwidth, bheight, p);
            p.setColor(overlayTextColor);
            c.drawText(text, -b.left + 1, (bheight / 2) - ((p.ascent() + p.descent()) / 2) + 1, p);

            return bm;
        }


        public void run() {

            deb("run");

            start = System.currentTimeMillis();
            PorterDuffXfermode mode = new PorterDuffXfermode(PorterDuff.Mode.DST_OVER);
            Bitmap bm = null;
            Canvas c;
            Paint p = new Paint();
            while (mRun) {
                if(surfaceDone && !streamUpdate) {

                    try {
                            // A pushed bitmap takes priority: while bmToSet is set, the streams
                            // are no longer read, and bm only changes when setBitmap was called
                            // again.
                            if(bmToSet != null){
                                if(bmToSetCounter != bmToSetMem) {
                                    bm = bmToSet;
                                }
                            }
                            else {
                                if (mIn != null)
                                    bm = mIn.readMjpegFrame();
                                else if (mInStd != null)
                                    bm = mInStd.readMjpegFrame();
                            }

                            boolean setIt = false;
                            if (bm != null) {
                                // For stream frames bmToSet is null, so each decoded non-null
                                // frame is drawn; a pushed bitmap is drawn only when its counter
                                // differs from the one last drawn.
                                if(bmToSet == null || bmToSetMem != bmToSetCounter){
                                    bmToSetMem = bmToSetCounter;
                                    setIt = true;
                                }
                            }
                            if(setIt) {
                                // lockCanvas returns null when the surface is unavailable, and the
                                // frame is then skipped. A pushed bitmap is already marked as
                                // drawn at that point, so it is not retried.
                                c = mSurfaceHolder.lockCanvas();
                                if (c != null) {
                                    synchronized (mSurfaceHolder) {
                                        int w = bm.getWidth();
                                        int h = bm.getHeight();

                                        // Example: a 1080 by 1920 surface and an 800 by 400 frame
                                        // give 1080 by 540, since 1080 / 2.0 = 540 fits within the
                                        // height.
                                        if (setW < 0 || setH < 0) {
                                            int[] dimm = destSize(w, h);
                                            setW = dimm[0];
                                            setH = dimm[1];
                                        }

                                        if (resize ||
                                                w > Math.floor(0.85 * dispWidth) ||
                                                h > Math.floor(0.85 * dispHeight)) {
                                            resize = true;
                                            bm = Bitmap.createScaledBitmap(bm, setW, setH, false);
                                        }
                                        // A drawn frame resets the failure count, so the limits
                                        // below count failures since the last drawn frame.
                                        bmCounter = 0;
                                        // With the example size this centres the frame at Rect(0,
                                        // 690, 1080, 1230), since (1920 / 2) - (540 / 2) = 690.
                                        Rect destRect = destRect(setW, setH);

                                        c.drawColor(Color.BLACK);
                                        c.drawBitmap(bm, null, destRect, p);
                                        onFrame();
                                    }
                                    if (c != null)
                                        mSurfaceHolder.unlockCanvasAndPost(c);
                                }
                            }
                    } catch (IOException e) {
                        deb("throw " + e.getMessage());
                            bmCounter++;
                            deb("null");
                        // Twenty I/O failures since the last drawn frame end the loop with
                        // RESPONSE_FAILURE; fewer are retried on the next pass.
                        if(bmCounter >= 20){
                            onError(CameraCodes.CAMERA_ERROR_RESPONSE_FAILURE);
                            mRun = false;
                        }
                    } catch (WrongSnapshotException wse) {
                        bmCounter++;

                        // Snapshot and authorisation failures end the loop at their first
                        // occurrence.
                        onError(CameraCodes.CAMERA_ERROR_NOT_A_SNAPSHOT);
                        mRun = false;
                    } catch (WrongAuthException wae) {
                        bmCounter++;

                        onError(CameraCodes.CAMERA_ERROR_AUTHORIZATION);
                        mRun = false;
                    }catch(OutOfMemoryError e) {
                        onError(CameraCodes.CAMERA_ERROR_OUT_OF_MEMORY);
                        mRun = false;
                    } catch (Exception ex) {
                        bmCounter++;

                        // Other exceptions get a higher limit of thirty before the loop ends.
                        if(bmCounter >= 30){
                            onError(CameraCodes.CAMERA_ERROR_RESPONSE_FAILURE);
                            mRun = false;
                        }
                    }
                }
            }
            h.removeCallbacks(r);
        }
    }

    /**
     * When called from the drawing loop the listener runs on that thread, before mRun is cleared.
     */
    public void onError(int error){
        if(_monError != null){
            _monError.onError(error);
        }
    }

    /**
     * Fits a bmw by bmh frame inside the surface, keeping aspect ratio: full width first, and full
     * height instead when that width makes it too tall. Before surfaceChanged reports a size the
     * surface is 0 by 0, and so is the result.
     */
    private int[] destSize(int bmw, int bmh){
        float bmasp = (float)bmw / (float)bmh;
        int tempw = dispWidth;
        int temph = (int)((float)dispWidth / bmasp);
        if(temph > dispHeight) {
            temph = dispHeight;
            tempw = (int)((float)dispHeight * bmasp);
        }
        int tempx = (dispWidth / 2) - (tempw / 2);
        int tempy = (dispHeight / 2) - (temph / 2);

        return new int[]{tempw, temph};
    }

    /**
     * Repeats the destSize fit and centres the result on the surface; given an already fitted size
     * it returns about the same size, offset to the middle.
     */
    private Rect destRect(int bmw, int bmh){
        float bmasp = (float)bmw / (float)bmh;
        int tempw = dispWidth;
        int temph = (int)((float)dispWidth / bmasp);
        if(temph > dispHeight) {
            temph = dispHeight;
            tempw = (int)((float)dispHeight * bmasp);
        }
        int tempx = (dispWidth / 2) - (tempw / 2);
        int tempy = (dispHeight / 2) - (temph / 2);
        return new Rect(tempx, tempy, tempw + tempx, temph + tempy);
    }

    /**
     * Null is ignored; each other call bumps the counter, so the drawing thread shows this bitmap
     * once and stops reading the streams.
     */
    public void setBitmap(Bitmap bm){
        if(bm != null) {
            bmToSetCounter++;
            bmToSet = bm;
        }
    }

    public MjpegView(Context context) { super(context); init(context); }
    public MjpegView(Context context, AttributeSet attrs) { super(context, attrs); init(context); }
    private void init(Context context) {
        SurfaceHolder holder = getHolder();
        holder.addCallback(this);
        thread = new MjpegViewThread(holder, context);
        setFocusable(true);
        overlayPaint = new Paint();
        overlayPaint.setTextAlign(Paint.Align.LEFT);
        overlayPaint.setTextSize(12);
        overlayPaint.setTypeface(Typeface.DEFAULT);
        overlayTextColor = Color.WHITE;
        overlayBackgroundColor = Color.BLACK;
        ovlPos = MjpegView.POSITION_LOWER_RIGHT;
        displayMode = MjpegView.SIZE_STANDARD;
        // getWidth and getHeight are 0 before layout; surfaceChanged supplies the real size.
        dispWidth = getWidth();
        dispHeight = getHeight();
    }
    
    /**
     * Needs a stream source or a pushed bitmap, and does nothing while mRun is already true.
     */
    public void startPlayback() {
    	
    	deb("startplayback");
    	
        if((mIn != null || mInStd != null || bmToSet != null) && !mRun) {
        	deb("startplayback start()");
            mRun = true;
            // a thread starts once: one that has ended (surface destroyed) is replaced
            if (thread.getState() == Thread.State.TERMINATED)
                thread = new MjpegViewThread(getHolder(), getContext());
            thread.start();
        }
    }

    /**
     * Only sets mRun; it neither starts nor replaces the thread.
     */
    public  void resumePlayback(){

        if(mIn != null || mInStd != null) {
            mRun = true;
        }
        
    }
    
    public void stopPlayback() {        

        mRun = false;

        // closed first, so that a read the thread is blocked in ends
        try {
            if (mIn != null) {
                mIn.close();
            }

            if (mInStd != null) {
                mInStd.close();
            }
        } catch (IOException e) {
        }

        // join is retried after every interrupt, so the caller blocks until the drawing loop has
        // returned.
        boolean retry = true;
        while(retry) {
            try {
                thread.join();
                retry = false;
                mRun = false;
            } catch (InterruptedException e) {
            }
        }
        thread.interrupt();
    }

    public void surfaceChanged(SurfaceHolder holder, int f, int w, int h) {
        thread.setSurfaceSize(w, h);
    }
    
    /**
     * Stops and joins the thread before the surface goes away, so no frame is drawn onto it
     * afterwards; startPlayback then needs a new thread, which it creates.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        deb("surfaceDestroyed()");
        surfaceDone = false;
    	stopPlayback();
    }
    
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceDone = true;
    }

    public void showFps(boolean b) {
        showFps = b;
    }

    /**
     * mIn is read before mInStd when both are set; set a source before startPlayback, which checks
     * for one.
     */
    public void setSource(MjpegInputStream source) {
        mIn = source;
    }

    public void updateSource(MjpegInputStream source) {
        mInUpdate = source;
    }

    public void setSource(StaticInputStream source) {
        mInStd = source;
    }

    public void setOverlayPaint(Paint p) {
        overlayPaint = p;
    }

    public void setOverlayTextColor(int c) {
        overlayTextColor = c;
    }

    public void setOverlayBackgroundColor(int c) {
        overlayBackgroundColor = c;
    }

    public void setOverlayPosition(int p) {
        ovlPos = p;
    }

    public void setDisplayMode(int s) {
        displayMode = s;
    }

    public interface onErrorListener {
        public void onError(int error);
    }

    private onErrorListener _monError;

    public void setOnErrorListener(onErrorListener e) {
        _monError = e;
    }

    public interface onFrameListener {
        public void onFrame();
    }

    private onFrameListener _monFrame;

    public void onFrame(){
        if(_monFrame != null){
            _monFrame.onFrame();
        }
    }

    public void setOnFrameListener(onFrameListener e) {
        _monFrame = e;
    }

    public void setProxyEnabled(boolean useProxy) {
        proxyMode = useProxy;
    }
}
