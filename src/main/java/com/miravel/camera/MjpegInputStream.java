/*
 * Reads one MJPEG part per readMjpegFrame call and decodes its JPEG bytes into a Bitmap. In the
 * default mode it marks the stream and scans for the JPEG start marker. It then rewinds and parses
 * the bytes before the marker as the part header to get Content-Length, rewinds again, skips the
 * header and reads exactly that many bytes. In byte-by-byte mode it reads the header one byte at a
 * time up to the blank line, picking out the Content-Length digits, then reads the body.
 */
package com.miravel.camera;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;

public class MjpegInputStream extends DataInputStream {

    private static void deb(String str) {
    }


    /**
     * Caps each marker scan, and is both the mark limit in the default mode and the buffer size of
     * the one-argument constructor.
     */
    private static final int FRAME_MAX_LENGTH = 100100;
    private static final int HEADER_MAX_LENGTH = 100;
    private final byte[] SOI_MARKER = {(byte) 0xFF, (byte) 0xD8};
    private final byte[] EOF_MARKER = {(byte) 0xFF, (byte) 0xD9};
    private final String CONTENT_LENGTH = "Content-Length";
    private int mContentLength = -1;

    private boolean byteByByteMode = false;

    long timer;

    public MjpegInputStream(InputStream in) {
        super(new BufferedInputStream(in, FRAME_MAX_LENGTH));
        timer = System.currentTimeMillis();
    }

    public MjpegInputStream(InputStream in, boolean byteMode) {
        super(new BufferedInputStream(in));
        timer = System.currentTimeMillis();
        setByteByByteMode(byteMode);
    }

    public boolean isByteByByteMode() {
        return byteByByteMode;
    }

    public void setByteByByteMode(boolean byteByByteMode) {
        this.byteByByteMode = byteByByteMode;
    }

    /**
     * Returns how many bytes were consumed up to and including the end of the sequence, or -1
     * after FRAME_MAX_LENGTH bytes without a match; at end of stream readUnsignedByte throws
     * EOFException.
     */
    private int getEndOfSeqeunce(DataInputStream in, byte[] sequence) throws IOException {

        deb("getEndOfSeqeunce");
        int seqIndex = 0;
        byte c;
        for (int i = 0; i < FRAME_MAX_LENGTH; i++) {
            c = (byte) in.readUnsignedByte();
            if (c == sequence[seqIndex]) {
                seqIndex++;
                if (seqIndex == sequence.length) return i + 1;
            } else seqIndex = 0;
        }
        return -1;
    }

    /**
     * Reads exactly length bytes in 8 KB chunks and throws EOFException if the stream ends first.
     * The initial capacity is capped, but the buffer still grows to hold a longer frame. A length
     * of 0 gives an empty array.
     */
    private byte[] readFrameData(int length) throws IOException {
        if (length < 0) throw new IOException("Invalid Content-Length: " + length);
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, FRAME_MAX_LENGTH));
        byte[] buf = new byte[8192];
        int remaining = length;
        while (remaining > 0) {
            int n = read(buf, 0, Math.min(buf.length, remaining));
            if (n < 0) throw new EOFException();
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Example: bytes 41 42 FF D8 make getEndOfSeqeunce return 4, so the start offset, which is
     * also the header length, is 2.
     */
    private int getStartOfSequence(DataInputStream in, byte[] sequence) throws IOException {
        int end = getEndOfSeqeunce(in, sequence);
        return (end < 0) ? (-1) : (end - sequence.length);
    }

    /**
     * Properties splits each header line at the colon, so "Content-Length: 1234" gives 1234. A
     * missing header makes getProperty return null and parseInt throw NumberFormatException.
     */
    private int parseContentLength(byte[] headerBytes)
            throws IOException, NumberFormatException {
        ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
        Properties props = new Properties();
        try{props.load(headerIn);}catch (Exception e){}
        return Integer.parseInt(props.getProperty(CONTENT_LENGTH));
    }

    public Bitmap readMjpegFrame() throws IOException, OutOfMemoryError {

        timer = System.currentTimeMillis();
        byte[] frameData;
        if (isByteByByteMode()) {
            // read headers byte by byte up to the blank line, collecting the Content-Length value
            byte[] lookFor = {'\r', '\n', '\r', '\n'};
            int lookForIndex = 0;

            byte[] x = new byte[1];

            ByteArrayOutputStream len = new ByteArrayOutputStream();

            String clenstr = new String("content-length");
            int clenLookForIndex = 0;
            boolean gotClen = false;

            boolean cutMe = false;

            while (!cutMe && this.read(x) != -1) {
                if (lookFor[lookForIndex] == x[0]) {
                    lookForIndex++;

                    if (lookForIndex == lookFor.length) {
                        break;
                    }
                } else {
                    lookForIndex = 0;
                }

                // Once the name has matched, later bytes up to the carriage return are collected,
                // skipping spaces and colons; for "Content-Length: 1234" followed by a carriage
                // return this keeps 1234.
                if (gotClen) {
                    if (x[0] != '\r') {
                        if (!(new String(x)).equals(" ") && !(new String(x)).equals(":"))
                            len.write(x[0]);
                    } else gotClen = false;
                }

                if (!gotClen && (new String(x)).toLowerCase(Locale.getDefault()).equals("" + clenstr.charAt(clenLookForIndex))) {

                    clenLookForIndex++;
                    if (clenLookForIndex == clenstr.length()) gotClen = true;
                } else {
                    clenLookForIndex = 0;
                }
            }
            String lenStr = new String(len.toByteArray());
            int value = 0;
            try {
                value = Integer.parseInt(lenStr);
            } catch (Exception e) {
            }
            // A missing, unparsable or zero length returns null without reading a body; the header
            // bytes are already consumed.
            if (value == 0) return null;

            if (value < 0) throw new IOException("Invalid Content-Length: " + value);
            mark(value);
            frameData = readFrameData(value);
        } else {
            mark(FRAME_MAX_LENGTH);
            int headerLen;
            try {
                headerLen = getStartOfSequence(this, SOI_MARKER);
            } catch (Exception ex) {
                // If the scan throws, for example at end of stream, headerLen is 0 and the frame
                // is read from the mark with no header.
                headerLen = 0;
            }
            reset();
            if (headerLen < 0) throw new IOException("No frame start within " + FRAME_MAX_LENGTH + " bytes");
            byte[] header = new byte[headerLen];
            readFully(header);
            try {
                mContentLength = parseContentLength(header);
            } catch (NumberFormatException nfe) {
                // Without a Content-Length, the length runs from the start marker through the end
                // marker, so the frame covers the whole JPEG. The second reset needs all of this
                // to stay within the mark limit.
                mContentLength = getEndOfSeqeunce(this, EOF_MARKER);
            }
            reset();
            skipBytes(headerLen);
            frameData = readFrameData(mContentLength);
        }
        return BitmapFactory.decodeStream(new ByteArrayInputStream(frameData));
    }

}
