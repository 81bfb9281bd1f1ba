package renlario.client.protocol.responsecontainers;

/**
 * A named entry of a server response.
 */
public class ResponseEntry {
}
