/*
 * Declares one hook for a screen to release what it holds.
 */
package com.belrorio.bluetoothcontroller;

public interface ActivityDynamics {

    void releaseResources();
}
