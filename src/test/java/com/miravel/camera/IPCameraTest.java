package com.miravel.camera;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.fif.fhomeradio.R;

import host.Phone;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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

        touch(picture, width / 2f, 10);
        touch(picture, width - 10, height / 2f);
        touch(picture, 10, height / 2f);
        touch(picture, width / 2f, height - 10);
        camera._kill();

        assertEquals(Arrays.asList(CameraCodes.DIRECTION_UP, CameraCodes.DIRECTION_STOP, CameraCodes.DIRECTION_RIGHT,
                CameraCodes.DIRECTION_STOP, CameraCodes.DIRECTION_LEFT, CameraCodes.DIRECTION_STOP,
                CameraCodes.DIRECTION_DOWN, CameraCodes.DIRECTION_STOP), directions);
    }

    @Test
    public void theAnswersStatusLineDecides401And403AskForCredentials200Shows() throws Exception {
        byte[] jpeg = MjpegInputStreamTest.jpeg(8, 6);
        assertEquals("2", firstEvent(true, "HTTP/1.1 401 Unauthorized\r\n\r\n".getBytes()));
        assertEquals("2", firstEvent(true, "HTTP/1.0 403 Forbidden\r\n\r\n".getBytes()));
        assertEquals("1", firstEvent(true, "HTTP/1.1 404 Not Found\r\n\r\n".getBytes()));
        assertEquals("frame", firstEvent(true, MjpegInputStreamTest.parts("HTTP/1.1 200 OK\r\n\r\n".getBytes(),
                MjpegInputStreamTest.part(jpeg, "Content-Length"))));
        // a snapshot: the same scan, and the picture's length from the answer's header
        assertEquals("2", firstEvent(false, "HTTP/1.0 401 Unauthorized\r\nContent-Length: 0\r\n\r\n".getBytes()));
        assertEquals("frame", firstEvent(false, MjpegInputStreamTest.parts(
                ("HTTP/1.1 200 OK\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes(), jpeg)));
    }

    /** Plays a camera that answers answer once; gives the first error code, or "frame". */
    private static String firstEvent(boolean motion, byte[] answer) throws Exception {
        try (ServerSocket server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            Thread answering = new Thread(() -> {
                try {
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
            camera.setOnErrorListener(error -> event.compareAndSet(null, String.valueOf(error)));
            camera.setOnFrameListener(() -> event.compareAndSet(null, "frame"));
            camera.isMotion(motion);
            camera.enableByteByByte(true);
            camera.setStreamUrl("http://127.0.0.1:" + server.getLocalPort() + "/picture");
            camera.setStreamPath("/picture");
            camera.init();
            for (int i = 0; i < 100 && event.get() == null; i++)
                Phone.settle(100);
            camera._kill();
            return event.get();
        }
    }

    private static void touch(View view, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, y, 0));
    }
}
