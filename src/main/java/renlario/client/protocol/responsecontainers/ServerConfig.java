package renlario.client.protocol.responsecontainers;

/**
 * The server's configuration response.
 */
public class ServerConfig {
}
