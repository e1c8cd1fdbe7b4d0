/*
 * Enumerates two app states, E_PAPER and ONLINE, with no fields or methods.
 */
package com.obnomex.baseapp.model;

public enum APP_STATE {
    E_PAPER,
    ONLINE
}
