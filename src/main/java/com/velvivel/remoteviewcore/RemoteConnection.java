/*
 * Streams the device screen to a remote viewer over WebRTC, with a WebSocket to a signaling server
 * carrying the offer, answer and control messages. One shared instance is made per process; its
 * constructor opens the socket to the URL stored in the "remoteview" preferences and sets up the
 * peer connection factory. start() captures the display at its real size, adds a "screen" video
 * track and creates an offer, which sdpObserver stores as the local description and sends to the
 * server. An "answer" from the server becomes the remote description, a "disconnect" goes to the
 * disconnect listener, and ICE state changes go to the RemoteService. setRemoteService and
 * setPeerDisconnectListener must be called before those events arrive, and start() before an
 * answer or an orientation change.
 */
package com.velvivel.remoteviewcore;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;
import android.view.WindowManager;

import com.velvivel.remoteviewcore.services.RemoteService;

import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;

import java.util.ArrayList;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class RemoteConnection {

    private static final String CHANNEL_ID = "remoteview";
    private static final String TAG = RemoteConnection.class.getSimpleName();
    /**
     * Held in a static field, so the Context from the first getInstance call is kept for as long
     * as the process lives.
     */
    private static RemoteConnection instance;
    private final Context context;
    private final WebSocket webSocket;
    private final PeerConnectionFactory peerConnectionFactory;
    private PeerConnection peerConnection;
    private RemoteService remoteService;
    private IPeerDisconnectedListener peerDisconnectedListener;
    private WindowManager windowManager;

    public interface IPeerDisconnectedListener {
        void onPeerDisconnect();
    }

    private RemoteConnection(Context context) {
        this.context = context;
        // The URL is read only once, here, so later changes to the preference do not affect an
        // instance that already exists.
        String signalingUrl = context.getSharedPreferences("remoteview", Context.MODE_PRIVATE).getString("signalingUrl", null);
        // OkHttp opens the socket in the background and queues messages sent before it opens, so
        // send() can be called straight away.
        webSocket = new OkHttpClient().newWebSocket(new Request.Builder().url(signalingUrl).build(), signalingListener);
        // WebRTC must be initialized before the factory on the next line is built.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions());
        peerConnectionFactory = PeerConnectionFactory.builder().createPeerConnectionFactory();
    }

    /**
     * Synchronized so that two threads calling it at the same time still create one instance; the
     * context passed on later calls is ignored.
     */
    public static synchronized RemoteConnection getInstance(Context context) {
        if (instance == null) {
            instance = new RemoteConnection(context);
        }
        return instance;
    }

    public void setRemoteService(RemoteService remoteService) {
        this.remoteService = remoteService;
    }

    public void setPeerDisconnectListener(IPeerDisconnectedListener peerDisconnectedListener) {
        this.peerDisconnectedListener = peerDisconnectedListener;
    }

    public Notification getNotification() {
        // On Android 8 and later a notification must name an existing channel, so the channel is
        // registered before the notification is built.
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Screen sharing", NotificationManager.IMPORTANCE_LOW);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        return new Notification.Builder(context, CHANNEL_ID)
                .setContentTitle("Sharing screen")
                .setSmallIcon(android.R.drawable.ic_menu_share)
                .build();
    }

    public void sendPermissionGranted() {
        send("permissionGranted", null, null);
    }

    public void sendOrientationChange() {
        // getRotation gives a value from 0 to 3 (for example 1 for a quarter turn), sent as
        // {"type":"orientation","rotation":1}; windowManager is only set by start().
        send("orientation", "rotation", windowManager.getDefaultDisplay().getRotation());
    }

    public void start(VideoCapturer videoCapturer, WindowManager windowManager) {
        this.windowManager = windowManager;
        Point size = new Point();
        windowManager.getDefaultDisplay().getRealSize(size);
        VideoSource videoSource = peerConnectionFactory.createVideoSource(videoCapturer);
        // Captures at the full physical resolution, for example 1080 by 2340, at 30 frames per
        // second.
        videoCapturer.startCapture(size.x, size.y, 30);
        // With an empty ICE server list no STUN or TURN server is used.
        peerConnection = peerConnectionFactory.createPeerConnection(new ArrayList<>(), peerConnectionObserver);
        peerConnection.addTrack(peerConnectionFactory.createVideoTrack("screen", videoSource));
        // The result arrives in sdpObserver.onCreateSuccess.
        peerConnection.createOffer(sdpObserver, new MediaConstraints());
    }

    private void send(String type, String key, Object value) {
        try {
            // A null value adds no field, so sendPermissionGranted sends just
            // {"type":"permissionGranted"}.
            webSocket.send(new JSONObject().put("type", type).put(key, value).toString());
        } catch (JSONException e) {
            Log.e(TAG, "send: ", e);
        }
    }

    /**
     * Used both for creating the offer and for setting descriptions; nothing happens when a
     * description has been set.
     */
    private final SdpObserver sdpObserver = new SdpObserver() {
        @Override
        public void onCreateSuccess(SessionDescription sessionDescription) {
            peerConnection.setLocalDescription(this, sessionDescription);
            // The offer is sent without waiting for onSetSuccess.
            send("offer", "sdp", sessionDescription.description);
        }

        @Override
        public void onSetSuccess() {
        }
    };

    private final PeerConnection.Observer peerConnectionObserver = new PeerConnection.Observer() {
        @Override
        public void onIceConnectionChange(PeerConnection.IceConnectionState newState) {
            // CONNECTED and DISCONNECTED or FAILED are forwarded; every other state is ignored.
            if (newState == PeerConnection.IceConnectionState.CONNECTED) {
                remoteService.onConnected();
            } else if (newState == PeerConnection.IceConnectionState.DISCONNECTED || newState == PeerConnection.IceConnectionState.FAILED) {
                remoteService.onDisconnected();
            }
        }
    };

    private final WebSocketListener signalingListener = new WebSocketListener() {
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            try {
                JSONObject message = new JSONObject(text);
                // A message with no type becomes "" and is ignored, and text that is not JSON is
                // only logged.
                String type = Util.getJsonObjectString(message, "type", "");
                if (type.equals("answer")) {
                    // peerConnection exists only once start() has run, so an answer must not come
                    // before it.
                    peerConnection.setRemoteDescription(sdpObserver, new SessionDescription(SessionDescription.Type.ANSWER, Util.getJsonObjectString(message, "sdp", "")));
                } else if (type.equals("disconnect")) {
                    peerDisconnectedListener.onPeerDisconnect();
                }
            } catch (JSONException e) {
                Log.e(TAG, "onMessage: " + text, e);
            }
        }
    };
}
