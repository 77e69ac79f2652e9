// Stand-in for the AmneziaWG tunnel library's GoBackend, which no registry here serves. The real
// one drives a device; this one only keeps each tunnel's state and reports it as the device would.
package org.amnezia.awg.backend;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.amnezia.awg.config.Config;

public final class GoBackend {
    public interface StatusCallback {
        void onStatus(boolean connected);
    }

    /** Handshake time in epoch seconds of each tunnel that is up. */
    private final Map<Tunnel, Long> handshakes = new ConcurrentHashMap<>();
    private volatile StatusCallback callback;

    public GoBackend(Context context) {
    }

    public void setStatusCallback(StatusCallback callback) {
        this.callback = callback;
    }

    public long getLastHandshake(Tunnel tunnel) {
        return handshakes.getOrDefault(tunnel, 0L);
    }

    public Tunnel.State setState(Tunnel tunnel, Tunnel.State state, Config config) {
        boolean up = state == Tunnel.State.UP;
        if (up == handshakes.containsKey(tunnel))
            return state;
        if (up)
            handshakes.put(tunnel, System.currentTimeMillis() / 1000);
        else
            handshakes.remove(tunnel);
        tunnel.onStateChange(state);
        StatusCallback current = callback;
        if (current != null)
            current.onStatus(up);
        return state;
    }
}
