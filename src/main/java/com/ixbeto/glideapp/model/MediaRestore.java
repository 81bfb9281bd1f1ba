/*
 * Carries just that message's id, nothing of the media itself.
 */
package com.ixbeto.glideapp.model;

/**
 * A message whose media was restored from the server.
 */
public class MediaRestore {
    public String messageId;
}
