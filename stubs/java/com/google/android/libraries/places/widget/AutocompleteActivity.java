// Stand-in for Google Places SDK's com.google.android.libraries.places.widget.AutocompleteActivity (no Google servers
// on this host): the user types a place, android.location.Geocoder finds it, the picked row is the result.
package com.google.android.libraries.places.widget;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class AutocompleteActivity extends Activity {
    public static final int RESULT_ERROR = 2;

    Geocoder geocoder;
    private final List<Address> found = new ArrayList<>();
    private ArrayAdapter<String> names;
    private List<String> countries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        geocoder = new Geocoder(this);
        countries = getIntent().getStringArrayListExtra(Autocomplete.COUNTRIES);
        names = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        EditText query = new EditText(this);
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                search(s.toString().trim());
            }
        });
        ListView list = new ListView(this);
        list.setAdapter(names);
        list.setOnItemClickListener((parent, view, position, id) -> pick(found.get(position)));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(query);
        layout.addView(list);
        setContentView(layout);
    }

    private void search(String text) {
        if (text.isEmpty()) {
            show(new ArrayList<>());
            return;
        }
        geocoder.getFromLocationName(text, 10, new Geocoder.GeocodeListener() {
            @Override
            public void onGeocode(List<Address> addresses) {
                runOnUiThread(() -> show(addresses));
            }

            @Override
            public void onError(String message) {
                runOnUiThread(() -> {
                    setResult(RESULT_ERROR, new Intent().putExtra(Autocomplete.STATUS, message));
                    finish();
                });
            }
        });
    }

    /** Lists the addresses that have a position and lie in the countries asked for. */
    private void show(List<Address> addresses) {
        found.clear();
        names.clear();
        for (Address address : addresses) {
            String country = address.getCountryCode();
            // An address whose country code is null is kept whatever countries were asked for, and
            // a null or empty country list keeps every address. The Places SDK instead limits its
            // predictions to the countries that were set.
            if (address.hasLatitude() && address.hasLongitude()
                    && (countries == null || countries.isEmpty() || country == null || countries.contains(country))) {
                found.add(address);
                names.add(name(address));
            }
        }
    }

    private static String name(Address address) {
        return address.getFeatureName() != null ? address.getFeatureName() : address.getAddressLine(0);
    }

    private void pick(Address address) {
        setResult(RESULT_OK, new Intent().putExtra(Autocomplete.NAME, name(address))
                .putExtra(Autocomplete.LAT, address.getLatitude()).putExtra(Autocomplete.LNG, address.getLongitude()));
        finish();
    }
}
