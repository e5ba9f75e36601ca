/*
 * Robolectric shadows that make MediaSession and MediaController share one metadata value.
 * setMetadata on any session stores it in a static field, and getMetadata on any controller
 * returns that field, so a controller reads back the last metadata set by any session.
 */
package com.zalrevex.alfabooks;

import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaController;
import org.robolectric.shadows.ShadowMediaSession;

/** The device's media session: the metadata the service sets is what its controllers read back. */
@Implements(MediaSession.class)
public class DeviceMediaSession extends ShadowMediaSession {
    /**
     * Shared by every session and controller in the process; it is null until the first
     * setMetadata call.
     */
    static MediaMetadata metadata;

    @Implementation
    protected void setMetadata(MediaMetadata newMetadata) {
        metadata = newMetadata;
    }

    @Implements(MediaController.class)
    public static class Controller extends ShadowMediaController {
        @Implementation
        @Override
        protected MediaMetadata getMetadata() {
            return metadata;
        }
    }
}
