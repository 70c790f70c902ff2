package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * Stand-in for Google Maps' SupportMapFragment (Play services can't run here, and the served
 * play-services-maps needs AndroidX fragments). A support Fragment with a plain view: it draws no
 * tiles, and lists the markers and the camera position that the app sets on its GoogleMap, so
 * what the map would show can be read. Only the members that the app calls.
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(inflater.getContext());
        TextView text = new TextView(inflater.getContext());
        text.setPadding(16, 16, 16, 16);
        layout.addView(text);
        getMap().setView(text);
        return layout;
    }

    private GoogleMap getMap() {
        if (map == null) {
            map = new GoogleMap();
        }
        return map;
    }

    /** Hands the map to the callback; here it is ready at once. */
    public void getMapAsync(OnMapReadyCallback callback) {
        callback.onMapReady(getMap());
    }

    @Override
    public void onDestroyView() {
        getMap().setView(null);
        super.onDestroyView();
    }
}
