// Stand-in for WebRTC, whose native engine cannot load on the JVM.
package org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, ANSWER }

    public final String description;

    public SessionDescription(Type type, String description) {
        this.description = description;
    }
}
