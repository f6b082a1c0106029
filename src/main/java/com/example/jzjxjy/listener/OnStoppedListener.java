/*
 * A single no-argument callback, registered through setOnStoppedListener.
 */
package com.example.jzjxjy.listener;

/**
 * Told when the player has stopped.
 */
public interface OnStoppedListener {
    void onStop();
}
