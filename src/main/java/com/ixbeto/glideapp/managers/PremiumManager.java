/*
 * A lazily created singleton with no state and no methods besides getInstance, which is
 * synchronized so only one instance is made.
 */
package com.ixbeto.glideapp.managers;

/**
 * The user's premium state. Nothing in the app is limited by it.
 */
public class PremiumManager {
    private static PremiumManager instance;

    public static synchronized PremiumManager getInstance() {
        if (instance == null) {
            instance = new PremiumManager();
        }
        return instance;
    }
}
