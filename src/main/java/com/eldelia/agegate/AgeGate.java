/*
 * Callback through which a gate reports whether the user passed.
 */
package com.eldelia.agegate;

public interface AgeGate {
    void closeGate(boolean success);
}
