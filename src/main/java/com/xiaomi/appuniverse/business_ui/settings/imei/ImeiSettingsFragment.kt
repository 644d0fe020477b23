/*
 * Supplies the view for a settings screen by inflating the imei_settings layout with attachToRoot
 * false, since the fragment manager inserts the returned view into the container itself; TAG lets
 * the host find an instance it already holds.
 */
package com.xiaomi.appuniverse.business_ui.settings.imei

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import com.xiaomi.appuniverse.R

class ImeiSettingsFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.imei_settings, container, false)
    }

    companion object {
        const val TAG = "ImeiSettingsFrag"
    }
}
