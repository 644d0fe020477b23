/*
 * Lets a subclass skip its own create and destroy work when it is restored from saved state and
 * its arguments set "ignoreFragmentRecreate". In that case only the base lifecycle runs. Otherwise
 * onCreate and onDestroy go through handleOnCreate and handleOnDestroy, which subclasses override.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;

public abstract class RestoreIgnorableFragment extends BaseFragment {

    private boolean shouldRecreate;

    public void handleOnCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public void handleOnDestroy() {
        super.onDestroy();
    }

    public final void onCreate(Bundle savedInstanceState) {
        Bundle args = getArguments();
        // This is true only when all three hold: there is a saved state, there are arguments, and
        // the flag is set. A first launch therefore always goes through handleOnCreate.
        this.shouldRecreate = savedInstanceState != null && args != null && args.getBoolean("ignoreFragmentRecreate");
        if (shouldRecreate) {
            super.onCreate(savedInstanceState);
        } else {
            handleOnCreate(savedInstanceState);
        }
    }

    public final void onDestroy() {
        if (shouldRecreate()) {
            super.onDestroy();
        } else {
            handleOnDestroy();
        }
    }

    public boolean shouldRecreate() {
        return this.shouldRecreate;
    }
}
