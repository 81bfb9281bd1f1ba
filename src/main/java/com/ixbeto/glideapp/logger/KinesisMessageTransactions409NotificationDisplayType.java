/*
 * Each constant carries a fixed int code for the logged event; the codes are given explicitly, so
 * reordering the constants leaves them unchanged.
 */
package com.ixbeto.glideapp.logger;

// How a received message's notification was handled (displayType of event 403).
public enum KinesisMessageTransactions409NotificationDisplayType
{
    NONE(0),
    IGNORED_FROM_SETTINGS(1),
    STATUSBAR_NOTIFICATION(2);

    private final int code;

    KinesisMessageTransactions409NotificationDisplayType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
