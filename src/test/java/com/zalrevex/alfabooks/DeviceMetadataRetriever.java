/*
 * Robolectric shadow of MediaMetadataRetriever that answers from a parsed MP3. Each setDataSource
 * variant turns its argument into a path string, resolves it with Device.fileOf and parses it with
 * Device.Mp3.read. extractMetadata and getEmbeddedPicture then read from that parse until release
 * drops it. A source that Device.fileOf cannot resolve throws IllegalArgumentException.
 */
package com.zalrevex.alfabooks;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

/** The device's metadata reader: reads duration, album, artist and the embedded picture from the MP3 itself. */
@Implements(MediaMetadataRetriever.class)
public class DeviceMetadataRetriever {
    /**
     * Null before any data source is set and after release; both readers then return null.
     */
    private Device.Mp3 mp3;

    private void open(String source) {
        File file = Device.fileOf(source);
        if (file == null) throw new IllegalArgumentException("cannot open " + source);
        mp3 = Device.Mp3.read(file);
    }

    @Implementation
    protected void setDataSource(String path) {
        open(path);
    }

    @Implementation
    protected void setDataSource(String uri, Map<String, String> headers) {
        open(uri);
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri) {
        open(uri.toString());
    }

    @Implementation
    protected void setDataSource(FileDescriptor fd, long offset, long length) throws Exception {
        // Reads the private int descriptor number from the FileDescriptor and follows the
        // /proc/self/fd link to the file path, which needs a host with procfs.
        int number = ReflectionHelpers.getField(fd, "fd");
        open(Files.readSymbolicLink(Paths.get("/proc/self/fd/" + number)).toString());
    }

    @Implementation
    protected String extractMetadata(int key) {
        if (mp3 == null) return null;
        switch (key) {
            // Duration is returned as a decimal string of milliseconds, the form the platform key
            // uses.
            case MediaMetadataRetriever.METADATA_KEY_DURATION: return String.valueOf(mp3.durationMs);
            // Text keys map to ID3 frames: TALB for album, TPE1 for artist and TIT2 for title.
            case MediaMetadataRetriever.METADATA_KEY_ALBUM: return mp3.text.get("TALB");
            case MediaMetadataRetriever.METADATA_KEY_ARTIST: return mp3.text.get("TPE1");
            case MediaMetadataRetriever.METADATA_KEY_TITLE: return mp3.text.get("TIT2");
            default: return null;
        }
    }

    @Implementation
    protected byte[] getEmbeddedPicture() {
        return mp3 == null ? null : mp3.picture;
    }

    @Implementation
    protected void release() {
        mp3 = null;
    }
}
