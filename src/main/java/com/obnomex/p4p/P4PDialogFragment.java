package com.obnomex.p4p;

import androidx.fragment.app.DialogFragment;

/**
 * The base of the library's dialog fragments.
 */
public abstract class P4PDialogFragment extends DialogFragment {
}
