// Stand-in for the AmneziaWG tunnel library's Tunnel, which no registry here serves.
package org.amnezia.awg.backend;

public interface Tunnel {
    enum State { DOWN, UP }

    String getName();

    void onStateChange(State newState);
}
