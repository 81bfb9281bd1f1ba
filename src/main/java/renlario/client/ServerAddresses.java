/*
 * Holds the portal's HTTPS and HTTP server addresses as mutable statics, starting from the
 * eUndefined environment's values.
 */
package renlario.client;

/**
 * The portal server addresses, the chosen environment's until the settings load others.
 */
public class ServerAddresses {
    public static String secureServerIp = RenlarioSDK.ENVIRONMENTMODE.eUndefined.getHTTPSDNS();
    public static String serverIp = RenlarioSDK.ENVIRONMENTMODE.eUndefined.getHTTPDNS();
}
