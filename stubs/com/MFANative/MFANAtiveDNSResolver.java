package com.MFANative;

import java.io.File;

/**
 * Stand-in for the SDK maker's native DNS resolver library, which can't be had here. It knows
 * one thing: its cache is a file, and clearing the cache deletes that file.
 */
public class MFANAtiveDNSResolver {

    public static boolean clearCache(String filePath) {
        File cache = new File(filePath);
        return !cache.exists() || cache.delete();
    }
}
