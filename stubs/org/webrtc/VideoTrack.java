// Stand-in for WebRTC, whose native engine cannot load on the JVM.
package org.webrtc;

public class VideoTrack {
    final String id;

    VideoTrack(String id) {
        this.id = id;
    }
}
