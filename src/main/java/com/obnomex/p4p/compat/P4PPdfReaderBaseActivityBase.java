package com.obnomex.p4p.compat;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The base of the library's reader activities. Readers report their start and stop to
 * GlobalAppMonitor themselves.
 */
public abstract class P4PPdfReaderBaseActivityBase extends AppCompatActivity {
}
