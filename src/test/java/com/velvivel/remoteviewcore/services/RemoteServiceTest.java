/*
 * Runs RemoteService end to end under Robolectric, with a MockWebServer WebSocket playing the
 * signaling server and viewer. The service is started with an empty projection result and must
 * send permissionGranted and then an offer naming the "screen" track, with capture at the
 * display's real size. The viewer then answers, the test waits for the "RTC Connected" log, sends
 * a configuration change and expects an orientation message. After a second start command keeps
 * the capture size, a disconnect from the viewer must make the service stop itself. The two queues
 * carry data from OkHttp's threads to the test thread.
 */
package com.velvivel.remoteviewcore.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.webrtc.ScreenCapturerAndroid;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {

    private final BlockingQueue<WebSocket> viewer = new LinkedBlockingQueue<>();
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    @Test
    public void sharesTheScreenWithTheViewerUntilItLeaves() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, Response response) {
                viewer.add(webSocket);
            }

            @Override
            public void onMessage(WebSocket webSocket, String text) {
                received.add(text);
            }
        }));
        Application application = RuntimeEnvironment.getApplication();
        // commit() writes at once, so the URL is in place before the service creates the
        // connection and reads it.
        application.getSharedPreferences("remoteview", Context.MODE_PRIVATE).edit()
                .putString("signalingUrl", server.url("/").toString()).commit();

        Intent intent = new Intent().putExtra(RemoteService.EXTRA_RESULT_INTENT, new Intent());
        RemoteService service = Robolectric.buildService(RemoteService.class, intent).create().startCommand(0, 1).get();

        assertEquals("permissionGranted", nextMessage().getString("type"));
        JSONObject offer = nextMessage();
        assertEquals("offer", offer.getString("type"));
        // The stub offer lists one a=msid line per track id, so "screen" shows the video track was
        // added before the offer.
        assertTrue(offer.getString("sdp").contains("screen"));
        Point size = new Point();
        service.getWindowManager().getDefaultDisplay().getRealSize(size);
        ScreenCapturerAndroid capturer = (ScreenCapturerAndroid) service.videoCapturerAndroid;
        assertEquals(size, new Point(capturer.width, capturer.height));

        WebSocket viewerSocket = viewer.poll(5, TimeUnit.SECONDS);
        // With the stub peer connection, setting this remote description after the local one
        // reports CONNECTED straight away.
        viewerSocket.send("{\"type\":\"answer\",\"sdp\":\"v=0\"}");
        await(() -> ShadowLog.getLogsForTag(RemoteService.TAG).stream().anyMatch(log -> log.msg.equals("RTC Connected")));

        application.sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        // The broadcast is delivered only when the main looper runs its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject orientation = nextMessage();
        assertEquals("orientation", orientation.getString("type"));
        assertEquals(service.getWindowManager().getDefaultDisplay().getRotation(), orientation.getInt("rotation"));

        // A repeated start command must not change the capture width.
        service.onStartCommand(intent, 0, 2);
        assertEquals(size.x, ((ScreenCapturerAndroid) service.videoCapturerAndroid).width);

        viewerSocket.send("{\"type\":\"disconnect\"}");
        await(() -> shadowOf(service).isStoppedBySelf());
        server.shutdown();
    }

    private JSONObject nextMessage() throws Exception {
        // poll gives up after 5 seconds, so a missing message ends the test rather than blocking
        // it.
        return new JSONObject(received.poll(5, TimeUnit.SECONDS));
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 50 checks 100 ms apart, about 5 seconds in all; the last assertion fails if the
        // condition is still false.
        for (int i = 0; i < 50 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
