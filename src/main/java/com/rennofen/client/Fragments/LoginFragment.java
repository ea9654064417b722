/*
 * Runs the login screen: it shows a searchable list of country dialling codes in a panel that
 * swaps visibility with the login panel, and sends the entered phone number to the app's TCP
 * server when forgotPasswordTapped runs. Tapping a country fills the code button and the phoneCode
 * text, then brings the login panel back. TcpClientTask writes one comma-separated request, reads
 * one reply line and hands it to the UI thread. There a JSON array of typed objects becomes toasts
 * or, for a successful type "10" entry, stored customer details and a OneSignal external user id.
 * The host activity must implement MapFragment.OnFragmentInteractionListener or attaching throws.
 */
package com.rennofen.client.Fragments;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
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
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.onesignal.OneSignal;
import com.rennofen.client.R;
import com.rennofen.client.Utilities.GlobalObject;
import com.rennofen.client.Utilities.ToastExpander;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View references are filled in onViewCreated through the host activity, so they are null before
 * then, and every tap handler below assumes the view already exists.
 */
public class LoginFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach and cleared in onDetach; it is typed with MapFragment's listener interface,
     * not the one nested at the end of this class.
     */
    private MapFragment.OnFragmentInteractionListener mListener;

    /**
     * Static, so the values outlive any one fragment instance; onViewCreated copies both into the
     * code text and number field only when login_phone is non-empty.
     */
    public static String login_phone = "";
    public static String login_phone_code = "";
    /**
     * Captured in onCreate and used later by the task's UI-thread callback for toasts and shared
     * preferences.
     */
    Context context;
    protected EditText countrySearchEdit;
    
    /**
     * Holds the chosen dialling code with its leading '+', e.g. "+30"; forgotPasswordTapped puts
     * this text directly in front of the typed number.
     */
    public TextView phoneCode;

    protected RelativeLayout loginView;
    protected RelativeLayout countryView;

    /**
     * The framework re-creates fragments through this no-argument constructor, so any start-up
     * values must come from the arguments bundle that newInstance sets.
     */
    public LoginFragment() {

    }
    /**
     * The two strings go into the arguments bundle so they survive re-creation; onCreate reads
     * them back into mParam1 and mParam2.
     */
    public static LoginFragment newInstance(String param1, String param2) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    public EditText mobile_edit_text;
    public EditText password_edit_text;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        this.context = this.getContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_login, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Lookups go through the activity rather than the view passed in, so these ids must be
        // reachable in the activity's hierarchy by the time onViewCreated runs.
        this.loginView = getActivity().findViewById(R.id.login_view);
        this.countryView = getActivity().findViewById(R.id.country_view);
        this.countrySearchEdit = getActivity().findViewById(R.id.country_search_edit);

        this.phoneCode = getActivity().findViewById(R.id.login_phone_code_text);

        this.password_edit_text = getActivity().findViewById(R.id.password_edit_text);
        this.mobile_edit_text = getActivity().findViewById(R.id.mobile_edit_text);

        ListView countryCodeListview = getActivity().findViewById(R.id.country_listview);

        // Each entry is a display name, a space, then '+' and the digits; the click handler splits
        // on the first '+', so the text after it becomes the code. Greece comes first, so it heads
        // the unfiltered list.
        final String[] values = new String[] { "Greece +30",
                "Afghanistan +93",
                "Albania +355",
                "Algeria +213",
                "American Samoa +1684",
                "Andorra +376",
                "Angola +244",
                "Anguilla +1264",
                "Argentina +54",
                "Armenia +374",
                "Aruba +297",
                "Australia +61",
                "Austria +43",
                "Azerbaijan +994",
                "Bahamas +1242",
                "Bahrain +973",
                "Bangladesh +880",
                "Barbados +1246",
                "Belarus +375",
                "Belgium +32",
                "Belize +501",
                "Benin +229",
                "Bermuda +1441",
                "Bhutan +975",
                "Bolivia +591",
                "Bosnia and Herzegovina +387",
                "Botswana +267",
                "Brazil +55",
                "British Indian Ocean Territory +246",
                "British Virgin Islands +1",
                "Brunei +673",
                "Bulgaria +359",
                "Burkina Faso +226",
                "Burundi +257",
                "Cambodia +855",
                "Cameroon +237",
                "Canada +1",
                "Cape Verde +238",
                "Cayman Islands +1",
                "Central African Republic +236",
                "Chad +235",
                "Chile +56",
                "China +86",
                "Colombia +57",
                "Comoros +269",
                "Congo +242",
                "Congo, Dem. Rep. of (Zaire) +243",
                "Cook Islands +682",
                "Costa Rica +506",
                "Ivory Coast +225",
                "Croatia +385",
                "Cuba +53",
                "Cyprus +357",
                "Czech Republic +420",
                "Denmark +45",
                "Djibouti +253",
                "Dominica +1767",
                "Dominican Republic +1809",
                "Dominican Republic +1829",
                "Dominican Republic +1849",
                "Ecuador +593",
                "Egypt +20",
                "El Salvador +503",
                "Equatorial Guinea +240",
                "Eritrea +291",
                "Estonia +372",
                "Ethiopia +251",
                "Falkland Islands +500",
                "Faroe Islands +298",
                "Fiji +679",
                "Finland +358",
                "France +33",
                "French Antilles +596",
                "French Guiana +594",
                "French Polynesia +689",
                "Gabon +241",
                "Gambia +220",
                "Georgia +995",
                "Germany +49",
                "Ghana +233",
                "Gibraltar +350",
                "Greenland +299",
                "Grenada +1473",
                "Guadeloupe +590",
                "Guam +1671",
                "Guatemala +502",
                "Guinea +224",
                "Guinea-Bissau +245",
                "Guyana +595",
                "Haiti +509",
                "Honduras +504",
                "Hong Kong SAR China +852",
                "Hungary +36",
                "Iceland +354",
                "India +91",
                "Indonesia +62",
                "Iran +98",
                "Iraq +964",
                "Ireland +353",
                "Israel +972",
                "Italy +39",
                "Jamaica +1876",
                "Japan +81",
                "Jordan +962",
                "Kazakhstan +7 7",
                "Kenya +254",
                "Kiribati +686",
                "North Korea +850",
                "South Korea +82",
                "Kuwait +965",
                "Kyrgyzstan +996",
                "Laos +856",
                "Latvia +371",
                "Lebanon +961",
                "Lesotho +266",
                "Liberia +231",
                "Libya +218",
                "Liechtenstein +423",
                "Lithuania +370",
                "Luxembourg +352",
                "North Macedonia +389",
                "Madagascar +261",
                "Malawi +265",
                "Malaysia +60",
                "Maldives +960",
                "Mali +223",
                "Malta +356",
                "Marshall Islands +692",
                "Martinique +596",
                "Mauritania +222",
                "Mauritius +230",
                "Mayotte +262",
                "Mexico +52",
                "Micronesia +691",
                "Micronesia +691",
                "Moldova +373",
                "Monaco +377",
                "Mongolia +976",
                "Montenegro +382",
                "Montserrat +1664",
                "Morocco +212",
                "Myanmar +95",
                "Namibia +264",
                "Nauru +674",
                "Nepal +977",
                "Netherlands +31",
                "New Caledonia +687",
                "New Zealand +64",
                "Nicaragua +505",
                "Niger +227",
                "Nigeria +234",
                "Niue +683",
                "Norfolk Island +672",
                "Northern Mariana Islands +1",
                "Norway +47",
                "Oman +968",
                "Pakistan +92",
                "Palau +680",
                "Palestinian Territory +970",
                "Panama +507",
                "Papua New Guinea +675",
                "Paraguay +595",
                "Peru +51",
                "Philippines +63",
                "Poland +48",
                "Portugal +351",
                "Puerto Rico +1",
                "Qatar +974",
                "Reunion +262",
                "Romania +40",
                "Russia +7",
                "Rwanda +250",
                "Samoa +685",
                "San Marino +378",
                "Saudi Arabia +966",
                "Senegal +221",
                "Serbia +381",
                "Seychelles +248",
                "Sierra Leone +232",
                "Singapore +65",
                "Slovakia +421",
                "Slovenia +386",
                "Solomon Islands +677",
                "South Africa +27",
                "South Georgia and the South Sandwich Islands +500",
                "Spain +34",
                "Sri Lanka +94",
                "Sudan +249",
                "Suriname +597",
                "Swaziland +268",
                "Sweden +46",
                "Switzerland +41",
                "Syria +963",
                "Taiwan +886",
                "Tajikistan +992",
                "Tanzania +255",
                "Thailand +66",
                "Timor +670",
                "Togo +228",
                "Tokelau +690",
                "Tonga +676",
                "Trinidad and Tobago +1",
                "Tunisia +216",
                "Turkey +90",
                "Turkmenistan +993",
                "Turks and Caicos Islands +1",
                "Tuvalu +688",
                "Uganda +256",
                "Ukraine +380",
                "United Arab Emirates +971",
                "United Kingdom +44",
                "United States +1",
                "Uruguay +598",
                "U.S. Virgin Islands +1",
                "Uzbekistan +998",
                "Vanuatu +678",
                "Venezuela +58",
                "Vietnam +84",
                "Wallis and Futuna +681",
                "Yemen +967",
                "Zambia +260",
                "Zimbabwe +263"};

        final List<String> list = Arrays.asList(values);

        // make an Arraylist, otherwise we can't modify it later
        final ArrayList<String> arrayList = new ArrayList<String>();
        arrayList.addAll(list);

        // The adapter is built from the array, and its own filter narrows what is shown; each
        // row's text goes into country_label inside simple_list_item.
        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.simple_list_item, R.id.country_label, values);
        countryCodeListview.setAdapter(adapter);

        // ListView Item Click Listener
        countryCodeListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {

                // ListView Clicked item index
                final String  item   = (String) parent.getItemAtPosition(position);

                // The Handler belongs to the main looper because click callbacks run there;
                // posting defers the update until the current click dispatch has finished.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {

                        Button countryCodeButton = getActivity().findViewById(R.id.login_phone_code);
                        // Worked case: "Greece +30" splits into "Greece " (with a trailing space)
                        // and "30"; the first part goes to GlobalObject.getCountryCode for the
                        // button text and the second becomes "+30". An entry without '+' gives one
                        // part, so both stay unchanged while the panels still switch.
                        String[] countryCode = item.split("\\+", 2);
                        if (countryCode.length == 2) {
                            countryCodeButton.setText(GlobalObject.getCountryCode(countryCode[0]));
                            phoneCode.setText("+"+countryCode[1]);
                        }
                        loginView.setVisibility(View.VISIBLE);
                        countryView.setVisibility(View.INVISIBLE);
                        GlobalObject.hideSoftKeyboard(getActivity());

                    }
                });

            }

        });

        // Each edit re-filters with the whole current text; ArrayAdapter filters asynchronously,
        // so the list can update a moment after the keystroke.
        countrySearchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // When user changed the Text
                adapter.getFilter().filter(cs.toString());
                adapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
                                          int arg3) {

            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });

        if (login_phone.length() > 0){
            this.phoneCode.setText(login_phone_code);
            this.mobile_edit_text.setText(login_phone);
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Attaching to a host without the listener throws at once, so this fragment can only be
        // used inside activities that implement it.
        if (context instanceof MapFragment.OnFragmentInteractionListener) {
            mListener = (MapFragment.OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the detached fragment holds no reference to its old host.
        mListener = null;

    }

    public synchronized void loginTapped(View view) {

    }

    /**
     * An empty number gets a prompt toast and no network work. Otherwise the request is "9," +
     * code + number, e.g. "+30" and "6912345678" give "9,+306912345678". The method returns once
     * the task is queued, so synchronized serialises only the queuing, not the requests.
     */
    public synchronized void forgotPasswordTapped(View view) {

        if (mobile_edit_text.getText().toString().length() == 0){
            ToastExpander.showFor(Toast.makeText(context, "Παρακαλώ εισάγετε το Τηλέφωνο σας", Toast.LENGTH_SHORT), 5000);
            return;
        }

        try {
            // The thread-pool executor lets this task run alongside other AsyncTasks instead of
            // waiting in the default serial queue.
            new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "9,"+ phoneCode.getText() + mobile_edit_text.getEditableText().toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public synchronized void goRegisterTapped(View view) {
    }

    /**
     * AsyncTask lets each instance execute once, so every tap creates a new task.
     */
    public class TcpClientTask extends AsyncTask<String, String, Boolean> {

        private boolean error = false;

        @Override
        protected Boolean doInBackground(String... params) {


            // try-with-resources closes the socket, and with it both streams, whether the exchange
            // succeeds or throws.
            try (Socket socket = new Socket(GlobalObject.getServerIP(), GlobalObject.getServerPort())) {

                String messageToSend = params[0];

                // Bounds the readLine below: if no complete line arrives within 30 seconds, a
                // SocketTimeoutException, which is an IOException, lands in the second catch.
                socket.setSoTimeout(30000);

                BufferedReader sockInb = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                BufferedWriter sockOutb = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                // The request goes out without a line terminator; readLine returns at the reply's
                // first newline or when the server closes the stream.
                sockOutb.write(messageToSend);
                sockOutb.flush();

                // Null when the server closes without sending anything; publishProgress then hands
                // that null to onProgressUpdate, which returns early.
                String response = sockInb.readLine();

                //this method calls the onProgressUpdate
                publishProgress(response);

            } catch (UnknownHostException e) {
                this.error = true;

                e.printStackTrace();
            } catch (IOException e) {
                this.error = true;

                e.printStackTrace();
            }

            // Every path returns false; results are reported only through onProgressUpdate, and
            // onPostExecute is not overridden.
            return false;
        }

        /**
         * Runs on the UI thread with the single published line. The reply must be a JSON array of
         * objects, each with a string "type"; bad JSON or a missing key throws JSONException,
         * caught once outside the loop, so entries after the bad one are skipped.
         */
        @Override
        protected void onProgressUpdate(String... values) {
            super.onProgressUpdate(values);

            String response = values[0];
            if (response == null){
                return;
            }
            Log.d("", response);

            try {
                JSONArray responseArray = new JSONArray(response);

                for (int i=0;i<responseArray.length();i++){
                    JSONObject object = responseArray.getJSONObject(i);

                    String type = object.getString("type");

                    Log.d("rennofen", object.toString());

                    // Type "9" shows the server's message in a toast; a missing status or message
                    // key throws and ends processing.
                    if (type.equals("9")){
                        String status = object.getString("status");
                        String message = object.getString("message");
                        ToastExpander.showFor(Toast.makeText(context, message, Toast.LENGTH_SHORT), 5000);
                    }
                    // The two type checks are independent ifs; any other type is only logged.
                    if (type.equals("10")) {
                        // On "yes" the customer is marked authenticated and a fresh random UUID is
                        // made, so each successful reply replaces the stored uuid, name and phone.
                        if (object.getString("status").equals("yes")){
                            GlobalObject.setAuthenticated(true);
                            String uuid = UUID.randomUUID().toString();
                            GlobalObject.settings = context.getSharedPreferences(GlobalObject.getPREFS_NAME(), Context.MODE_PRIVATE);
                            GlobalObject.editor = GlobalObject.settings.edit();
                            GlobalObject.editor.putString("uuid", uuid);
                            GlobalObject.editor.putString("name", object.getString("name"));
                            GlobalObject.editor.putString("phone", object.getString("phone"));
                            // commit writes to disk synchronously before the in-memory globals
                            // below are set from the same JSON values.
                            GlobalObject.editor.commit();
                            GlobalObject.setCustomerUUID(uuid);
                            GlobalObject.setCustomerName(object.getString("name"));
                            GlobalObject.setCustomerPhone(object.getString("phone"));

                            // Associates the app with the unique ID assigned to the customer
                            GlobalObject.setexternalUserId(object.getString("phone"));

                            // The customer's phone string becomes the OneSignal external user id;
                            // both callbacks only log, and the push status is logged only when the
                            // result contains push.success.
                            OneSignal.setExternalUserId(GlobalObject.getexternalUserId(), new OneSignal.OSExternalUserIdUpdateCompletionHandler() {
                                @Override
                                public void onSuccess(JSONObject results) {
                                    OneSignal.onesignalLog(OneSignal.LOG_LEVEL.VERBOSE, "Set external user id done with results: " + results.toString());
                                    try {
                                        if (results.has("push") && results.getJSONObject("push").has("success")) {
                                            boolean isPushSuccess = results.getJSONObject("push").getBoolean("success");
                                            OneSignal.onesignalLog(OneSignal.LOG_LEVEL.VERBOSE, "Set external user id for push status: " + isPushSuccess);
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onFailure(OneSignal.ExternalIdError error) {
                                    OneSignal.onesignalLog(OneSignal.LOG_LEVEL.VERBOSE, "Set external user id done with error: " + error.toString());
                                }
                            });

                        }else{
                            // Any status other than "yes" clears the authenticated flag and shows
                            // the server's message.
                            GlobalObject.setAuthenticated(false);
                            String message = object.getString("message");
                            ToastExpander.showFor(Toast.makeText(context, message, Toast.LENGTH_SHORT), 5000);
                        }

                    }

                }

            } catch (JSONException e) {
                Log.d("", e.toString());
            }
        }



    }
    /**
     * INVISIBLE rather than GONE keeps the hidden panel's space in the layout.
     */
    public void countryButtonTapped(View view) {
        this.loginView.setVisibility(View.INVISIBLE);
        this.countryView.setVisibility(View.VISIBLE);
    }
    /**
     * Returns to the login panel without touching the code already chosen; unlike a list tap, it
     * leaves the soft keyboard alone.
     */
    public void countryCodeBackTapped(View view) {

        this.loginView.setVisibility(View.VISIBLE);
        this.countryView.setVisibility(View.INVISIBLE);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
