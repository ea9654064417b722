// Stand-in for Google Places SDK's com.google.android.libraries.places.widget.Autocomplete (no Google servers here).
package com.google.android.libraries.places.widget;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import java.util.ArrayList;
import java.util.List;

public final class Autocomplete {
    static final String COUNTRIES = "places.countries";
    static final String NAME = "places.name";
    static final String LAT = "places.lat";
    static final String LNG = "places.lng";
    static final String STATUS = "places.status";

    private Autocomplete() {
    }

    /**
     * Builds the place from plain name, lat and lng extras, so missing coordinates give 0, unlike
     * the Places SDK, which reads a whole parcelled Place from the result intent.
     */
    public static Place getPlaceFromIntent(Intent intent) {
        return new Place(intent.getStringExtra(NAME),
                new LatLng(intent.getDoubleExtra(LAT, 0), intent.getDoubleExtra(LNG, 0)));
    }

    public static Status getStatusFromIntent(Intent intent) {
        return new Status(intent.getStringExtra(STATUS));
    }

    /** The screen always shows full screen and answers name and LatLng, whatever mode and fields ask. */
    public static class IntentBuilder {
        private final ArrayList<String> countries = new ArrayList<>();

        public IntentBuilder(AutocompleteActivityMode mode, List<Place.Field> fields) {
        }

        public IntentBuilder setCountries(List<String> countries) {
            this.countries.clear();
            this.countries.addAll(countries);
            return this;
        }

        public Intent build(Context context) {
            if (!Places.isInitialized()) {
                throw new IllegalStateException("Places must be initialized first");
            }
            return new Intent(context, AutocompleteActivity.class).putStringArrayListExtra(COUNTRIES, countries);
        }
    }
}
