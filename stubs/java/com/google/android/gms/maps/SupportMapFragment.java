// Stand-in for Google Maps SDK's com.google.android.gms.maps.SupportMapFragment (no Play services on this host).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private final List<OnMapReadyCallback> pending = new ArrayList<>();
    private GoogleMap map;
    private boolean loading;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap();
        }
        View view = new View(inflater.getContext());
        view.setBackgroundColor(0xFFE3EDD9); // the map area: a plain land colour, no tiles
        view.setOnClickListener(v -> map.tap());
        loading = true;
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        post();
    }

    /** Hands the map to the callback on the main looper once this fragment's view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        pending.add(callback);
        if (getView() != null) {
            post();
        }
    }

    private void post() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (getView() == null) {
                return;
            }
            while (!pending.isEmpty()) {
                pending.remove(0).onMapReady(map);
            }
            if (loading) {
                loading = false;
                map.settle();
            }
        });
    }
}
