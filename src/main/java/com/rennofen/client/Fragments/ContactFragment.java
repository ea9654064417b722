/*
 * Shows the contact screen by inflating fragment_contact into the given container without
 * attaching it; the fragment keeps no state and sets no listeners of its own.
 */
package com.rennofen.client.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.rennofen.client.R;

/**
 * The contact screen; its share button is handled by MainActivity.shareTapped.
 */
public class ContactFragment extends Fragment {

    /**
     * The framework needs a public no-argument constructor to re-create the fragment after a
     * configuration change or process restart.
     */
    public ContactFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_contact, container, false);
    }
}
