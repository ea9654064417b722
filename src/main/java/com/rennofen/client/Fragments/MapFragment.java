/*
 * Drives the main booking screen: a map centred on the user's position, an address bar, an
 * expandable options menu, and modals for confirming, estimating and cancelling a taxi call.
 * Location comes from the fused provider in onStart. Once the camera settles, onCameraIdle stores
 * its target as the current position in GlobalObject and asks the server for nearby taxis and the
 * address there. Each server exchange goes through TcpClientTask, which sends one comma-separated
 * message whose first field is a request code, reads one JSON line back and applies it to the map
 * or views on the UI thread. Most views are looked up from the host activity in onViewCreated and
 * many are held in static fields, so the tap handlers rely on that method having run first.
 */
package com.rennofen.client.Fragments;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.rennofen.client.Controllers.MainActivity;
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
import java.security.SecureRandom;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the map callbacks itself, so onMapReady can register this instance as the marker,
 * my-location, camera-move and camera-idle listener; the host activity must also implement
 * OnFragmentInteractionListener, which onAttach checks.
 */
public class MapFragment extends Fragment  implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
        GoogleMap.OnMyLocationButtonClickListener,
        GoogleMap.OnMyLocationClickListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraIdleListener {

    /**
     * Bundle keys that newInstance uses to pass two strings, which onCreate reads back into
     * mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    /**
     * Set in onMapReady and shared statically. The boot location callback, fetchLastLocation,
     * enableMyLocation, onCameraIdle and TcpClientTask replies all dereference it, so they rely on
     * the map having been delivered first.
     */
    public static  GoogleMap mMap;
    //Get frgment
    SupportMapFragment mapFragment;
    public RelativeLayout numberTaxiView;
    /**
     * These static views are bound from the activity in onViewCreated; the modal_taxi_* text views
     * and taxiNumberTitle are only looked up here.
     */
    public static RelativeLayout modalTaxiView;
    public static TextView modal_taxi_taxi,modal_taxi_time,modal_taxi_licence,modal_taxi_distance,modal_taxi_pickupAddress ;
    private OnFragmentInteractionListener mListener;
    protected CardFragment cardFragment;
    protected AddressesFragment addressesFragment;
    private Button petOptionBtn,creditOptionBtn,garageOptionBtn,closeOptionMenuBtn;
    private static  Button taxiNowBtn;
    private RelativeLayout optionMenuContentRelative,modalEstimationCostView;
    public RelativeLayout searchTaxiRelative;
    private EditText comments;
    /**
     * Booking options toggled by the option buttons and sent as 1 or 0 in the booking message
     * built by confirmTaxiCallYesTapped.
     */
    private Boolean wants_Pet = false;
    private Boolean wants_Credit = false;
    private Boolean wants_Big_Luggage= false;
    public static RelativeLayout optionMenuRelative;
    public  static LinearLayout searchAddressLinear;
    public  static TextView taxiNumberTitle;
    public static EditText searchAddressEdit;
    private EditText addressEditText;
    public static Button optionsBtn;
    protected ProgressBar searchTaxiLoader;
    /**
     * Request code for location permission requests; onRequestPermissionsResult only acts on
     * results carrying 101.
     */
    private static final int REQUEST_CODE=101;
    private TextView estimation_cost;
    private FusedLocationProviderClient fusedLocationProviderClient;
    public static RelativeLayout cancelTaxiCallModal;
    public static RelativeLayout confirmTaxiCallModal;
    TextView confirm_taxi_call_title;
    Handler wait_handler;
    /**
     * Shown during the boot-time location wait in onStart and dismissed either by the first
     * location fix or by the timeout alert's button.
     */
    Dialog waitDialogue;
    /**
     * Captured in onCreate and used for dialogs, shared preferences and marker bitmaps; it holds
     * whatever getContext returned at that point.
     */
    Context context;


    /**
     * The empty public constructor lets the framework re-create the fragment; arguments go through
     * newInstance instead.
     */
    public MapFragment() {
    }


    /**
     * Stores both strings in the arguments bundle, which survives fragment re-creation, unlike
     * constructor arguments.
     */
    public static MapFragment newInstance(String param1, String param2) {
        MapFragment fragment = new MapFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }



    @Override
    public void onViewStateRestored(@androidx.annotation.Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are absent when the plain constructor was used, so both params then stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        context = this.getContext();



    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflated without attaching; the container attaches the returned view itself.
        View view=  inflater.inflate(R.layout.fragment_map, container, false);
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The map lives in a child fragment of this fragment's layout, so it is found through the
        // child fragment manager; onMapReady is called later, once the map is ready.
        mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);

        // Check if we were successful in obtaining the map.
        if ( mapFragment != null) {
            mapFragment.getMapAsync(this);
        }
        cardFragment  = new CardFragment();
        addressesFragment  = new AddressesFragment();
        // The address fields act as buttons: no soft keyboard, no focus, only clicks, so a tap
        // registers as a click rather than starting text editing.
        searchAddressEdit = getActivity().findViewById(R.id.search_address_edit);
        searchAddressEdit.setShowSoftInputOnFocus(false);
        searchAddressEdit.setFocusable(false);
        searchAddressEdit.setClickable(true);

        addressEditText = getActivity().findViewById(R.id.address_edit_text);
        addressEditText.setShowSoftInputOnFocus(false);
        addressEditText.setFocusable(false);
        addressEditText.setClickable(true);


        // Views are resolved through the activity rather than through the view passed in, so each
        // id is searched across whatever the activity window contains at this point.
        searchAddressLinear = getActivity().findViewById(R.id.search_address_linear);
        optionMenuRelative = getActivity().findViewById(R.id.options_menu_view);
        optionMenuContentRelative = getActivity().findViewById(R.id.options_menu_content_view);
        closeOptionMenuBtn = getActivity().findViewById(R.id.close_menu_btn);
        taxiNowBtn = getActivity().findViewById(R.id.taxi_now_btn);
        petOptionBtn = getActivity().findViewById(R.id.pet_option_btn);
        creditOptionBtn = getActivity().findViewById(R.id.credit_option_btn);
        garageOptionBtn = getActivity().findViewById(R.id.garage_option_btn);
        optionsBtn = getActivity().findViewById(R.id.options_btn);
        searchTaxiRelative = getActivity().findViewById(R.id.search_taxi_view);
        searchTaxiLoader = getActivity().findViewById(R.id.search_loader);
        estimation_cost = getActivity().findViewById(R.id.estimation_cost_title);
        modalEstimationCostView = getActivity().findViewById(R.id.estimation_cost_view);
        numberTaxiView = getActivity().findViewById(R.id.number_taxi_view);
        modalTaxiView = getActivity().findViewById(R.id.modal_taxi_view);
        cancelTaxiCallModal = getActivity().findViewById(R.id.cancel_taxi_call_modal);
        confirmTaxiCallModal = getActivity().findViewById(R.id.confirm_taxi_call_modal);
        confirm_taxi_call_title = getActivity().findViewById(R.id.confirm_taxi_call_title);
        comments = getActivity().findViewById(R.id.comments_edit_text);
        taxiNumberTitle = getActivity().findViewById(R.id.taxi_number_title);
        modal_taxi_taxi = getActivity().findViewById(R.id.modal_taxi_taxi);
        modal_taxi_time = getActivity().findViewById(R.id.modal_taxi_time);
        modal_taxi_licence = getActivity().findViewById(R.id.modal_taxi_licence);
        modal_taxi_distance = getActivity().findViewById(R.id.modal_taxi_distance);
        modal_taxi_pickupAddress = getActivity().findViewById(R.id.modal_taxi_pickupAddress);

        // When a ride is still unpaid, reloads preferences and restores the taxi number saved
        // under "taxi_to_pay" (empty if missing). It then shows a full-screen dialog with the
        // amount due: for an amount of 12.5, " 12.5 €" is appended to the dialog's existing label.
        if (GlobalObject.to_pay()){
            GlobalObject.settings=context.getSharedPreferences(GlobalObject.getPREFS_NAME(), Context.MODE_PRIVATE);
            GlobalObject.editor = GlobalObject.settings.edit();
            GlobalObject.setTaxiNumber(GlobalObject.settings.getString("taxi_to_pay", ""));


            // This code already runs on the main thread, so runOnUiThread executes the block
            // immediately.
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainActivity.payDialogue = new Dialog(context, R.style.AppTheme);
                    // Semi-transparent black backdrop: alpha 100 of 255, about 39% opaque.
                    MainActivity.payDialogue.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(100, 0, 0, 0)));
                    MainActivity.payDialogue.setContentView(R.layout.pay_dialog);
                    MainActivity.payDialogue.setCancelable(true);
                    TextView txt = MainActivity.payDialogue.findViewById(R.id.pay_amount);
                    String amount = String.valueOf(GlobalObject.getPayAmount());
                    txt.setText(txt.getText()+" "+amount +" €");

                    MainActivity.payDialogue.show();

                }
            });
        }




    }
    /**
     * Sets up location for the screen. GPS must be on; during boot a fix is then awaited behind a
     * wait dialog with a 30-second timeout, and outside boot location updates are stopped right
     * away.
     */
    @Override
    public void onStart(){
        super.onStart();

        // Without GPS the user only gets the settings prompt and no location updates are
        // requested, so the check repeats the next time the fragment starts.
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if(!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showGPSDisabledAlertToUser();

            return;
        }

        // One update per second at high accuracy; during boot the callback below removes itself
        // after the first fix, so this rate matters only until then.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setInterval(1000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            Log.d("Northwind", String.valueOf(GlobalObject.isBooting()));
          // The callback is built only while booting. It takes the first non-null location, stores
          // it globally, centres the map at zoom 18, stops further updates, closes the wait dialog
          // and ends booting; stop_handler tells the timeout below that a fix came in.
          if (GlobalObject.isBooting()) {
                mLocationCallback = new LocationCallback() {
                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        if (locationResult == null) {
                            return;
                        }
                        for (Location location : locationResult.getLocations()) {
                            if (location != null) {
                                stop_handler = true;
                                GlobalObject.setCurrentLatitude(location.getLatitude());
                                GlobalObject.setCurrentLongitude(location.getLongitude());
                                LatLng latLng = new LatLng(GlobalObject.getCurrentLatitude(), GlobalObject.getCurrentLongitude());
                                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));
                                fusedLocationProviderClient.removeLocationUpdates(this);
                                waitDialogue.dismiss();
                                GlobalObject.setBooting(false);
                            }
                        }
                    }
                };

        }
        fusedLocationProviderClient = LocationServices.getFusedLocationProviderClient(getActivity());
        // Stops here if neither fine nor coarse location is granted; the permission request itself
        // happens in enableMyLocation and fetchLastLocation.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)return;
        fusedLocationProviderClient.requestLocationUpdates(locationRequest,mLocationCallback,null);
        // During boot the cached last location is tried first for a quick camera move, while the
        // wait dialog stays up until the live callback gets a fix.
        if(GlobalObject.isBooting()) {
            fetchLastLocation();
            waitDialogue = new Dialog(context, R.style.AppTheme);
            waitDialogue.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(100, 0, 0, 0)));
            waitDialogue.setContentView(R.layout.wait_gps);
            waitDialogue.setCancelable(true);
            TextView txt = waitDialogue.findViewById(R.id.popup_text);
            txt.setText("Περιμένετε να σας εντοπίσουμε !!!");
            waitDialogue.show();
            Window window = waitDialogue.getWindow();
            window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);

            // After 30000 ms (30 s) without a fix, an alert says GPS has not locked. Its button
            // drops any pending callbacks on this handler and closes the wait dialog, leaving the
            // location updates running.
            final Handler wait_handler = new Handler(Looper.getMainLooper());
            wait_handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!stop_handler) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(context);
                        builder.setMessage(R.string.gps_not_locked)
                                .setCancelable(false)
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(final DialogInterface dialog, final int id) {
                                        wait_handler.removeCallbacksAndMessages(null);
                                        waitDialogue.dismiss();
                                    }
                                });

                        final AlertDialog alert = builder.create();
                        alert.show();

                    }

                }
            }, 30000);
        }
        else{
        // Outside boot no continuous tracking is kept: updates are removed at once, and the camera
        // position comes from enableMyLocation using the stored coordinates.
        fusedLocationProviderClient.removeLocationUpdates(mLocationCallback);
            GlobalObject.setBooting(false);
        }


    }
    /**
     * Non-cancellable: the user either opens the system location settings screen or, with the
     * negative button, ends the whole process via System.exit(0).
     */
    private void showGPSDisabledAlertToUser(){
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(R.string.gps_disabled)
                .setCancelable(false)
                .setPositiveButton(R.string.gps_goto_settings,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id){
                                Intent callGPSSettingIntent = new Intent(
                                        Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
        alertDialogBuilder.setNegativeButton(R.string.no,
                new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int id){
                        System.exit(0);
                    }
                });
        AlertDialog alert = alertDialogBuilder.create();
        alert.show();
    }


    /**
     * Fails fast with a RuntimeException if the host does not implement
     * OnFragmentInteractionListener; onDetach clears mListener again.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
             + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    public synchronized void searchAddressTapped(View view) {

    }

    /**
     * Required by OnCameraMoveListener; the camera work happens in onCameraIdle instead.
     */
    @Override
    public void onCameraMove() {

    }
    /**
     * TcpClientTask replies of type 18 call this to put the server-supplied address into the
     * pickup field.
     */
    public synchronized void fillStartAddressSelected( String address) {
        searchAddressEdit.setText(address);

    }
    /**
     * Asks the server for a fare estimate with message code 13 (phone, UUID, current position,
     * destination position). If the task could be started, it shows the destination and the
     * estimate panel. The type-13 reply fills estimation_cost asynchronously, possibly after the
     * panel appears. If executeOnExecutor throws, the method returns before any view changes.
     */
    public synchronized void fillDestinationAddressSelected( String address, Double latitude,Double longitude ) {
        try {
            new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "13" + "," + GlobalObject.getCustomerPhone() + "," + GlobalObject.getCustomerUUID() + "," + GlobalObject.getCurrentLatitude() + "," + GlobalObject.getCurrentLongitude() + "," + latitude.toString() + "," + longitude.toString());

        }catch (Exception e){
            e.printStackTrace();
            return;
        }
        addressEditText.setText(address);
        // The same fade-in, 1200 ms decelerating from alpha 0 to 1, is used to show the estimate
        // panel and later to bring back the options button and menu.
        final AnimationSet animation;
        Animation fadeIn = new AlphaAnimation(0, 1);
        fadeIn.setInterpolator(new DecelerateInterpolator());
        fadeIn.setDuration(1200);
         animation = new AnimationSet(false);
        animation.addAnimation(fadeIn);

        modalEstimationCostView.setAnimation(animation);
        optionMenuRelative.setVisibility(View.INVISIBLE);
        optionsBtn.setVisibility(View.INVISIBLE);
        modalEstimationCostView.setVisibility(View.VISIBLE);
        // After 5000 ms the estimate panel is hidden without animation, and the options button and
        // menu fade back in.
        final Handler cost_handler = new Handler(Looper.getMainLooper());
        cost_handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                optionsBtn.setAnimation(animation);
                optionMenuRelative.setAnimation(animation);
                animation.start();
                modalEstimationCostView.setVisibility(View.INVISIBLE);
               optionsBtn.setVisibility(View.VISIBLE);
                optionMenuRelative.setVisibility(View.VISIBLE);
            }
        },5000);
    }
    /**
     * Opens the options menu in two stages. The options button widens to 310 dp over 600 ms; after
     * an 800 ms delay, 200 ms after the widening ends, the menu grows to 450 dp over 600 ms. On a
     * density-2.0 screen the targets are 620 px wide and 900 px high.
     */
    public synchronized void optionsTapped(View view) {
        searchAddressLinear.setVisibility(View.INVISIBLE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        final Resources r = getResources();
        float px_hor = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 310, r.getDisplayMetrics());


        ValueAnimator widthAnimator = ValueAnimator.ofInt(optionsBtn.getMeasuredWidth(), (int) px_hor);
         widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Each frame writes the animated width into the layout params; setting them again
                // triggers a new layout pass.
                Integer value = (Integer) animation.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = optionsBtn.getLayoutParams();
                layoutParams.width = value.intValue();
                optionsBtn.setLayoutParams(layoutParams);
            }
        });
        widthAnimator.addListener(new AnimatorListenerAdapter() {

                                      @Override
                                      public void onAnimationEnd(Animator animation) {
                                      }
                                  });
         widthAnimator.setDuration(600);
        widthAnimator.start();
        final Handler start_handler = new Handler(Looper.getMainLooper());
        start_handler.postDelayed(new Runnable() {
            @Override
            public void run() {

        float px_vert = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 450, r.getDisplayMetrics());

                // Starts from the menu's current measured height, so a partly open menu continues
                // from where it is.
                ValueAnimator heightAnimator = ValueAnimator.ofInt(optionMenuRelative.getMeasuredHeight(), (int) px_vert);
                heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Integer value = (Integer) animation.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = optionMenuRelative.getLayoutParams();
                        layoutParams.height = value.intValue();
                        optionMenuRelative.setLayoutParams(layoutParams);
                    }
                });
                // Only once the menu is fully open does the options button give way to the
                // taxi-now button.
                heightAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        optionsBtn.setVisibility(View.INVISIBLE);
                        taxiNowBtn.setVisibility(View.VISIBLE);
                    }
                });
                 heightAnimator.setDuration(600);
                heightAnimator.start();





            }
        }, 800);


    }
    /**
     * Reverses optionsTapped. The menu shrinks to 0 height over 600 ms; 800 ms later the options
     * button narrows back to 140 dp (280 px at density 2.0) over 600 ms.
     */
    public synchronized void closeMenuTapped(View view) {
     final Resources r = getResources();
           ValueAnimator heightAnimator = ValueAnimator.ofInt(optionMenuRelative.getMeasuredHeight(), 0);
                heightAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Integer value = (Integer) animation.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = optionMenuRelative.getLayoutParams();
                        layoutParams.height = value.intValue();
                        optionMenuRelative.setLayoutParams(layoutParams);
                        // These visibility changes run on every frame, so the search bar, options
                        // button and hidden taxi-now button are restored from the first frame
                        // rather than at the end.
                        searchAddressLinear.setVisibility(View.VISIBLE);
                        optionsBtn.setVisibility(View.VISIBLE);
                        taxiNowBtn.setVisibility(View.INVISIBLE);

                    }

                });

        heightAnimator.setDuration(600);
        heightAnimator.start();
        final Handler close_handler = new Handler(Looper.getMainLooper());
        close_handler.postDelayed(new Runnable() {
            @Override
            public void run() {

            float px_hor = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, r.getDisplayMetrics());
            ValueAnimator widthAnimator = ValueAnimator.ofInt(optionsBtn.getMeasuredWidth(), (int) px_hor);
                widthAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        Integer value = (Integer) animation.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = optionsBtn.getLayoutParams();
                        layoutParams.width = value.intValue();
                        optionsBtn.setLayoutParams(layoutParams);
                    }
                });


                widthAnimator.setDuration(600);
                widthAnimator.start();


            }
        } ,800 );

    }

    /**
     * Toggles the button's selected state, swaps between the plain and selected icons and mirrors
     * the state in wants_Pet, which is sent as the 11th field of the booking message.
     */
    public synchronized void petOptionTapped(View view) {
        if (petOptionBtn.isSelected()){
            petOptionBtn.setSelected(false);
            petOptionBtn.setBackgroundResource(R.drawable.ic_pet);
            wants_Pet = false;
        }else{
            petOptionBtn.setSelected(true);
            petOptionBtn.setBackgroundResource(R.drawable.ic_pet_selected);
            wants_Pet = true;
        }
    }
    /**
     * Same toggle pattern; wants_Credit is sent as the 12th booking field.
     */
    public synchronized void creditOptionTapped(View view) {
        if (creditOptionBtn.isSelected()){
            creditOptionBtn.setSelected(false);
            creditOptionBtn.setBackgroundResource(R.drawable.ic_credit);
            wants_Credit = false;
        }else{
            creditOptionBtn.setSelected(true);
            creditOptionBtn.setBackgroundResource(R.drawable.ic_credit_selected);
            wants_Credit = true;
        }
    }
    /**
     * Same toggle pattern; wants_Big_Luggage is sent as the 15th booking field.
     */
    public synchronized void garageOptionTapped(View view) {
        if (garageOptionBtn.isSelected()){
            garageOptionBtn.setSelected(false);
            garageOptionBtn.setBackgroundResource(R.drawable.ic_garage);
            wants_Big_Luggage = false;
        }else{
            garageOptionBtn.setSelected(true);
            garageOptionBtn.setBackgroundResource(R.drawable.ic_garage_selected);
            wants_Big_Luggage = true;
        }
    }
    /**
     * Shows the confirmation modal with the pickup address, with commas turned into spaces as in
     * the booking message.
     */
    public synchronized void taxiNowTapped(View view) {
        String start_address=searchAddressEdit.getText().toString().replace(",", " ");
        confirm_taxi_call_title.setText(start_address);

        confirmTaxiCallModal.setVisibility(View.VISIBLE);

    }
    public synchronized void destinationAddressTapped(View view) {

    }
    /**
     * Only opens the cancel confirmation; nothing is sent until cancelTaxiCallYesTapped.
     */
    public synchronized void cancelBookedTapped(View view) {
        cancelTaxiCallModal.setVisibility(View.VISIBLE);
    }
    /**
     * Hides the searching overlay first, so the cancel modal is what the user sees.
     */
    public synchronized void cancelSearchTapped(View view) {
        searchTaxiRelative.setVisibility(View.INVISIBLE);
        cancelTaxiCallModal.setVisibility(View.VISIBLE);
    }
    /**
     * Ends the call locally and on the server. It clears the taxi-call and wait flags, stops
     * MainActivity.timerpos and sends message 12 with phone and call id. It then hides the modals
     * and snaps the options button and menu to their closed sizes (140 dp wide, 0 high) without
     * animation.
     */
    public synchronized void cancelTaxiCallYesTapped(View view) {
        GlobalObject.setTaxiCall(false);
        GlobalObject.set_waitAnswer(false);
        searchAddressLinear.setVisibility(View.VISIBLE);
        try {
            // Any exception is swallowed, so a null or already-cancelled timer does not stop the
            // rest of the cancellation.
            MainActivity.timerpos.cancel();//Terminates this timer, discarding any currently scheduled tasks.
            MainActivity.timerpos.purge(); //Removes all cancelled tasks from this timer's task queue.
        }catch(Exception e){}
        new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,"12"+","+GlobalObject.getCustomerPhone() +","+GlobalObject.getCallid());
        cancelTaxiCallModal.setVisibility(View.INVISIBLE);
        modalTaxiView.setVisibility(View.INVISIBLE);
        final Resources r = getResources();
        float px_hor = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, r.getDisplayMetrics());
        ViewGroup.LayoutParams layoutParams = optionsBtn.getLayoutParams();
        layoutParams.width = (int)px_hor;
        optionsBtn.setLayoutParams(layoutParams);
        optionsBtn.setVisibility(View.VISIBLE);
        // 0 dp converts to 0 px at any density, so the menu collapses fully while staying VISIBLE,
        // ready for optionsTapped to grow it.
        float px_vert = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, r.getDisplayMetrics());
        ViewGroup.LayoutParams layoutParamsHeight = optionMenuRelative.getLayoutParams();
        layoutParamsHeight.height = (int)px_vert;
        optionMenuRelative.setLayoutParams(layoutParamsHeight);
        optionMenuRelative.setVisibility(View.VISIBLE);
    }
    public synchronized void cancelTaxiCallNoTapped(View view) {
        cancelTaxiCallModal.setVisibility(View.INVISIBLE);
    }
    /**
     * With an empty customer UUID, only a toast appears and nothing is sent; ToastExpander keeps
     * the toast on screen for 5000 ms instead of the short default.
     */
    public synchronized void confirmTaxiCallYesTapped(View view) {
        if (GlobalObject.getCustomerUUID().equals("")){

            ToastExpander.showFor( Toast.makeText(getContext(),R.string.reg_message, Toast.LENGTH_SHORT),5000);
        }else {
            searchTaxiRelative.setVisibility(View.VISIBLE);

            optionsBtn.setVisibility(View.INVISIBLE);
            String start_address = searchAddressEdit.getText().toString().replace(",", " ");
            // A fresh 14-character call id is kept in GlobalObject and committed synchronously to
            // preferences under "callid" before the request goes out; cancellation later sends it
            // with message 12.
            String callid = getRandomString(14);
            GlobalObject.setCallID(callid);
            GlobalObject.settings = context.getSharedPreferences(GlobalObject.getPREFS_NAME(), Context.MODE_PRIVATE);
            GlobalObject.editor = GlobalObject.settings.edit();
            GlobalObject.editor.putString("callid", callid);
            GlobalObject.editor.commit();
            // Booking message code 1 has 16 comma-separated fields: phone, UUID, pickup address,
            // name, destination, comments, latitude, longitude and call id. Then come flags for
            // pet and credit, two fixed zeros, the big-luggage flag and a final zero. User text
            // has its commas replaced by spaces so the field count stays fixed.
            new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "1" + "," + GlobalObject.getCustomerPhone() + "," + GlobalObject.getCustomerUUID() + "," + start_address + "," + GlobalObject.getCustomerName().replace(",", " ") + "," + addressEditText.getText().toString().replace(",", " ") + "," + comments.getText().toString().replace(",", " ") + "," + GlobalObject.getCurrentLatitude() + "," + GlobalObject.getCurrentLongitude() + "," + callid + "," + boolToInt(wants_Pet) + "," + boolToInt(wants_Credit) + "," + "0" + "," + "0" + "," + boolToInt(wants_Big_Luggage) + "," + "0");

            // Marks the app as waiting for the server's answer; cancelTaxiCallYesTapped clears
            // this flag again.
            GlobalObject.set_waitAnswer(true);

            confirmTaxiCallModal.setVisibility(View.INVISIBLE);
        }
    }
    public synchronized void confirmTaxiCallNoTapped(View view) {
        confirmTaxiCallModal.setVisibility(View.INVISIBLE);
    }
    /**
     * 36 symbols: ten digits and the 26 lowercase letters.
     */
    private static final String ALLOWED_CHARACTERS ="0123456789qwertyuiopasdfghjklzxcvbnm";
    /**
     * Picks each character independently and uniformly from ALLOWED_CHARACTERS using SecureRandom;
     * 14 characters give 36^14, about 6.1×10^21, possible ids.
     */
    private static String getRandomString(int sizeOfRandomString)
    {
        Random random = new SecureRandom();
        StringBuilder sb = new StringBuilder(sizeOfRandomString);
        for(int i=0;i<sizeOfRandomString;++i)
            sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
        return sb.toString();
    }

    /**
     * Flags go into messages as 1 or 0; wants_Pet true becomes "1".
     */
    public int boolToInt(boolean bool) {
        return bool ? 1 : 0;
    }





    /**
     * Contract the host activity must implement for onAttach to succeed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Returning true consumes marker taps, so the map neither shows an info window nor centres on
     * the tapped taxi marker.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return true;
    }

    /**
     * Built in onStart only while booting, and passed there to requestLocationUpdates and
     * removeLocationUpdates.
     */
    LocationCallback mLocationCallback;
     boolean stop_handler = false; // set once a location fix arrives, so the GPS timeout alert is skipped


    /**
     * Requests fine location through the activity if it is missing, then queries the last known
     * location. The success listener ignores a null result, for example when no fix is cached;
     * otherwise it stores the position and centres the map at zoom 18.
     */
    private void fetchLastLocation() {

        if (ActivityCompat.checkSelfPermission(
                getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    REQUEST_CODE);
        }

        Task<Location> task = fusedLocationProviderClient.getLastLocation();
        task.addOnSuccessListener(new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(Location location) {
                if (location != null) {
                    GlobalObject.setCurrentLatitude(location.getLatitude());
                    GlobalObject.setCurrentLongitude(location.getLongitude());
                    LatLng latLng = new LatLng(GlobalObject.getCurrentLatitude(), GlobalObject.getCurrentLongitude());
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,18));

                }
            }
        });
    }


    /**
     * Stores the map and registers this fragment for marker, my-location and camera events. It
     * makes a map tap zoom in by one level and hands over to enableMyLocation. Any exception
     * during setup is swallowed, leaving the map configured only up to that point.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        try {
            mMap = googleMap;

            mMap.setOnMarkerClickListener(this);

                try {
                    // Throws SecurityException without location permission; catching it lets the
                    // rest of the setup continue, and enableMyLocation then requests the
                    // permission.
                    mMap.setMyLocationEnabled(true);
                } catch (SecurityException e) {
                }


                mMap.setOnMyLocationButtonClickListener(this);
                mMap.setOnMyLocationClickListener(this);
                mMap.setOnCameraMoveListener(this);
                mMap.setOnCameraIdleListener(this);
                mapFragment = (SupportMapFragment) getChildFragmentManager()
                        .findFragmentById(R.id.map);

                mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                    @Override

                    public void onMapClick(LatLng latLng) {
                        CameraUpdate cameraUpdate = CameraUpdateFactory.zoomIn();
                        mMap.animateCamera(cameraUpdate);
                    }
                });
                enableMyLocation();
            }catch(Exception e) {}




    }
    /**
     * With fine location granted, enables the my-location layer. Outside boot it also moves the
     * camera to the stored GlobalObject position at zoom 18; during boot, the onStart location
     * callback does the centring. Without the permission it asks through the fragment, so the
     * answer comes back to onRequestPermissionsResult.
     */
    private void enableMyLocation() {
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            if (mMap != null) {
                if (GlobalObject.isBooting()) {
                    // Access to the users current position requires the ACCESS_FINE_LOCATION permission
                    // to be granted to the application.
                    mMap.setMyLocationEnabled(true);
                }else {
                    mMap.setMyLocationEnabled(true);
                    LatLng latLng = new LatLng(GlobalObject.getCurrentLatitude(), GlobalObject.getCurrentLongitude());
                    mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 18));

                }
            }
        } else {
            // Permission to access the user current location has not yet been granted, so request it.
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_CODE);
        }
    }
    /**
     * Returning false keeps the map's default behaviour of centring the camera on the user.
     */
    @Override
    public boolean onMyLocationButtonClick() {
        return false;
    }

    @Override
    public void onMyLocationClick(@NonNull Location location) {
    }
    /**
     * For request 101, a grant of the first requested permission triggers fetchLastLocation; other
     * request codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    fetchLastLocation();
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
    /**
     * Runs whenever a camera movement ends, including programmatic moves to the user's position.
     * While no taxi call is active, it sends message 6 (UUID and camera target), whose reply
     * redraws the taxi markers, and message 18 (camera target), whose reply fills the pickup
     * address. The target is then stored as the current position in every case, so the map centre
     * becomes the pickup point for later messages.
     */
    @Override
        public void onCameraIdle() {
        CameraPosition cameraPosition = mMap.getCameraPosition();
        if (!GlobalObject.hasTaxiCallActive()) {
            new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "6" + "," + GlobalObject.getCustomerUUID() + "," + cameraPosition.target.latitude + "," + cameraPosition.target.longitude);
            new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "18" + "," + cameraPosition.target.latitude + "," + cameraPosition.target.longitude);
        }
        GlobalObject.setCurrentLatitude(cameraPosition.target.latitude);
        GlobalObject.setCurrentLongitude(cameraPosition.target.longitude);
    }

    /**
     * Replaces the activity's frame_container with the given fragment through MainActivity's
     * static fragmentManager and adds the change to the back stack, so Back returns to the
     * previous content.
     */
    public void loadFragment(Fragment fragment) {

        FragmentTransaction transaction = MainActivity.fragmentManager.beginTransaction();
        transaction.replace(R.id.frame_container, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }
    /**
     * Each instance opens a fresh socket to GlobalObject's server address, sends one message,
     * reads one line and closes. Tasks run on THREAD_POOL_EXECUTOR, so several requests, such as
     * the two from onCameraIdle, can be in flight at once, and their replies may arrive in either
     * order.
     */
    private class TcpClientTask extends AsyncTask<String, String, Boolean> {

        private boolean error = false;

        protected Boolean doInBackground(final String... message) {
            // Try-with-resources closes the socket on every path. The 5000 ms read timeout makes
            // readLine throw SocketTimeoutException, an IOException, if the server stays silent.
            try (Socket socket = new Socket(GlobalObject.getServerIP(), GlobalObject.getServerPort())) {

                String first = message[0];
                socket.setSoTimeout(5000);
                BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                BufferedWriter output = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
                // Only message[0] is written, without a trailing newline; every caller here passes
                // exactly one string.
                output.write(first);
                output.flush();
                Log.i("TcpClient", "sent: " + first);

                // publishProgress hands the reply to onProgressUpdate on the UI thread, where
                // views and the map may be touched; readLine returns null if the server closes
                // without sending a line.
                publishProgress(input.readLine());


            } catch (UnknownHostException e) {
                error = true;
                e.printStackTrace();
            } catch (IOException e) {
                error = true;
                e.printStackTrace();
            }
            // The result is always false and there is no onPostExecute, so replies reach the
            // screen only through onProgressUpdate.
            return false;
        }

        /**
         * Expects a JSON array of records, each with a string "type". Type 6 gives a taxi position
         * as "lat"/"lng" strings, type 18 an address for the pickup field, and type 13 a fare for
         * estimation_cost. Malformed JSON or a missing key is only logged, and records before the
         * failing one stay applied.
         */
        protected void onProgressUpdate(String... args) {
            super.onProgressUpdate(args);
            String buf1 = args[0];
            if (buf1 == null) {

            } else {
                try {
                    JSONArray mJsonArray = new JSONArray(buf1);
                    // The map is cleared once, at the first type-6 record. A reply with no taxis
                    // leaves the previous markers in place, while one with taxis replaces every
                    // marker on the map.
                    int first = 1;

                    for (int i = 0; i < mJsonArray.length(); i++) {
                        final JSONObject rcd = mJsonArray.getJSONObject(i);
                        String type = rcd.getString("type");
                        if (type.equals("6")) {
                            if (first == 1) {
                                first = 0;
                                mMap.clear();
                            }
                            String lat = rcd.getString("lat");
                            String lng = rcd.getString("lng");
                            String head = rcd.getString("head");
                            LatLng latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));
                            mMap.addMarker(new MarkerOptions().position(latLng)
                                    .icon(BitmapDescriptorFactory.fromBitmap(GlobalObject.bitmapDescriptorFromVector(context, R.drawable.ic_taxi_marker))));
                        }
                        if (type.equals("18")) {
                            // Commas are removed, so "Main St, 5" becomes "Main St 5"; the pickup
                            // text then adds no extra fields to the comma-separated booking
                            // message.
                            String address = rcd.getString("address").replace(",","");
                            fillStartAddressSelected(address);
                        }
                        if (type.equals("13")) {
                            String status = rcd.getString("status");
                            String cost = rcd.getString("cost");
                            String dis = rcd.getString("dis");
                            // Only the cost is shown, followed by a euro sign, for example "8.40
                            // €".
                            estimation_cost.setText(cost + " €");
                        }

                    }
                } catch (JSONException e) {
                    Log.d("Hell", e.toString());
                }
            }


        }


    }

    /**
     * Resets the screen to the same layout cancelTaxiCallYesTapped leaves: hides the taxi modal,
     * shows the search bar and snaps the options button to 140 dp and the menu to 0 height. It
     * reads resources from the passed context rather than from this fragment.
     */
    public void onBoard(Context context) {
        final Resources r = context.getResources();

        modalTaxiView.setVisibility(View.INVISIBLE);
        searchAddressLinear.setVisibility(View.VISIBLE);
        float px_hor = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 140, r.getDisplayMetrics());
        ViewGroup.LayoutParams layoutParams = optionsBtn.getLayoutParams();
        layoutParams.width = (int)px_hor;
        optionsBtn.setLayoutParams(layoutParams);
        optionsBtn.setVisibility(View.VISIBLE);
        float px_vert = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 0, r.getDisplayMetrics());
        ViewGroup.LayoutParams layoutParamsHeight = optionMenuRelative.getLayoutParams();
        layoutParamsHeight.height = (int)px_vert;
        optionMenuRelative.setLayoutParams(layoutParamsHeight);
        optionMenuRelative.setVisibility(View.VISIBLE);


    }
}
