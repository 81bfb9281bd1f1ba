/*
 * Holds the given port strings, keeping a passed array rather than copying it; getPort throws for
 * an index outside 0 to getCount() minus 1.
 */
package renlario.client.protocol.data;

/**
 * The video-server ports that the server lists for one kind of network.
 */
public class PortList {
    private final String[] ports;

    public PortList(String... ports) {
        this.ports = ports;
    }

    public int getCount() {
        return ports.length;
    }

    public String getPort(int index) {
        return ports[index];
    }
}
