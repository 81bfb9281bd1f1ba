/*
 * Wraps one map of event fields; the map is stored and returned as given, so changes made by
 * either side are seen by the other.
 */
package com.ixbeto.glideapp.logger;

import java.util.Map;

// The fields of one contact-details event (1100).
public class GlideLoggerContactsDetails {

    private final Map<String, Object> details;

    public GlideLoggerContactsDetails(Map<String, Object> details) {
        this.details = details;
    }

    public Map<String, Object> getDetails() {
        return details;
    }
}
