package com.mivorio.dev24957.app175583;

import android.widget.AdapterView;

/**
 * Activity that could be used with a ListView.
 *
 */
public abstract class ActionBarListActivity extends MivorioActivity implements AdapterView.OnItemClickListener {
}
