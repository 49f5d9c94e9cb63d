/*
 * Exercises the chunked decoder two ways. A hand-built body checks joining, size extensions,
 * trailers and stopping exactly at the body's end. An end-to-end run places it between a
 * HomeServer socket and MjpegInputStream on a relayed camera stream.
 */
package com.miravel.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import camera.IpCamera;
import homeserver.HomeServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ChunkedInputStreamTest {

    @Test
    public void chunksAreJoinedPastTheirExtensionsUpToTheLastChunkAndItsTrailers() throws IOException {
        // Sizes are 4, 5 and hex E (14). The third chunk's data holds CRLFs of its own, which must
        // pass through as data because only the size marks a chunk's end.
        InputStream body = new ByteArrayInputStream(("4;name=value\r\nWiki\r\n5\r\npedia\r\nE\r\n in\r\n\r\nchunks.\r\n"
                + "0\r\nExpires: never\r\n\r\nNEXT").getBytes(StandardCharsets.US_ASCII));
        ChunkedInputStream in = new ChunkedInputStream(body);

        assertEquals("Wikipedia in\r\n\r\nchunks.", new String(readAll(in), StandardCharsets.US_ASCII));
        assertEquals(-1, in.read());
        // The byte after the trailers' empty line is still in the source, so nothing past the body
        // was read.
        assertEquals('N', body.read());
    }

    @Test
    public void theCameraStreamRelayedByTheHomeServerDecodesToFrames() throws Exception {
        HomeServer server = new HomeServer();
        IpCamera camera = new IpCamera();
        // Port 0 lets the server take a free port, which start returns for the client socket
        // below.
        int port = server.start(0);
        camera.start(0);
        camera.listIn(server, camera.conf("16", "porch", true));
        try (Socket socket = new Socket("127.0.0.1", port)) {
            socket.getOutputStream().write(("GET /cam/porch" + IpCamera.STREAM + " HTTP/1.1\r\nHost: 127.0.0.1\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            InputStream in = socket.getInputStream();
            StringBuilder headers = new StringBuilder();
            // Headers are taken byte by byte up to the blank line so no body byte is consumed
            // before the decoder wraps the stream.
            while (!headers.toString().endsWith("\r\n\r\n"))
                headers.append((char) in.read());
            assertTrue(headers.toString().toLowerCase(Locale.ROOT).contains("transfer-encoding: chunked"));

            // true selects the Content-Length cut, as in MjpegInputStreamTest; three frames in a
            // row check that frame boundaries survive chunk boundaries.
            MjpegInputStream frames = new MjpegInputStream(new ChunkedInputStream(in), true);
            for (int i = 0; i < 3; i++) {
                Bitmap frame = frames.readMjpegFrame();
                assertEquals("320x240", frame.getWidth() + "x" + frame.getHeight());
            }
        } finally {
            camera.stop();
            server.stop();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A 3-byte buffer forces several reads per chunk, e.g. "Wik" then "i".
        byte[] buffer = new byte[3];
        int count;
        while ((count = in.read(buffer, 0, buffer.length)) != -1)
            out.write(buffer, 0, count);
        return out.toByteArray();
    }
}
