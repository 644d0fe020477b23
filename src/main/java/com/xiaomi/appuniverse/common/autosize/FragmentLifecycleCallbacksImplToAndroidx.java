/*
 * Hooks androidx fragment creation so each newly created fragment is passed, together with its
 * host activity, to the current adapt strategy. The strategy can be replaced later through the
 * setter.
 */
package com.xiaomi.appuniverse.common.autosize;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

public class FragmentLifecycleCallbacksImplToAndroidx extends FragmentManager.FragmentLifecycleCallbacks {
    /**
     * Null makes onFragmentCreated do nothing, so clearing it through the setter turns adaptation
     * off for later fragments.
     */
    private AutoAdaptStrategy mAutoAdaptStrategy;


    public FragmentLifecycleCallbacksImplToAndroidx(AutoAdaptStrategy autoAdaptStrategy) {
        this.mAutoAdaptStrategy = autoAdaptStrategy;
    }

    @Override
    public void onFragmentCreated(FragmentManager fm, Fragment f, Bundle savedInstanceState) {
        if (mAutoAdaptStrategy != null) {
            mAutoAdaptStrategy.applyAdapt(f, f.getActivity());
        }
    }

    public void setAutoAdaptStrategy(AutoAdaptStrategy autoAdaptStrategy) {
        this.mAutoAdaptStrategy = autoAdaptStrategy;
    }
}
