/*
 * Stand-in for Chilkat's CkHttpResponse (no registry serves it): a received HTTP response.
 */
package com.chilkatsoft;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class CkHttpResponse {

    private final int statusCode;
    private final byte[] body;

    CkHttpResponse(int statusCode, byte[] body) {
        this.statusCode = statusCode;
        this.body = body;
    }

    public int get_StatusCode() {
        return statusCode;
    }

    /**
     * Always decodes as UTF-8, where Chilkat's bodyStr follows the response's charset.
     */
    public String bodyStr() {
        return new String(body, StandardCharsets.UTF_8);
    }

    public boolean SaveBodyBinary(String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(body);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
