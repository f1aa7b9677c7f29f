// Stand-in for WebRTC, whose native engine cannot load on the JVM.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class PeerConnection {
    public enum IceConnectionState { NEW, CONNECTED, DISCONNECTED, FAILED }

    public interface Observer {
        void onIceConnectionChange(IceConnectionState newState);
    }

    public static class IceServer {
    }

    private final Observer observer;
    private final List<VideoTrack> tracks = new ArrayList<>();
    private SessionDescription localDescription;
    private SessionDescription remoteDescription;

    PeerConnection(Observer observer) {
        this.observer = observer;
    }

    public void addTrack(VideoTrack track) {
        tracks.add(track);
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        StringBuilder sdp = new StringBuilder("v=0\r\n");
        for (VideoTrack track : tracks) {
            sdp.append("a=msid:- ").append(track.id).append("\r\n");
        }
        sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, sdp.toString()));
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription sessionDescription) {
        localDescription = sessionDescription;
        descriptionSet(sdpObserver);
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription sessionDescription) {
        remoteDescription = sessionDescription;
        descriptionSet(sdpObserver);
    }

    private void descriptionSet(SdpObserver sdpObserver) {
        sdpObserver.onSetSuccess();
        // This stub reports CONNECTED at once when both descriptions are set; real WebRTC reports
        // it only after ICE connectivity checks succeed.
        if (localDescription != null && remoteDescription != null) {
            observer.onIceConnectionChange(IceConnectionState.CONNECTED);
        }
    }
}
