/*
 * Keeps a list of named addresses in the activity's private preferences and lets the user add,
 * pick and delete them. getAddresses reads every stored entry into four index-aligned lists (key,
 * street, Lat, Lng), which back the AddressListAdapter on the ListView. The save and delete
 * handlers write to the preferences, reload the lists and install a fresh adapter. Tapping a row
 * fills the option modal and publishes that row's coordinates through GlobalObject. The views are
 * looked up in onViewCreated, so every handler and the street accessors need that to have run
 * first.
 */
package com.rennofen.client.Fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.rennofen.client.Lists.AddressListAdapter;
import com.rennofen.client.R;
import com.rennofen.client.Utilities.GlobalObject;
import com.rennofen.client.Utilities.addresses;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class AddressesFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Bundle keys shared by newInstance, which writes them, and onCreate, which reads them back.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    protected AddressListAdapter addressListAdapter;
    protected MapFragment mapFragment;

    public ListView addressListView;

    private EditText newAddressStreet;
    private RelativeLayout newAddressModal;

    private EditText newAddressId;
    private TextView addressSelectedKeyTitle;
    private TextView addressSelectedStreetTitle;

    private RelativeLayout optionAddressModal;
    private RelativeLayout listAddresses;

    /**
     * Position i in all four lists describes the same stored address; getAddresses replaces the
     * lists, and every adapter is built from the current ones.
     */
    protected ArrayList<String> addressesValues;
    protected ArrayList<String> addressesKeys;
    protected ArrayList<String> addressesLat;
    protected ArrayList<String> addressesLng;

    private String mParam1;
    private String mParam2;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    public static AddressesFragment newInstance(String param1, String param2) {
        AddressesFragment fragment = new AddressesFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_addresses, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        // Runs before the adapter is built because the four lists stay null until getAddresses
        // creates them.
        getAddresses();

        //Assign list view
        addressListView = getActivity().findViewById(R.id.address_List);
        addressListView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));
        //Add the pressed item listener
        addressListView.setOnItemClickListener(this);
        addressListView.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.text_color_3));
        addressListView.setDivider(ContextCompat.getDrawable(getActivity(), R.color.colorWhite));

        addressListAdapter = new AddressListAdapter(getActivity(), getActivity(), addressesKeys, addressesValues, addressesLat, addressesLng);

        addressListView.setAdapter(addressListAdapter);

        newAddressStreet = getActivity().findViewById(R.id.new_address_street);
        newAddressModal = getActivity().findViewById(R.id.new_address_modal);
        listAddresses = getActivity().findViewById(R.id.list_addresses);
        newAddressId = getActivity().findViewById(R.id.new_address_id);
        optionAddressModal = getActivity().findViewById(R.id.option_address_modal);
        addressSelectedKeyTitle = getActivity().findViewById(R.id.address_selected_key_title);
        addressSelectedStreetTitle = getActivity().findViewById(R.id.address_selected_street_title);
    }

    private void getAddresses(){

        // Every entry in this activity's private preferences is treated as an address, keyed by
        // the id the user typed; entries that don't parse are skipped below.
        Map<String,?> keys = getActivity().getPreferences(Context.MODE_PRIVATE).getAll();

        addressesValues = new ArrayList<>();
        addressesKeys = new ArrayList<>();
        addressesLat = new ArrayList<>();
        addressesLng = new ArrayList<>();

        // The list order follows the map's iteration order, not the order of saving.
        for(Map.Entry<String,?> entry : keys.entrySet()){

            // The key, value, Lat and Lng are appended together only after all three fields are
            // read, so an entry that fails to parse leaves the four lists index-aligned.
            try {
                String badJsonString = entry.getValue().toString();

                String goodJsonString = convertStandardJSONString(badJsonString);

                JSONObject jsonObj = new JSONObject(goodJsonString);

                String address = jsonObj.getString("newAddressStreet");
                String lat = jsonObj.getString("Lat");
                String lng = jsonObj.getString("Lng");

                addressesKeys.add(entry.getKey());
                addressesValues.add(address);
                addressesLat.add(lat);
                addressesLng.add(lng);

            }catch (Exception e){
                // A value that isn't a JSON object with all three fields is logged and left out of
                // every list.
                e.printStackTrace();
            }
        }
    }

    /**
     * Unwraps a JSON object that was stored as a quoted, escaped string. For example,
     * "{\"Lat\":\"1\"}" becomes {\"Lat\":\"1\"}" and then {"Lat":"1"}. One level of escapes is
     * removed, so a quote or backslash typed into the street text stays escaped inside the object.
     */
    public static String convertStandardJSONString(String data_json) {
        // Drops the literal text backslash-r-backslash-n, as left when line breaks were escaped
        // inside the stored string.
        data_json = data_json.replaceAll("\\\\r\\\\n", "");
        data_json = data_json.replace("\"{", "{");
        // Handles an embedded object followed by more fields, where the closing quote sits before
        // a comma.
        data_json = data_json.replace("}\",", "},");
        data_json = data_json.replace("}\"", "}");
        // Removes one backslash before any character, so \" becomes " and \\ becomes \.
        data_json = data_json.replaceAll("\\\\(.)", "$1");
        return data_json;
    }

    public synchronized void addAddressTapped(View v) {
        newAddressModal.setVisibility(View.VISIBLE);
    }

    public synchronized void closeAddressModalTapped(View v) {
        newAddressModal.setVisibility(View.INVISIBLE);
        optionAddressModal.setVisibility(View.INVISIBLE);
    }

    public synchronized void searchNewAddressTapped(View v) {
    }

    /**
     * Needs onViewCreated to have run, since the street field is only looked up there.
     */
    public synchronized void setNewAddress(String address){
        newAddressStreet.setText(address);
    }

    public synchronized String getNewAddress(){
        return newAddressStreet.getText().toString();
    }

    public synchronized void saveAddressTapped(View v) {
        String street = newAddressStreet.getText().toString();
        String id = newAddressId.getText().toString();

        GlobalObject.hideSoftKeyboard(getActivity());

        if(street != null && !street.equals("") && id != null && !id.equals("")){

            SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            // The coordinates are whatever GlobalObject holds now; after a row tap those are the
            // tapped row's values, not the new street's.
            addresses add = new addresses(newAddressStreet.getText().toString(), String.valueOf(GlobalObject.getAddressLatitude()), String.valueOf(GlobalObject.getAddressLongitude()));

            Gson gson = new Gson();
            String json = gson.toJson(add.toJSON());

            // The id is the preferences key, so saving under an existing id replaces that address.
            editor.putString(newAddressId.getText().toString(), json);
            // commit writes synchronously, so the getAddresses call right after already sees the
            // new entry.
            editor.commit();
            newAddressModal.setVisibility(View.INVISIBLE);

            //After add again update list view. Delete old ones and insert new
            getAddresses();
            // A new adapter is built because getAddresses created new list objects that the old
            // adapter doesn't hold.
            addressListAdapter = new AddressListAdapter(getActivity(), getActivity(), addressesKeys, addressesValues, addressesLat, addressesLng);

            addressListView.setAdapter(addressListAdapter);

        }else{

            // Shown when street or id is empty; nothing is written and the modal stays open.
            new AlertDialog.Builder(getActivity())
                    .setTitle("Προσοχή")
                    .setMessage("Συμπληρώστε και τα δύο πεδία.")
                    .setPositiveButton(android.R.string.yes, null)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }
    }

    public synchronized void taxiNowTappe(View v) {
    }

    public synchronized void deleteAddressTapped(View v) {


        SharedPreferences settings = getActivity().getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // The key comes from the title set in onItemClick, so a row must have been tapped first;
        // removing a key that doesn't exist changes nothing.
        editor.remove(addressSelectedKeyTitle.getText().toString());
        editor.commit();

        //After delete again update list view. Delete old ones and insert new
        getAddresses();
        addressListAdapter = new AddressListAdapter(getActivity(), getActivity(), addressesKeys, addressesValues, addressesLat, addressesLng);
        addressListView.setAdapter(addressListAdapter);

        // Hides both the new-address and option modals once the list is rebuilt.
        closeAddressModalTapped(v);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        try{
            // The modal is shown before the lookups, so if a coordinate fails Double.valueOf the
            // exception is ignored and the modal stays visible with the titles already set.
            optionAddressModal.setVisibility(View.VISIBLE);
            addressSelectedKeyTitle.setText(addressesKeys.get(position));
            addressSelectedStreetTitle.setText(addressesValues.get(position));

            // Publishing the coordinates lets other code use the selected address, and a following
            // save reuses them.
            GlobalObject.setAddressLatitude(Double.valueOf(addressesLat.get(position)));
            GlobalObject.setAddressLongitude(Double.valueOf(addressesLng.get(position)));

        }catch (Exception e){}
    }
}
