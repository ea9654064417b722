// Stands in for the Pusher push service: Pusher's WebSocket protocol (connect, subscribe, ping) on loopback.
package dispatch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.WebSocket;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PushServer extends WebSocketServer {
    private final CountDownLatch started = new CountDownLatch(1);
    private final AtomicInteger sockets = new AtomicInteger();
    private volatile Exception failure;

    public PushServer(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
    }

    /** Starts listening; returns once the port is bound. */
    public void startAndWait() throws IOException {
        start();
        try {
            if (!started.await(10, TimeUnit.SECONDS) || failure != null) {
                throw new IOException("push server did not start", failure);
            }
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    /** Sends event to every connection subscribed to channel; data is a JSON text sent as a string. */
    public void publish(String channel, String event, String data) {
        String frame = frame(event, channel, data);
        for (WebSocket conn : getConnections()) {
            Set<String> channels = conn.getAttachment();
            if (channels != null && channels.contains(channel) && conn.isOpen()) {
                conn.send(frame);
            }
        }
    }

    private static String frame(String event, String channel, String data) {
        JsonObject o = new JsonObject();
        o.addProperty("event", event);
        if (channel != null) {
            o.addProperty("channel", channel);
        }
        o.addProperty("data", data);
        return o.toString();
    }

    /** Closes each connection while the selector still runs; the library's own stop does it after ending the selector, which then may be closed. */
    @Override
    public void stop(int timeout, String closeMessage) throws InterruptedException {
        for (WebSocket conn : getConnections()) {
            conn.close(CloseFrame.GOING_AWAY, closeMessage);
        }
        super.stop(timeout, closeMessage);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(ConcurrentHashMap.newKeySet());
        int n = sockets.incrementAndGet();
        conn.send(frame("pusher:connection_established", null,
                "{\"socket_id\":\"" + n + "." + (1000 + n) + "\",\"activity_timeout\":120}"));
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject msg = JsonParser.parseString(message).getAsJsonObject();
        String event = msg.has("event") ? msg.get("event").getAsString() : "";
        JsonElement d = msg.get("data");
        JsonObject data = d == null || d.isJsonNull() ? new JsonObject()
                : d.isJsonPrimitive() ? JsonParser.parseString(d.getAsString()).getAsJsonObject() : d.getAsJsonObject();
        Set<String> channels = conn.getAttachment();
        if (event.equals("pusher:subscribe")) {
            // Any channel name is accepted without checking an auth value. Pusher, by contrast,
            // requires a signed auth for private- and presence- channels before it confirms a
            // subscription.
            String channel = data.get("channel").getAsString();
            channels.add(channel);
            conn.send(frame("pusher_internal:subscription_succeeded", channel, "{}"));
        } else if (event.equals("pusher:unsubscribe")) {
            channels.remove(data.get("channel").getAsString());
        } else if (event.equals("pusher:ping")) {
            conn.send(frame("pusher:pong", null, "{}"));
        }
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            failure = ex;
            started.countDown();
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
