/*
 * Wraps a raw stream positioned at an HTTP body and hands out only the chunk data. nextChunk
 * parses each size line and leaves chunkLeft counting the bytes still owed. read drains at most
 * that many and then swallows the chunk's closing CRLF. The zero-size chunk sets finished for
 * good. readLine takes one byte at a time, so the wrapped stream is never read past the last
 * trailer line.
 */
package com.miravel.camera;

import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes an HTTP body sent with "Transfer-Encoding: chunked", read from just after the headers:
 * each chunk is a hex size line (extensions after ';' ignored), its data and a CRLF; a zero size
 * and the trailers end the body.
 */
public class ChunkedInputStream extends InputStream {

    private final InputStream in;
    private int chunkLeft = 0;
    private boolean finished = false;

    public ChunkedInputStream(InputStream in) {
        this.in = in;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        // Masking with 0xff keeps a 0xFF data byte from being returned as -1, which means end of
        // stream.
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (length == 0)
            return 0;
        if (!nextChunk())
            return -1;
        // Capped at chunkLeft so one call never reaches into the CRLF or the next size line; e.g.
        // a chunk of 4 read with a 3-byte buffer gives 3 bytes, then 1.
        int count = in.read(buffer, offset, Math.min(length, chunkLeft));
        if (count == -1)
            throw new IOException("Chunked stream ended inside a chunk");
        chunkLeft -= count;
        if (chunkLeft == 0)
            readLine();
        return count;
    }

    @Override
    public int available() throws IOException {
        // Bounded by chunkLeft so framing bytes after the chunk are not counted as data.
        return finished ? 0 : Math.min(chunkLeft, in.available());
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    private boolean nextChunk() throws IOException {
        if (finished)
            return false;
        if (chunkLeft > 0)
            return true;
        String line = readLine();
        // Blank lines before a size line are passed over; end of input here, without a zero chunk,
        // also ends the body.
        while (line != null && line.trim().length() == 0)
            line = readLine();
        if (line == null) {
            finished = true;
            return false;
        }
        int extension = line.indexOf(';');
        try {
            // The hex size is taken before any ';': "4;name=value" gives 4, "E" gives 14.
            chunkLeft = Integer.parseInt((extension >= 0 ? line.substring(0, extension) : line).trim(), 16);
        } catch (NumberFormatException e) {
            throw new IOException("Bad chunk size: " + line);
        }
        if (chunkLeft == 0) {
            // trailers, up to the empty line
            while ((line = readLine()) != null && line.length() > 0) {
            }
            finished = true;
            return false;
        }
        return true;
    }

    private String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r')
                line.append((char) c);
        }
        return (c == -1 && line.length() == 0) ? null : line.toString();
    }
}
