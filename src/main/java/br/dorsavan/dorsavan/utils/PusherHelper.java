/*
 * Wraps a Pusher client around one channel at a time. setChannel subscribes to the channel, and
 * bindEvent attaches per-event listeners that are remembered in a map. connect opens the
 * connection, and disconect unbinds the listeners, unsubscribes and closes it. bindEvent and
 * connect do nothing until a channel is set. The helper is its own connection listener and
 * forwards only the CONNECTED state to its PusherHelperListener.
 */
package br.dorsavan.dorsavan.utils;

import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.SubscriptionEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;

import java.util.HashMap;

public class PusherHelper implements ConnectionEventListener {

    public interface PusherHelperListener{
        void pusherDidConnect();
    }

    private Pusher pusher;
    public PusherHelperListener listener;
    private Channel channel;
    /**
     * Listener per event name, kept so each one can be unbound when it is replaced or on
     * disconnect.
     */
    private HashMap<String, SubscriptionEventListener> events;

    /**
     * A local flag set when connect is requested and cleared by disconect; it is not the client's
     * live connection state.
     */
    private boolean isConnected;

    @Override
    protected void finalize() throws Throwable {
        // Disconnects on collection if still flagged as connected.
        disconect();
        super.finalize();
    }

    public PusherHelper() {
        PusherOptions options = new PusherOptions();
        // Defaults are an encrypted connection on a fixed cluster; the property block below can
        // override host, port and TLS.
        options.setCluster("ap1");
        options.setEncrypted(true);
        // Runs and tests point the client at the Pusher stand-in (-Dpusher.host, -Dpusher.port).
        if (System.getProperty("pusher.host") != null) {
            options.setHost(System.getProperty("pusher.host"));
            // Without pusher.port set, the WebSocket port defaults to 80.
            options.setWsPort(Integer.getInteger("pusher.port", 80));
            options.setUseTLS(false);
        }

        pusher = new Pusher("YOUR_PUSHER_APP_KEY", options);
        events = new HashMap<>();
    }

    public void setChannel(String ch) {
        // Asking for the already-subscribed name is a no-op. A different name, or null, first
        // tears down the old subscription, which disconect does only while flagged as connected.
        if (channel != null && channel.isSubscribed()) {
            if (ch == null || channel.getName().compareTo(ch) != 0) {
                disconect();

            } else {
                return;
            }
        }

        try {
            // On failure this logs, and channel is cleared unless it already holds this same channel.
            channel = pusher.subscribe(ch);

        } catch (Exception e) {
            LogUtil.log("Pusher", "channel error");
            channel = (ch != null && channel != null && ch.equals(channel.getName())) ? channel : null;

            e.printStackTrace();
        }
    }

    public void bindEvent(String event, SubscriptionEventListener listener) {
        if (channel == null) {
            return;
        }

        // Keeps one listener per event: any previous listener for the same name is unbound and
        // replaced.
        if (events.containsKey(event)) {
            channel.unbind(event, events.get(event));
            events.remove(event);
        }

        LogUtil.log("Pusher", "event bind - " + event);

        events.put(event, listener);
        channel.bind(event, listener);
    }

    public boolean isConnected() {
        return isConnected;
    }

    public void connect() {
        if (channel == null) {
            return;
        }

        // isConnected is set before calling connect, so a second call returns early even before
        // the connection completes.
        if (isConnected) {
            return;
        }

        LogUtil.log("Pusher", "connecting");

        isConnected = true;
        // ConnectionState.ALL sends every state change to onConnectionStateChange.
        pusher.connect(this, ConnectionState.ALL);
    }

    public void disconect() {
        // Does nothing unless connect ran; the channel field still references the old channel
        // afterwards.
        if (isConnected) {
            LogUtil.log("Pusher", "disconect");

            isConnected = false;
            if (channel != null) {
                for (String event : events.keySet()) {
                    channel.unbind(event, events.get(event));
                }

                pusher.unsubscribe(channel.getName());
            }

            events.clear();
            pusher.disconnect();
        }
    }

    // region << ConnectionEventListener >>

    @Override
    public void onConnectionStateChange(ConnectionStateChange change) {
        LogUtil.log("Pusher", "state changed - " + change.getCurrentState().name());

        // Every state is logged, but only CONNECTED reaches the optional listener.
        if (change.getCurrentState() == ConnectionState.CONNECTED) {
            if (listener != null) {
                listener.pusherDidConnect();
            }
        }
    }

    @Override
    public void onError(String message, String code, Exception e) {

    }

    // endregion
}
