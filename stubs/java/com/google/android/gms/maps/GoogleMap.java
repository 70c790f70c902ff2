package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for Google Maps' GoogleMap (see SupportMapFragment): it keeps its markers and camera,
 * and writes them as text on the fragment's view instead of drawing a map.
 */
public class GoogleMap {

    private final List<Marker> markers = new ArrayList<>();
    private CameraPosition camera;
    private TextView view;

    void setView(TextView view) {
        this.view = view;
        show();
    }

    /**
     * Accepts a null position; Google Maps throws instead.
     */
    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getTitle());
        markers.add(marker);
        show();
        return marker;
    }

    public void clear() {
        markers.clear();
        show();
    }

    /**
     * Zoom is kept unclamped, unlike Google Maps' zoom limits.
     */
    public void moveCamera(CameraUpdate update) {
        camera = update.getPosition();
        show();
    }

    /**
     * Null before moveCamera; Google Maps always gives a position.
     */
    public CameraPosition getCameraPosition() {
        return camera;
    }

    private void show() {
        if (view == null) {
            return;
        }
        StringBuilder text = new StringBuilder("Map (stand-in, no tiles)");
        for (Marker marker : markers) {
            text.append(String.format(Locale.US, "\n%s at %.4f, %.4f", marker.getTitle(),
                    marker.getPosition().latitude, marker.getPosition().longitude));
        }
        if (camera != null) {
            text.append(String.format(Locale.US, "\nCamera on %.4f, %.4f, zoom %.0f",
                    camera.target.latitude, camera.target.longitude, camera.zoom));
        }
        view.setText(text);
    }
}
