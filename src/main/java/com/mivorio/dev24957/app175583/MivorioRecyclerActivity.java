package com.mivorio.dev24957.app175583;

/** Parent of the dashboard screens. */
public abstract class MivorioRecyclerActivity extends MivorioActivity {
}
