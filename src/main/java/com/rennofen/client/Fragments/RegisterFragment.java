/*
 * Runs a registration screen made of two overlapping panels: a form and a country-code picker,
 * with one of them visible at a time. onViewCreated looks up every view through the hosting
 * activity, fills the picker list with "Country +code" entries and narrows the list as the user
 * types in the search field. Choosing an entry splits it at the plus sign, puts a country code on
 * the phone-code button and the dialling code on the label, then switches back to the form.
 * countryButtonTapped and countryCodeBackTapped only switch panels, so they depend on
 * onViewCreated having already assigned the panel fields.
 */
package com.rennofen.client.Fragments;

import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.rennofen.client.R;
import com.rennofen.client.Utilities.GlobalObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RegisterFragment extends Fragment {
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Hold the strings passed to newInstance, or stay null when the fragment was built without
     * arguments.
     */
    private String mParam1;
    private String mParam2;

    /**
     * Toggled together so one panel is VISIBLE while the other is INVISIBLE.
     */
    protected RelativeLayout registerView;
    protected RelativeLayout countryView;
    protected EditText countrySearchEdit;

    /**
     * Static, so code without a reference to this fragment can reach these views; each holds
     * whatever the latest onViewCreated found.
     */
    public static EditText mobile_text;
    public static EditText name_text;
    public static TextView phoneCode;

    /**
     * Fragments need a public no-argument constructor because the framework calls it when it
     * recreates them.
     */
    public RegisterFragment() {

    }

    /**
     * Arguments go into a Bundle so they are still available after the framework recreates the
     * fragment.
     */
    public static RegisterFragment newInstance(String param1, String param2) {
        RegisterFragment fragment = new RegisterFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the fragment was created through the plain constructor, in which case both
        // params stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_register, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Views are looked up through the activity, not the view passed in, so they are found only
        // if they are in the activity's hierarchy by now; otherwise the fields stay null.
        registerView = getActivity().findViewById(R.id.register_view);
        countryView = getActivity().findViewById(R.id.country_view);
        countrySearchEdit = getActivity().findViewById(R.id.country_search_edit);
        phoneCode = getActivity().findViewById(R.id.login_phone_code_text);

        mobile_text = getActivity().findViewById(R.id.mobile_edit_text);
        name_text = getActivity().findViewById(R.id.name_edit_text);

        ListView lv = getActivity().findViewById(R.id.country_listview);
        // Each entry is a country name, a space, a plus sign and a dialling code, and the click
        // handler depends on that plus sign; some names appear more than once with different
        // codes.
        final String[] countriesArray = {"Greece +30", "Afghanistan +93", "Albania +355", "Algeria +213", "American Samoa +1684",
                "Andorra +376", "Angola +244", "Anguilla +1264", "Argentina +54", "Armenia +374", "Aruba +297",
                "Australia +61", "Austria +43", "Azerbaijan +994", "Bahamas +1242", "Bahrain +973", "Bangladesh +880",
                "Barbados +1246", "Belarus +375", "Belgium +32", "Belize +501", "Benin +229", "Bermuda +1441",
                "Bhutan +975", "Bolivia +591", "Bosnia and Herzegovina +387", "Botswana +267", "Brazil +55",
                "British Indian Ocean Territory +246", "British Virgin Islands +1", "Brunei +673", "Bulgaria +359",
                "Burkina Faso +226", "Burundi +257", "Cambodia +855", "Cameroon +237", "Canada +1", "Cape Verde +238",
                "Cayman Islands +1", "Central African Republic +236", "Chad +235", "Chile +56", "China +86",
                "Colombia +57", "Comoros +269", "Congo +242", "Congo, Dem. Rep. of (Zaire) +243", "Cook Islands +682",
                "Costa Rica +506", "Ivory Coast +225", "Croatia +385", "Cuba +53", "Cyprus +357", "Czech Republic +420",
                "Denmark +45", "Djibouti +253", "Dominica +1767", "Dominican Republic +1809",
                "Dominican Republic +1829", "Dominican Republic +1849", "Ecuador +593", "Egypt +20", "El Salvador +503",
                "Equatorial Guinea +240", "Eritrea +291", "Estonia +372", "Ethiopia +251", "Falkland Islands +500",
                "Faroe Islands +298", "Fiji +679", "Finland +358", "France +33", "French Antilles +596",
                "French Guiana +594", "French Polynesia +689", "Gabon +241", "Gambia +220", "Georgia +995",
                "Germany +49", "Ghana +233", "Gibraltar +350", "Greenland +299", "Grenada +1473", "Guadeloupe +590",
                "Guam +1671", "Guatemala +502", "Guinea +224", "Guinea-Bissau +245", "Guyana +595", "Haiti +509",
                "Honduras +504", "Hong Kong SAR China +852", "Hungary +36", "Iceland +354", "India +91",
                "Indonesia +62", "Iran +98", "Iraq +964", "Ireland +353", "Israel +972", "Italy +39", "Jamaica +1876",
                "Japan +81", "Jordan +962", "Kazakhstan +7 7", "Kenya +254", "Kiribati +686", "North Korea +850",
                "South Korea +82", "Kuwait +965", "Kyrgyzstan +996", "Laos +856", "Latvia +371", "Lebanon +961",
                "Lesotho +266", "Liberia +231", "Libya +218", "Liechtenstein +423", "Lithuania +370", "Luxembourg +352",
                "North Macedonia +389", "Madagascar +261", "Malawi +265", "Malaysia +60", "Maldives +960", "Mali +223",
                "Malta +356", "Marshall Islands +692", "Martinique +596", "Mauritania +222", "Mauritius +230",
                "Mayotte +262", "Mexico +52", "Micronesia +691", "Micronesia +691", "Moldova +373", "Monaco +377",
                "Mongolia +976", "Montenegro +382", "Montserrat +1664", "Morocco +212", "Myanmar +95", "Namibia +264",
                "Nauru +674", "Nepal +977", "Netherlands +31", "New Caledonia +687", "New Zealand +64",
                "Nicaragua +505", "Niger +227", "Nigeria +234", "Niue +683", "Norfolk Island +672",
                "Northern Mariana Islands +1", "Norway +47", "Oman +968", "Pakistan +92", "Palau +680",
                "Palestinian Territory +970", "Panama +507", "Papua New Guinea +675", "Paraguay +595", "Peru +51",
                "Philippines +63", "Poland +48", "Portugal +351", "Puerto Rico +1", "Qatar +974", "Reunion +262",
                "Romania +40", "Russia +7", "Rwanda +250", "Samoa +685", "San Marino +378", "Saudi Arabia +966",
                "Senegal +221", "Serbia +381", "Seychelles +248", "Sierra Leone +232", "Singapore +65", "Slovakia +421",
                "Slovenia +386", "Solomon Islands +677", "South Africa +27",
                "South Georgia and the South Sandwich Islands +500", "Spain +34", "Sri Lanka +94", "Sudan +249",
                "Suriname +597", "Swaziland +268", "Sweden +46", "Switzerland +41", "Syria +963", "Taiwan +886",
                "Tajikistan +992", "Tanzania +255", "Thailand +66", "Timor +670", "Togo +228", "Tokelau +690",
                "Tonga +676", "Trinidad and Tobago +1", "Tunisia +216", "Turkey +90", "Turkmenistan +993",
                "Turks and Caicos Islands +1", "Tuvalu +688", "Uganda +256", "Ukraine +380",
                "United Arab Emirates +971", "United Kingdom +44", "United States +1", "Uruguay +598",
                "U.S. Virgin Islands +1", "Uzbekistan +998", "Vanuatu +678", "Venezuela +58", "Vietnam +84",
                "Wallis and Futuna +681", "Yemen +967", "Zambia +260", "Zimbabwe +263"};
        List<String> countriesList = Arrays.asList(countriesArray);
        ArrayList<String> countriesFilteredList = new ArrayList<String>();
        countriesFilteredList.addAll(countriesList);
        // Backed by the array; filtering works on the adapter's own copy and leaves countriesArray
        // unchanged. The default filter matches a prefix of the whole entry or of any word, so
        // "kor" matches "North Korea +850" and "South Korea +82".
        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_list_item, R.id.country_label, countriesArray );
        lv.setAdapter(adapter);

        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Read through the parent, not countriesArray, because position refers to the
                // currently filtered list.
                final String item = (String) parent.getItemAtPosition(position);
                // Handler created here binds to the main thread's looper, so the panel swap and
                // keyboard hiding run after the current click has been dispatched.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The phone-code button is also found through the activity each time an
                        // item is chosen.
                        Button b = getActivity().findViewById(R.id.login_phone_code);
                        // The plus sign is escaped because split takes a regex, and the limit of 2
                        // keeps everything after the first plus in the code part; "Canada +1"
                        // gives ["Canada ", "1"], so the name passed on keeps its trailing space.
                        String[] parts = item.split("\\+", 2);
                        // An entry without a plus sign yields one part, which leaves the button
                        // and label unchanged, but the panels still switch.
                        if(2 == parts.length) {
                            b.setText(GlobalObject.getCountryCode(parts[0])); //Set button country code
                            phoneCode.setText("+" + parts[1]);
                        }

                        // Returns to the form just as countryCodeBackTapped does, and also closes
                        // the soft keyboard that the search field may have opened.
                        registerView.setVisibility(View.VISIBLE);
                        countryView.setVisibility(View.INVISIBLE);
                        GlobalObject.hideSoftKeyboard(getActivity());
                    }
                });
            }
        });

        countrySearchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The adapter's filter works asynchronously and refreshes the list itself once
                // results arrive, so the call below only redraws the contents already there.
                adapter.getFilter().filter(s.toString());
                adapter.notifyDataSetChanged();

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }


    public synchronized void goLoginTapped(View view) {
    }

    public synchronized void registerTapped(View view) {
    }

    /**
     * Fails with a NullPointerException if called before onViewCreated has assigned the panel
     * fields.
     */
    public void countryButtonTapped(View view) {
        registerView.setVisibility(View.INVISIBLE);
        countryView.setVisibility(View.VISIBLE);
    }

    /**
     * Goes back without changing the selected code or hiding the keyboard.
     */
    public void countryCodeBackTapped(View view) {
        registerView.setVisibility(View.VISIBLE);
        countryView.setVisibility(View.INVISIBLE);
    }

}
