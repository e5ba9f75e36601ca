/*
 * Serves downloaded book files over HTTP on port 8080. The URI of each request is used directly as
 * the file path. Answers are 404 for a missing file, the whole file, a byte range, or 416 when the
 * range is empty.
 */
package com.zalrevex.alfabooks.player;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves downloaded book files on port 8080 so a remote route can fetch them. The request path is
 * the file's absolute path. A "Range: bytes=start-[end]" request gets that part of the file.
 */
public class MyWebServer extends NanoHTTPD {

    public MyWebServer() {
        super(8080);
    }

    @Override
    public Response serve(IHTTPSession session) {
        // The request path is a filesystem path, e.g. "/data/x/a.mp3".
        File file = new File(session.getUri());
        if (!file.isFile()) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found");
        }
        String mime = getMimeTypeForFile(file.getName());
        long length = file.length();
        // NanoHTTPD stores header names in lower case.
        String range = session.getHeaders().get("range");
        try {
            FileInputStream in = new FileInputStream(file);
            Response response;
            if (range != null && range.startsWith("bytes=")) {
                String[] bounds = range.substring(6).split("-");
                long start = Long.parseLong(bounds[0]);
                // On a 1000-byte file, "bytes=100-" gives 100–999, and "bytes=100-5000" is clipped
                // to 999, so 900 bytes are sent.
                long end = bounds.length > 1 ? Math.min(Long.parseLong(bounds[1]), length - 1) : length - 1;
                if (start > end) {
                    in.close();
                    response = newFixedLengthResponse(Response.Status.RANGE_NOT_SATISFIABLE, MIME_PLAINTEXT, "");
                    response.addHeader("Content-Range", "bytes */" + length);
                    return response;
                }
                in.skip(start);
                response = newFixedLengthResponse(Response.Status.PARTIAL_CONTENT, mime, in, end - start + 1);
                response.addHeader("Content-Range", "bytes " + start + "-" + end + "/" + length);
            } else {
                response = newFixedLengthResponse(Response.Status.OK, mime, in, length);
            }
            // Tells the route that ranges are supported, so it can seek.
            response.addHeader("Accept-Ranges", "bytes");
            return response;
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
    }
}
