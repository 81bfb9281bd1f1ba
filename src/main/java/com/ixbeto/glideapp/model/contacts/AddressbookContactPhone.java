/*
 * A plain number-and-label pair with public fields, either of which may be null.
 */
package com.ixbeto.glideapp.model.contacts;

/**
 * One phone number of an address-book contact.
 */
public class AddressbookContactPhone {
    public String phoneNumber;
    public String phoneLabel;

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public String getPhoneLabel() {
        return phoneLabel;
    }
}
