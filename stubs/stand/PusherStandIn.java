// Stand-in for the Pusher Channels service that PusherHelper reaches through
// com.pusher:pusher-java-client 2.4.4 (key YOUR_PUSHER_APP_KEY, cluster ap1). It speaks the part of
// the Pusher protocol that client uses, over a plain WebSocket (org.java-websocket): connection
// established with a socket_id, subscribe / unsubscribe, subscription succeeded, ping / pong, and
// channel events, which ApiStandIn sends with publish().
package stand;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PusherStandIn extends WebSocketServer {

    private final Map<WebSocket, Set<String>> channels = new ConcurrentHashMap<>();
    private final AtomicInteger sockets = new AtomicInteger(1000);
    private final CountDownLatch started = new CountDownLatch(1);

    PusherStandIn(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
    }

    /** Starts on the loopback address; port 0 takes a free one (see port()). */
    public static PusherStandIn start(int port) throws InterruptedException {
        PusherStandIn p = new PusherStandIn(port);
        p.start();
        if (!p.started.await(10, TimeUnit.SECONDS)) throw new IllegalStateException("Pusher stand-in did not start");
        return p;
    }

    public int port() { return getPort(); }

    /** Sends event on channel to every connection subscribed to it; data is the JSON text of the payload. */
    public void publish(String channel, String event, String data) {
        String message = ApiStandIn.o("event", event, "channel", channel, "data", data).toString();
        channels.forEach((conn, names) -> { if (names.contains(channel) && conn.isOpen()) conn.send(message); });
    }

    /** True once some connection has subscribed to channel. */
    public boolean hasSubscriber(String channel) {
        for (Set<String> names : channels.values()) if (names.contains(channel)) return true;
        return false;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // The client asks for /app/<key>?client=java-client&protocol=...; any key is taken.
        if (!handshake.getResourceDescriptor().matches("/app/[^/?]+.*")) {
            conn.close(4001, "Application does not exist");
            return;
        }
        channels.put(conn, ConcurrentHashMap.newKeySet());
        String socketId = sockets.incrementAndGet() + "." + (int) (Math.random() * 1000000);
        send(conn, "pusher:connection_established", null, ApiStandIn.o("socket_id", socketId, "activity_timeout", 120).toString());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        try {
            JSONObject m = new JSONObject(message);
            Object raw = m.opt("data");
            JSONObject data = raw instanceof JSONObject ? (JSONObject) raw : raw instanceof String && ((String) raw).startsWith("{") ? new JSONObject((String) raw) : new JSONObject();
            Set<String> mine = channels.get(conn);
            switch (m.optString("event")) {
                case "pusher:ping":
                    send(conn, "pusher:pong", null, "{}");
                    break;
                case "pusher:subscribe":
                    String channel = data.optString("channel");
                    if (channel.isEmpty() || channel.startsWith("private-") || channel.startsWith("presence-")) {
                        send(conn, "pusher:error", null, ApiStandIn.o("code", 4009, "message", "Only public channels here").toString());
                    } else {
                        mine.add(channel);
                        send(conn, "pusher_internal:subscription_succeeded", channel, "{}");
                    }
                    break;
                case "pusher:unsubscribe":
                    mine.remove(data.optString("channel"));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            send(conn, "pusher:error", null, ApiStandIn.o("code", 4200, "message", "Bad message: " + e.getMessage()).toString());
        }
    }

    private void send(WebSocket conn, String event, String channel, String data) {
        if (conn.isOpen()) conn.send(ApiStandIn.o("event", event, "channel", channel, "data", data).toString());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        channels.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn != null) channels.remove(conn);
    }
}
