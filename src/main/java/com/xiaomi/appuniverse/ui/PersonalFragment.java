/*
 * Fragment that shows the same personal_activity layout; because it inflates with a null root, the
 * layout's container-specific layout parameters are dropped.
 */
package com.xiaomi.appuniverse.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.appuniverse.R;

public class PersonalFragment extends BaseFragment {
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.personal_activity, null);
    }
}
