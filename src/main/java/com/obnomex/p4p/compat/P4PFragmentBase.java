package com.obnomex.p4p.compat;

import androidx.fragment.app.Fragment;

/**
 * The base of the library's fragments.
 */
public abstract class P4PFragmentBase extends Fragment {
}
