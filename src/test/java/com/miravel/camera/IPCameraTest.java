/*
 * Drives the camera layer against local fake cameras: loopback ServerSockets that read a request
 * head and write canned bytes, built by snapshots and firstEvent with byte helpers from
 * MjpegInputStreamTest. The tests cover touch quarters turning into direction codes and status
 * lines turning into error codes or a frame. They also cover per-camera URLs and logins for
 * snapshots, asking again after a reset connection, playback across surface loss, and which
 * activity a credentials dialog is built on. Pictures are told apart by size, read back through
 * the ShadowPictureSurfaceView of the view.
 */
package com.miravel.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.fif.fhomeradio.R;

import host.Phone;
import host.ShadowPictureSurfaceView;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class IPCameraTest {

    @Test
    public void eachQuarterOfThePictureBetweenItsDiagonalsIsAMoveAndReleaseStops() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        IPCamera camera = new IPCamera(activity);
        List<Integer> directions = new ArrayList<>();
        camera.setonTouchSurfaceListener(directions::add);
        camera.setStreamUrl("http://127.0.0.1:1/");
        camera.init();
        DisplayMetrics screen = activity.getResources().getDisplayMetrics();
        int width = screen.widthPixels, height = screen.heightPixels;
        View picture = activity.findViewById(R.id.container);

        // Each point is 10 px in from the middle of one edge, deep inside that edge's quarter;
        // coordinates come from the display metrics, not the view's own size.
        touch(picture, width / 2f, 10);
        touch(picture, width - 10, height / 2f);
        touch(picture, 10, height / 2f);
        touch(picture, width / 2f, height - 10);
        // One direction is expected per press and a STOP per release, in touch order.
        camera._kill();

        assertEquals(Arrays.asList(CameraCodes.DIRECTION_UP, CameraCodes.DIRECTION_STOP, CameraCodes.DIRECTION_RIGHT,
                CameraCodes.DIRECTION_STOP, CameraCodes.DIRECTION_LEFT, CameraCodes.DIRECTION_STOP,
                CameraCodes.DIRECTION_DOWN, CameraCodes.DIRECTION_STOP), directions);
    }

    @Test
    public void theAnswersStatusLineDecides401And403AskForCredentials200Shows() throws Exception {
        byte[] jpeg = MjpegInputStreamTest.jpeg(8, 6);
        // An HTTP/1.1 and an HTTP/1.0 status line give the same code, so the status number
        // decides, not the version.
        assertEquals("2", firstEvent(true, "HTTP/1.1 401 Unauthorized\r\n\r\n".getBytes()));
        assertEquals("2", firstEvent(true, "HTTP/1.0 403 Forbidden\r\n\r\n".getBytes()));
        // 404 neither asks for credentials nor shows a picture, and yields code 1.
        assertEquals("1", firstEvent(true, "HTTP/1.1 404 Not Found\r\n\r\n".getBytes()));
        // A 200 is followed by one multipart part with its Content-Length, as the byte mode set in
        // firstEvent needs.
        assertEquals("frame", firstEvent(true, MjpegInputStreamTest.parts("HTTP/1.1 200 OK\r\n\r\n".getBytes(),
                MjpegInputStreamTest.part(jpeg, "Content-Length"))));
        // a snapshot: the same scan, and the picture's length from the answer's header
        assertEquals("2", firstEvent(false, "HTTP/1.0 401 Unauthorized\r\nContent-Length: 0\r\n\r\n".getBytes()));
        // For a snapshot the JPEG follows the header directly, with no boundary, its size given by
        // Content-Length.
        assertEquals("frame", firstEvent(false, MjpegInputStreamTest.parts(
                ("HTTP/1.1 200 OK\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(), jpeg)));
    }

    @Test
    public void eachSnapshotIsAskedOfItsOwnCameraAtItsPortWithItsOwnLogin() throws Exception {
        List<String> porchAsked = Collections.synchronizedList(new ArrayList<>());
        List<String> gardenAsked = Collections.synchronizedList(new ArrayList<>());
        try (ServerSocket porch = snapshots(porchAsked, MjpegInputStreamTest.jpeg(8, 6));
             ServerSocket garden = snapshots(gardenAsked, MjpegInputStreamTest.jpeg(4, 2))) {
            // The cameras send different sizes, 8x6 and 4x2, so each picture shows which server
            // answered.
            StaticInputStream porchPictures = new StaticInputStream(url(porch), "anna", "secret");
            StaticInputStream gardenPictures = new StaticInputStream(url(garden), "", "");
            assertEquals("8x6", size(porchPictures.readMjpegFrame()));
            assertEquals("4x2", size(gardenPictures.readMjpegFrame()));
            assertTrue(porchAsked.get(0), porchAsked.get(0).contains("Authorization: Basic "));
            // An empty user and password send no Authorization header at all; each failure message
            // shows the recorded request head.
            assertFalse(gardenAsked.get(0), gardenAsked.get(0).contains("Authorization"));
        }
    }

    @Test
    public void aSnapshotCutOffByTheNetworkIsAskedAgain() throws Exception {
        MjpegView view = view();
        // The first connection is reset and each later one gets the 8x6 picture, so a frame can
        // only show if the view asks again after the failure.
        try (ServerSocket camera = snapshots(new ArrayList<>(), null, MjpegInputStreamTest.jpeg(8, 6))) {
            view.setSource(new StaticInputStream(url(camera), "", ""));
            view.startPlayback();
            assertTrue(Phone.await(() -> frame(view) != null, 5000));
            view.stopPlayback();
        }
    }

    @Test
    public void playbackStopsAtOnceWhenTheSurfaceGoesAndStartsAgainWhenItComes() throws Exception {
        MjpegView view = view();
        try (ServerSocket camera = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
             Socket stream = new Socket(camera.getInetAddress(), camera.getLocalPort());
             Socket silent = camera.accept()) {
            // a camera that has stopped sending, read as the app reads it (5 s timeout)
            stream.setSoTimeout(5000);
            view.setSource(new MjpegInputStream(stream.getInputStream(), true));
            view.startPlayback();
            // Gives playback time to reach the blocked read before the surface is destroyed.
            Phone.settle(300);
            long start = System.currentTimeMillis();
            view.surfaceDestroyed(view.getHolder());
            // The limit is under 1 s while the read could block for 5 s, so surfaceDestroyed must
            // not wait for the reader to time out.
            assertTrue(System.currentTimeMillis() - start < 1000);

            view.surfaceCreated(view.getHolder());
            byte[] jpeg = MjpegInputStreamTest.jpeg(8, 6);
            // The silent camera sends nothing, so the picture to draw after the restart is given
            // directly.
            view.setBitmap(BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length));
            view.startPlayback();
            assertTrue(Phone.await(() -> frame(view) != null, 5000));
            view.stopPlayback();
        }
    }

    @Test
    public void aCredentialsDialogIsBuiltOnTheActivityOfItsHandler() {
        Activity first = Robolectric.buildActivity(Activity.class).setup().get();
        Activity second = Robolectric.buildActivity(Activity.class).setup().get();
        ErrorHandler firstHandler = new ErrorHandler(first, null, null);
        // A handler made later on another activity must not change the activity behind the first
        // handler's dialog.
        new ErrorHandler(second, null, null);
        // The dialog's context wraps the activity, so its base context is what gets compared.
        assertSame(first, ((ContextWrapper) firstHandler.get().getContext()).getBaseContext());
    }

    /** A laid out MjpegView (its surface created) in an activity. */
    private static MjpegView view() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        activity.setContentView(R.layout.video_mjpeg);
        // Lets layout run so the surface exists before the test drives the view.
        Phone.settle(300);
        return activity.findViewById(R.id.mjpeg_viewer);
    }

    private static Bitmap frame(MjpegView view) {
        // Reads the picture recorded by the view's shadow; the tests treat null as nothing drawn
        // yet.
        return ((ShadowPictureSurfaceView) Shadow.extract(view)).getFrame();
    }

    private static String size(Bitmap bitmap) {
        return bitmap.getWidth() + "x" + bitmap.getHeight();
    }

    private static String url(ServerSocket camera) {
        return "http://127.0.0.1:" + camera.getLocalPort() + "/snapshot.jpg";
    }

    /**
     * A camera that records each request's head and answers the nth connection with the nth
     * picture (the last one after), or with a reset connection where the picture is null.
     */
    private static ServerSocket snapshots(List<String> asked, byte[]... pictures) throws IOException {
        ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread answering = new Thread(() -> {
            // n counts accepted connections and picks the answer. Closing the ServerSocket makes
            // accept throw; the catch swallows it and the isClosed check ends the loop.
            for (int n = 0; !server.isClosed(); n++) {
                try (Socket client = server.accept()) {
                    InputStream in = client.getInputStream();
                    StringBuilder request = new StringBuilder();
                    while (!request.toString().endsWith("\r\n\r\n"))
                        request.append((char) in.read());
                    asked.add(request.toString());
                    // The last picture repeats: with (null, jpeg), connection 0 is reset and
                    // connections 1, 2 and on get the JPEG.
                    byte[] picture = pictures[Math.min(n, pictures.length - 1)];
                    if (picture == null) {
                        // Linger on with a 0 s timeout makes the close at the end of the try send
                        // a reset instead of an orderly end.
                        client.setSoLinger(true, 0);
                        continue;
                    }
                    // Snapshot form: status, Content-Length and blank line, then the raw JPEG.
                    client.getOutputStream().write(MjpegInputStreamTest.parts(("HTTP/1.1 200 OK\r\nContent-Length: "
                            + picture.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII), picture));
                } catch (IOException ignored) {
                }
            }
        });
        // Daemon, so a thread still waiting in accept never keeps the test JVM alive.
        answering.setDaemon(true);
        answering.start();
        return server;
    }

    /** Plays a camera that answers answer once; gives the first error code, or "frame". */
    private static String firstEvent(boolean motion, byte[] answer) throws Exception {
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread answering = new Thread(() -> {
                try {
                    // Only the first connection is answered; the client socket is left open after
                    // the write.
                    Socket client = server.accept();
                    InputStream in = client.getInputStream();
                    StringBuilder request = new StringBuilder();
                    while (!request.toString().endsWith("\r\n\r\n"))
                        request.append((char) in.read());
                    client.getOutputStream().write(answer);
                } catch (IOException ignored) {
                }
            });
            answering.setDaemon(true);
            answering.start();
            Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
            IPCamera camera = new IPCamera(activity);
            AtomicReference<String> event = new AtomicReference<>();
            // compareAndSet from null keeps only the first event, whether error or frame; later
            // ones are dropped.
            camera.setOnErrorListener(error -> event.compareAndSet(null, String.valueOf(error)));
            camera.setOnFrameListener(() -> event.compareAndSet(null, "frame"));
            camera.isMotion(motion);
            camera.enableByteByByte(true);
            camera.setStreamUrl("http://127.0.0.1:" + server.getLocalPort() + "/picture");
            camera.setStreamPath("/picture");
            camera.init();
            // Polls at most 100 times at 100 ms, about 10 s; null comes back if no event came.
            for (int i = 0; i < 100 && event.get() == null; i++)
                Phone.settle(100);
            camera._kill();
            return event.get();
        }
    }

    private static void touch(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        // Press and release come 100 ms apart at the same point.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, y, 0));
    }
}
