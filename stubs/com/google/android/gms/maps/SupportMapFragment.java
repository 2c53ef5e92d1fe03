// Stand-in for Google Play services (not the real library): the Play services app can't run here.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A support-library Fragment holding a map. Its view is a plain FrameLayout; the map keeps what
 * the screen puts on it (see GoogleMap).
 */
public class SupportMapFragment extends Fragment {

    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (map == null) {
            map = new GoogleMap();
        }
        return new FrameLayout(inflater.getContext());
    }

    /** The map, or null before the fragment's view is created (as in the library). */
    public GoogleMap getMap() {
        return map;
    }
}
