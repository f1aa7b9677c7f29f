/*
 * A started Android service that turns a screen-capture permission result into a WebRTC screen
 * capturer and hands it to the RemoteConnection singleton for streaming. onStartCommand reads the
 * result code and projection intent, builds a ScreenCapturerAndroid, and registers itself and a
 * peer-disconnect listener with RemoteConnection. It then either starts the stream or, if one is
 * already running, stops the old capturer and lets that capturer's MediaProjection onStop callback
 * start the new one. The static capturingStarted flag and restartRequested coordinate this
 * handover. stopProjection releases the capturer on a background thread and stops the service, and
 * configuration changes are forwarded as orientation updates.
 */
package com.velvivel.remoteviewcore.services;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;
import android.view.WindowManager;

import com.velvivel.remoteviewcore.RemoteConnection;

import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.VideoCapturer;

public class RemoteService extends Service {

    private static final int REMOTE_SERVICE_NOTIFICATION_ID = 99753;
    private int resultCode;
    private Intent resultData;
    public static final String EXTRA_RESULT_CODE = "resultCode";
    public static final String EXTRA_RESULT_INTENT = "resultIntent";
    private Handler handler;
    private boolean restartRequested = false;
    public static String TAG = RemoteService.class.getSimpleName();
    /**
     * Static, so it outlives a single service instance; it is cleared in onDestroy and in the
     * projection onStop callback.
     */
    public static boolean capturingStarted = false;
    /**
     * Background thread on which stopProjection releases the capturer; it is started in onCreate
     * and quit in onDestroy.
     */
    private final HandlerThread handlerThread = new HandlerThread(getClass().getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
    Context context;
    WindowManager windowManager;

    VideoCapturer videoCapturerAndroid = null;

    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        // Every configuration change, rotation among them, triggers sendOrientationChange on
        // RemoteConnection.
        registerReceiver(orientationChange, new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED));
    }

    public BroadcastReceiver orientationChange = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            RemoteConnection.getInstance(getApplicationContext()).sendOrientationChange();
        }
    };

    private void startForeground() {
        try {
            Log.d(TAG, "startForeground");
            // Below API 26 no foreground call is made; any failure here is only logged, so
            // onStartCommand carries on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForeground(REMOTE_SERVICE_NOTIFICATION_ID, RemoteConnection.getInstance(getApplicationContext()).getNotification());
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground();
        context = this;
        // Falls back to -1 if the intent carries no result code.
        resultCode = intent.getIntExtra(EXTRA_RESULT_CODE, -1);
        resultData = intent.getParcelableExtra(EXTRA_RESULT_INTENT);
        // Keeps the capturer that may be streaming now, because the field is replaced just below
        // and the old one must still be stopped.
        VideoCapturer runningCapturer = videoCapturerAndroid;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            videoCapturerAndroid = new ScreenCapturerAndroid(resultData, new MediaProjection.Callback() {
                @Override
                public void onStop() {
                    super.onStop();
                    try {
                        capturingStarted = false;
                        // Only a stop requested by onStartCommand restarts streaming, now with the
                        // capturer in the field; any other stop just clears capturingStarted.
                        if (restartRequested) {
                            restartRequested = false;
                            startVideoStream();
                        }
                    } catch (Exception e) {
                        Log.e(TAG, "onStop: ", e);
                    }
                }
            });
        }
        RemoteConnection.getInstance(getApplicationContext()).setRemoteService(this);
        RemoteConnection.getInstance(getApplicationContext()).sendPermissionGranted();
        RemoteConnection.getInstance(getApplicationContext()).setPeerDisconnectListener(new RemoteConnection.IPeerDisconnectedListener() {
            @Override
            public void onPeerDisconnect() {
                stopProjection();
            }
        });
        // First start: capturingStarted is false, so streaming begins at once. Second start while
        // streaming: the flag is true, the old capturer is stopped, and its onStop calls
        // startVideoStream with the new one.
        if (!capturingStarted) {
            try {
                startVideoStream();
            } catch (Exception ex) {
                Log.e(TAG, "startVideoStream: ", ex);
                stopProjection();
            }
        } else {
            // Stop the running capture; its onStop restarts with the new capturer
            restartRequested = true;
            try {
                runningCapturer.stopCapture();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Dispose runs even if stopCapture threw.
            runningCapturer.dispose();
        }
        // The system will not recreate this service after killing it.
        return START_NOT_STICKY;
    }

    private void startVideoStream() {
        RemoteConnection remoteConnection = RemoteConnection.getInstance(getApplicationContext());
        remoteConnection.start(videoCapturerAndroid, getWindowManager());
        // Set only after start returns, so a throwing start leaves the flag false.
        capturingStarted = true;
    }

    public void onConnected() {
        Log.d(TAG, "RTC Connected");
    }

    public WindowManager getWindowManager() {
        return windowManager;
    }

    public void onDisconnected() {
        Log.d(TAG, "RTC disconnected");
        stopProjection();
    }

    public void stopProjection() {
        // Capturer teardown runs on the handler thread; stopSelf below is called without waiting
        // for it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (videoCapturerAndroid != null) {
                    try {
                        videoCapturerAndroid.stopCapture();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    videoCapturerAndroid.dispose();
                    videoCapturerAndroid = null;
                }
            }
        });
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            stopForeground(true);
            Log.d(TAG, "service distroyed");
        }
        unregisterReceiver(orientationChange);
        stopProjection();
        // quitSafely still runs the teardown that stopProjection has just posted before the looper
        // ends.
        handlerThread.quitSafely();
        capturingStarted = false;
        Log.d(TAG, "service distroyed");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        unregisterReceiver(orientationChange);
        return super.onUnbind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; the service is only started.
        return null;
    }
}
