/*
 * Preference fragment whose onCreatePreferences adds nothing, so it shows no preferences on its
 * own.
 */
package com.mivorio.dev24957.app175583;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }
}
