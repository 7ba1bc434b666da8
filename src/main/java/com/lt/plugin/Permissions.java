/*
 * Holds the callback type that reports whether requested permissions were granted.
 */
package com.lt.plugin;

public class Permissions {
    public interface Callback {
        void onResult(boolean granted);
    }
}
