/*
 * Checks MjpegInputStream's two ways of cutting frames: by Content-Length when constructed with
 * true, and at the JPEG end marker without it. It also supplies the byte builders the other camera
 * tests share. Frames are identified by their decoded size.
 */
package com.miravel.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MjpegInputStreamTest {

    @Test
    public void byteModeCutsEachFrameByItsContentLength() throws IOException {
        // The header is spelled "Content-Length", then "content-length", then absent, so the name
        // must match in any case.
        MjpegInputStream in = new MjpegInputStream(new ByteArrayInputStream(parts(
                part(jpeg(8, 6), "Content-Length"), part(jpeg(4, 2), "content-length"), part(jpeg(5, 5), null))), true);

        assertSize(8, 6, in.readMjpegFrame());
        assertSize(4, 2, in.readMjpegFrame());
        // a part without a length gives no picture
        assertNull(in.readMjpegFrame());
    }

    @Test
    public void markerModeCutsAtTheEndMarkerWhenNoLengthIsGiven() throws IOException {
        // The first part carries no length and still decodes; the second shows that a length
        // header does not upset this mode.
        MjpegInputStream in = new MjpegInputStream(new ByteArrayInputStream(parts(
                part(jpeg(8, 6), null), part(jpeg(4, 2), "Content-Length"))));

        assertSize(8, 6, in.readMjpegFrame());
        assertSize(4, 2, in.readMjpegFrame());
    }

    static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid colour at quality 90; only the decoded size matters to the tests.
        bitmap.eraseColor(0xff336699);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** One multipart part: boundary, headers (the length under lengthHeader, if any), the JPEG. */
    static byte[] part(byte[] jpeg, String lengthHeader) {
        // Boundary "--frame", Content-Type, the optional length line, then the blank line ending
        // the part's headers.
        String head = "--frame\r\nContent-Type: image/jpeg\r\n"
                + (lengthHeader == null ? "" : lengthHeader + ": " + jpeg.length + "\r\n") + "\r\n";
        // A CRLF follows the JPEG, before the next boundary.
        return parts(head.getBytes(StandardCharsets.US_ASCII), jpeg, "\r\n".getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Concatenates the arrays in order; used for whole streams and for single answers alike.
     */
    static byte[] parts(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
            out.write(part, 0, part.length);
        return out.toByteArray();
    }

    private static void assertSize(int width, int height, Bitmap bitmap) {
        assertEquals(width + "x" + height, bitmap.getWidth() + "x" + bitmap.getHeight());
    }
}
