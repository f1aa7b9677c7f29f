// Stand-in for WebRTC, whose native engine cannot load on the JVM.
package org.webrtc;

import android.content.Intent;
import android.media.projection.MediaProjection;

public class ScreenCapturerAndroid implements VideoCapturer {
    private final MediaProjection.Callback mediaProjectionCallback;
    public int width;
    public int height;

    public ScreenCapturerAndroid(Intent mediaProjectionPermissionResultData, MediaProjection.Callback mediaProjectionCallback) {
        this.mediaProjectionCallback = mediaProjectionCallback;
    }

    @Override
    public void startCapture(int width, int height, int framerate) {
        // Only records the size here; real WebRTC also starts the screen projection.
        this.width = width;
        this.height = height;
    }

    @Override
    public void stopCapture() {
        mediaProjectionCallback.onStop();
    }

    @Override
    public void dispose() {
    }
}
