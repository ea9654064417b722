/*
 * Runs the client app's one screen: a side drawer swaps fragments in a single container, and the
 * activity is the click target for views inside those fragments, passing most taps on to them.
 * Requests go to the server over a fresh TCP socket each time through TcpClientTask, as
 * comma-separated commands, and the one-line JSON reply is handled back on the UI thread. Push
 * messages arrive on a Pusher channel named after the customer's phone digits and go to onPushS,
 * which drives the payment dialog, boarding and taxi assignment; an assignment starts a 10-second
 * position poll. State is shared through GlobalObject's static fields and SharedPreferences, and
 * onCreate must run first because it creates the fragments, the static context and the fragment
 * manager.
 */
package com.rennofen.client.Controllers;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.AutocompleteActivity;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;
import com.onesignal.OneSignal;
import com.pusher.client.Pusher;
import com.pusher.client.PusherOptions;
import com.pusher.client.channel.Channel;
import com.pusher.client.channel.PusherEvent;
import com.pusher.client.channel.SubscriptionEventListener;
import com.pusher.client.connection.ConnectionEventListener;
import com.pusher.client.connection.ConnectionState;
import com.pusher.client.connection.ConnectionStateChange;
import com.rennofen.client.Fragments.AddressesFragment;
import com.rennofen.client.Fragments.CardFragment;
import com.rennofen.client.Fragments.ContactFragment;
import com.rennofen.client.Fragments.LoginFragment;
import com.rennofen.client.Fragments.MapFragment;
import com.rennofen.client.Fragments.PayFragment;
import com.rennofen.client.Fragments.RegisterFragment;
import com.rennofen.client.Fragments.TermsFragment;
import com.rennofen.client.Lists.SliderListAdapter;
import com.rennofen.client.BuildConfig;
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
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends FragmentActivity implements AdapterView.OnItemClickListener,
		MapFragment.OnFragmentInteractionListener
{
	/**
	 * Last trimmed push message handled by onPushS; an identical message that arrives before the
	 * 10-second reset is dropped.
	 */
	private String LastRecMessage = "";
	/**
	 * Application context kept statically so toasts and SharedPreferences work from callbacks that
	 * have no activity reference.
	 */
	static Context context;
	/**
	 * Payment dialog created by the CardPay= branch of onPushS; payButtonTapped and the
	 * CardPayedComplete= branch dismiss it.
	 */
	public static Dialog payDialogue;
	/**
	 * Request codes for the Places autocomplete screens: 1 fills the pickup address, 2 the
	 * destination and 3 a saved address. onActivityResult tells the results apart by these codes.
	 */
	private static int AUTOCOMPLETE_REQUEST_CODE = 1;
	private static int AUTOCOMPLETE_REQUEST_CODE_2 = 2;
	private static int AUTOCOMPLETE_REQUEST_CODE_3 = 3;

	/**
	 * Set in onCreate and used by every navigation method to clear the back stack before loading a
	 * fragment.
	 */
	public static FragmentManager fragmentManager;

	/**
	 * Each fragment instance is created once in onCreate and reused. The isVisible checks before
	 * navigation stop a fragment that is already showing from being loaded again.
	 */
	protected MapFragment mapFragment;
	protected RegisterFragment registerFragment;
	protected LoginFragment loginFragment;
	protected ContactFragment contactFragment;
	protected AddressesFragment addressesFragment;
	protected CardFragment cardFragment;
	protected PayFragment payFragment;
	protected TermsFragment termsFragment;

	private DrawerLayout mDrawer;
	private RelativeLayout mainContent;
	protected SliderListAdapter leftListAdapter;
	public ListView menuListView;
	/**
	 * Window in milliseconds within which a second back press on the map screen closes the app.
	 */
	private static final int TIME_INTERVAL = 2000;
	/**
	 * Time of the last back press on the map. It starts at 0, so the first press can only show the
	 * toast.
	 */
	private long mBackPressed;
	/**
	 * Polls the assigned taxi's position every 10 s once a taxi is assigned. The OnBoard= and
	 * not-found paths of onPushS cancel it.
	 */
	public static Timer timerpos;
	/**
	 * Fires ReloadLastCall. Because ReloadLastCall cancels this timer, it runs only once.
	 */
	public Timer timer;
	/**
	 * Single shared Pusher connection. It is disconnected before a new one is created, so only the
	 * latest subscription stays live.
	 */
	static Pusher pusher;
	/**
	 * Every navigation path clears the back stack and then adds one entry, so a count of 1 means
	 * the user is on a root screen and returnHome runs; otherwise the top entry is popped.
	 */
	@Override
	public void onBackPressed()
	{
		if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
			returnHome();
		} else {
			getSupportFragmentManager().popBackStack();
		}

		// Double press to exit on the map: a press at t=0 sets mBackPressed and shows the toast,
		// and a second press at t=1500 passes 0+2000 > 1500, so the process exits. A second press
		// at t=2500 only shows the toast again.
		if(mapFragment.isVisible()) {
			if (mBackPressed + TIME_INTERVAL > System.currentTimeMillis()) {
				super.onBackPressed();
				System.exit(0);
				return;
			} else { Toast.makeText(getBaseContext(), getString(R.string.close_app), Toast.LENGTH_SHORT).show(); }
			mBackPressed = System.currentTimeMillis();
		}
	}


	/**
	 * Leaves the map as it is if it is already showing; otherwise clears the whole back stack and
	 * shows the map as the only entry.
	 */
	public void returnHome() {
		if (mapFragment != null && mapFragment.isVisible()) {
			return;
		}
		fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
		loadFragment(mapFragment);
	}

	/**
	 * Asks the server about the customer's last call, using the stored phone and UUID.
	 */
	private void ReloadLastCall()
	{
		// Cancelling from inside the timer's own task stops it after this first run, so the
		// 50-second repeat never fires.
		timer.cancel();
		timer.purge();
		// Setting this flag lets the generic branch of onPushS read the next push as a taxi
		// assignment.
		GlobalObject.set_waitAnswer(true);
		// Command 15 as "15,phone,uuid". TcpClientTask sends it on a pool thread.
		new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "15," + GlobalObject.getCustomerPhone() + "," + GlobalObject.getCustomerUUID());
	}

	/**
	 * Builds the drawer and menu, creates all fragments, shows the map, sets up Places and, if a
	 * customer UUID is stored, restores the logged-in state and the push subscription. It then
	 * schedules the last-call reload and registers the OneSignal external id.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.main_activity);
		context = getApplicationContext();

		mDrawer = findViewById( R.id.drawer_layout );
		// Moves the main content along with the drawer: a 300 px drawer at slideOffset 0.5 shifts
		// the content 150 px.
		mDrawer.addDrawerListener( new DrawerLayout.DrawerListener() {
			@Override public void onDrawerSlide( View drawerView, float slideOffset ) {
				float slideX =  drawerView.getWidth() * slideOffset;
				mainContent.setTranslationX(slideX);
			}

			@Override public void onDrawerOpened( View drawerView ) { }

			@Override public void onDrawerClosed( View drawerView ) { }

			@Override public void onDrawerStateChanged( int newState ) { }
		});
		mainContent = findViewById(R.id.main_content);

		menuListView = findViewById(R.id.menu_List);
		menuListView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorWhite));
		menuListView.setOnItemClickListener(this);
		menuListView.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
		menuListView.setDivider(ContextCompat.getDrawable(this, android.R.color.transparent));
		// Menu items come from getSliderOptions, so this first adapter shows the logged-out list
		// until authentication is restored below.
		leftListAdapter = new SliderListAdapter(this,this,getSliderOptions());
		menuListView.setAdapter(leftListAdapter);

		// Must be set before any navigation helper runs, because they use this static field.
		fragmentManager = getSupportFragmentManager();

		mapFragment = new MapFragment();
		registerFragment = new RegisterFragment();
		loginFragment = new LoginFragment();
		contactFragment = new ContactFragment();
		addressesFragment = new AddressesFragment();
		cardFragment = new CardFragment();
		payFragment = new PayFragment();
		termsFragment = new TermsFragment();

		// The map is the first back-stack entry, which is what onBackPressed's count check relies
		// on.
		loadFragment(mapFragment);

		// Check whether the user has granted your app the POST_NOTIFICATIONS permission.
		// If the app doesn't currently have access, request the permission.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
					PackageManager.PERMISSION_GRANTED) {
				// Request code 101 is used for the notification permission here and in the
				// logged-in block below.
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
			}
		}

		// Places must be initialised before any Autocomplete intent is built in the search
		// handlers.
		if (!Places.isInitialized()) {
			Places.initialize(MainActivity.this, getString(R.string.google_maps_key), Locale.US);
		}

		// A non-empty stored UUID counts as a logged-in customer, so the menu is rebuilt with the
		// authenticated options.
		if(!GlobalObject.getCustomerUUID().equals(""))
		{
			GlobalObject.setAuthenticated(true);
			leftListAdapter =  new SliderListAdapter(context,this,getSliderOptions());
			menuListView.setAdapter(leftListAdapter);

			// On Android 13 and later the push channel is created here only when notification
			// permission is already granted; older versions always create it.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=  PackageManager.PERMISSION_GRANTED)
				{
					ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, 101);
				}
				else
				{
					createChannel();
				}
			}
			else
			{
				createChannel();
			}
		}

		//--------------- reload last call getCallId if Exist-----//

		timer = new Timer();
		// First run after 3 s; see ReloadLastCall for why there is no repeat.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				ReloadLastCall();
			}
		}, 3000,50000);



		// Links this device to GlobalObject's external user id in OneSignal. Both outcomes are
		// only logged.
		OneSignal.setExternalUserId(GlobalObject.getexternalUserId(), new OneSignal.OSExternalUserIdUpdateCompletionHandler() {
			@Override
			public void onSuccess(JSONObject results) {
				OneSignal.onesignalLog(OneSignal.LOG_LEVEL.VERBOSE, "Set external user id done with results: " + results.toString());

				try {
					// The push result is read only when the response has a "push" object with a
					// "success" key; any other shape is skipped, and a JSON error is only printed.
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
	}

	/**
	 * Opens the Pusher connection on GlobalObject's host and port without TLS and subscribes to
	 * the customer's phone channel. Events named "my-event" are passed to onPushS.
	 */
	public void createChannel( ) {
		PusherOptions options = new PusherOptions();
		options.setCluster("eu");
		options.setHost(GlobalObject.getPushHost());
		options.setWsPort(GlobalObject.getPushPort());
		options.setUseTLS(false);

		// Disconnecting the earlier instance keeps a repeated call from leaving two live
		// connections, each delivering events.
		if (pusher != null)
		{
			pusher.disconnect();
		}
		pusher = new Pusher("YOUR_PUSHER_APP_KEY", options);

		pusher.connect(new ConnectionEventListener() {
			@Override
			public void onConnectionStateChange(ConnectionStateChange change) {
				Log.i("Pusher", "State changed from " + change.getPreviousState() +
						" to " + change.getCurrentState());
			}

			@Override
			public void onError(String message, String code, Exception e) {
				Log.i("Pusher", "There was a problem connecting! " +
						"\ncode: " + code +
						"\nmessage: " + message +
						"\nException: " + e
				);
			}
		}, ConnectionState.ALL);

		// The channel name is the phone with every non-digit removed, so "+30 691-234" becomes
		// "30691234". It must match the channel the server publishes to.
		String channelName= GlobalObject.getCustomerPhone().replaceAll("[\\D]", "");

		Channel channel1 = pusher.subscribe(channelName);


		SubscriptionEventListener subscriptionEventListener=new SubscriptionEventListener() {
			@Override
			public void onEvent(PusherEvent event) {
				Log.i("Pusher", "Received event with data: " + event.toString());
				Log.i("Pusher", event.getData());

				JSONObject json1 = null;
				String job="";
				try {
					// The event data must be a JSON object with a string "message"; otherwise the
					// exception is printed and the event is ignored.
					json1 = new JSONObject(event.getData());
					job=json1.getString("message");
					Log.i("Pusher", job);
					onPushS(job);
				} catch (JSONException e) {
					e.printStackTrace();
				}

			}
		};

		// Binding happens after subscribe; only events with this exact name reach the listener.
		channel1.bind("my-event", subscriptionEventListener);
	}

	/**
	 * The View parameter matches the signature Android requires for layout onClick handlers.
	 */
	public void onUserTappedProvidePrivacyConsent(View view) {
		// Grants OneSignal the user's privacy consent.
		OneSignal.provideUserConsent(true);
	}

	/**
	 * The order of each array defines what each position means in onItemClick, so the arrays and
	 * that method must change together.
	 */
	private String[] getSliderOptions()
	{
		return GlobalObject.isAuthenticated() ? getResources().getStringArray(R.array.side_menu_authenticated) : getResources().getStringArray(R.array.side_menu_no_authenticated);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/**
	 * Ending the process when the activity is finishing also ends the static Pusher connection and
	 * timers.
	 */
	@Override
	protected void onDestroy()
	{
		if (isFinishing())
		{
			System.exit(0);
		}
		super.onDestroy();
	}

	public void menuTapped(View view)
	{
		mDrawer.openDrawer( Gravity.START );
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The home button opens the drawer in the same way as menuTapped.
		if(item.getItemId() == android.R.id.home )
		{
			mDrawer.openDrawer( Gravity.START );
			return true;
		}
		else
		{
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Same steps as returnHome: skip if the map is showing, else clear the stack and load the map.
	 */
	public void load_map_fragment()
	{
		if (mapFragment != null && mapFragment.isVisible()) {
			return;
		}
		fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
		loadFragment(mapFragment);
	}

	/**
	 * Logged in, positions 0 to 4 are map, addresses, contact, terms and logout. Logged out, they
	 * are map, register, login, contact and terms. Every branch first closes the drawer and skips
	 * loading if the target is already visible.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		mDrawer.closeDrawer(Gravity.START);

		if( position == 0 )
		{
			if (mapFragment != null && mapFragment.isVisible()) {
				return;
			}
			// Popping inclusively from null empties the back stack, so after loadFragment the
			// stack holds just the new screen.
			fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
			loadFragment(mapFragment);
		}
		else if( position == 1 )
		{
			if(GlobalObject.isAuthenticated())
			{
				if (addressesFragment != null && addressesFragment.isVisible()) {
					return;
				}
				fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
				loadFragment(addressesFragment);
			}
			else
			{
				if (registerFragment != null && registerFragment.isVisible()) {
					return;
				}
				fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
				loadFragment(registerFragment);
			}
		}
		else if( position == 2 )
		{
			if(GlobalObject.isAuthenticated())
			{
				if (contactFragment != null && contactFragment.isVisible()) {
					return;
				}
				fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
				loadFragment(contactFragment);
			}
			else
			{
				if (loginFragment != null && loginFragment.isVisible()) {
					return;
				}
				fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
				loadFragment(loginFragment);
			}
		}
		else if( position == 3 )
		{
			if(GlobalObject.isAuthenticated())
			{
				if (termsFragment != null && termsFragment.isVisible()) {
					return;
				}
				fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
				loadFragment(termsFragment);
			}
			else
			{
				if (contactFragment != null && contactFragment.isVisible()) {
					return;
				}
				fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
				loadFragment(contactFragment);
			}
		}
		else if( position == 4 )
		{
			if(GlobalObject.isAuthenticated())
			{
				if(GlobalObject.isAuthenticated())
				{
					// Logout clears the in-memory flag and UUID and blanks the stored uuid, name
					// and phone. commit writes them synchronously, so the next launch starts
					// logged out.
					GlobalObject.setAuthenticated(false);
					GlobalObject.setCustomerUUID("");

					GlobalObject.settings = context.getSharedPreferences(GlobalObject.getPREFS_NAME(), Context.MODE_PRIVATE);
					GlobalObject.editor = GlobalObject.settings.edit();
					GlobalObject.editor.putString("uuid", "");
					GlobalObject.editor.putString("name", "");
					GlobalObject.editor.putString("phone", "");
					GlobalObject.editor.commit();

					// The menu is rebuilt so it shows the logged-out options.
					leftListAdapter =  new SliderListAdapter(this, this, getSliderOptions());
					menuListView.setAdapter(leftListAdapter);

					if (mapFragment != null && mapFragment.isVisible())
					{
						return;
					}
					fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
					loadFragment(mapFragment);
				}
			}
			else
			{
				if (termsFragment != null && termsFragment.isVisible()) {
					return;
				}
				fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
				loadFragment(termsFragment);
			}
		}
	}



	/*
	 * S E A R C H - A D R E S S - M A P - F R A G M E N T
	 * */

	synchronized public void searchAddressTapped(View view)
	{
		// Set the fields to specify which types of place data to
		// return after the user has made a selection.
		List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);

		// Pickup search results are limited to Greece and return only id, name and coordinates.
		List<String> countries = Arrays.asList("GR");

		// Start the autocomplete intent.
		Intent intent = new Autocomplete.IntentBuilder(
				AutocompleteActivityMode.FULLSCREEN, fields).setCountries(countries)
				.build(this);
		// The result comes back to onActivityResult under code 1.
		startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE);
	}
	synchronized public void destinationAddressTapped(View view)
	{
		// Set the fields to specify which types of place data to
		// return after the user has made a selection.
		List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);
		List<String> countries = Arrays.asList("GR");
		// Start the autocomplete intent.
		Intent intent = new Autocomplete.IntentBuilder(
				AutocompleteActivityMode.FULLSCREEN, fields).setCountries(countries)
				.build(this);
		// Same search as the pickup, returned under code 2 as the destination.
		startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE_2);
	}

	/**
	 * Sends each autocomplete result to the screen that asked for it. Each handled code returns
	 * before super, so only other codes reach the default handling. Any exception here, such as a
	 * place without coordinates, is caught and nothing changes.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		try {
			if (requestCode == AUTOCOMPLETE_REQUEST_CODE) {
				if (resultCode == RESULT_OK) {
					Place place = Autocomplete.getPlaceFromIntent(data);
					if (mapFragment != null) {
						mapFragment.fillStartAddressSelected(place.getName());
						GlobalObject.setCurrentLatitude(place.getLatLng().latitude);
						GlobalObject.setCurrentLongitude(place.getLatLng().longitude);
						// The pickup becomes the current position and the camera zooms to level 18
						// on it.
						mapFragment.mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(place.getLatLng(), 18));
					}
				} else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
					Status status = Autocomplete.getStatusFromIntent(data);
				}
				return;
			} else if (requestCode == AUTOCOMPLETE_REQUEST_CODE_2) {
				if (resultCode == RESULT_OK) {
					Place place = Autocomplete.getPlaceFromIntent(data);
					if (mapFragment != null) {
						// The destination name and coordinates go straight to the map fragment,
						// and the keyboard the search left open is hidden.
						mapFragment.fillDestinationAddressSelected(place.getName(), place.getLatLng().latitude,place.getLatLng().longitude);
					}
					GlobalObject.hideSoftKeyboard(this);

				} else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
					Status status = Autocomplete.getStatusFromIntent(data);
				}
				return;
			} else if (requestCode == AUTOCOMPLETE_REQUEST_CODE_3) {
				if (resultCode == RESULT_OK) {
					Place place = Autocomplete.getPlaceFromIntent(data);
					if (addressesFragment != null) {
						// The coordinates are stored in GlobalObject before setNewAddress, so the
						// fragment can read them when it takes the name.
						GlobalObject.setAddressLatitude(place.getLatLng().latitude);
						GlobalObject.setAddressLongitude(place.getLatLng().longitude);
						addressesFragment.setNewAddress(place.getName());
					}
				} else if (resultCode == AutocompleteActivity.RESULT_ERROR) {
					Status status = Autocomplete.getStatusFromIntent(data);
				}
				return;
			}

			super.onActivityResult(requestCode, resultCode, data);
		}catch(Exception e)
		{

		}
	}

	/*
	 * S E A R C H - A D R E S S - M A P - F R A G M E N T -- E N D
	 * */


	/*
	 * L O G I N - F R A G M E N T
	 * */

	synchronized public void loginTapped(View view)
	{
		// Both phone and password must be non-empty; otherwise a toast is shown for 5 s and
		// nothing is sent.
		if(loginFragment.mobile_edit_text.getText().toString().length() == 0 || loginFragment.password_edit_text.getText().toString().length() == 0)
		{
			ToastExpander.showFor(Toast.makeText(context,"Παρακαλώ εισάγετε το Τηλέφωνο και τον Κωδικό σας",Toast.LENGTH_SHORT),5000);
		}else
		{
			try
			{
				// Command 10 as "10," + country code + mobile + "," + password, for example code
				// "30", mobile "6912345678" and password "pw" give "10,306912345678,pw". The reply
				// is handled as type "10" in onProgressUpdate.
				new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "10," + loginFragment.phoneCode.getText().toString() +loginFragment.mobile_edit_text.getText().toString() + "," + loginFragment.password_edit_text.getText().toString());
			}catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Forwards to the login fragment when it exists.
	 */
	synchronized public void forgotPasswordTapped(View view)
	{
		if (loginFragment != null) {
			loginFragment.forgotPasswordTapped(view);
		}
	}

	/*
	 * L O G I N - F R A G M E N T -- E N D
	 * */

	/*
	 * R E G I S T E R - F R A G M E N T
	 * */

	synchronized public void goRegisterTapped(View view)
	{
		// Switches to registration unless it is already showing.
		if (registerFragment != null && registerFragment.isVisible())
		{
			return;
		}
		fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
		loadFragment(registerFragment);
	}

	/**
	 * Passes the country picker tap to whichever of login or register is visible; if neither is,
	 * the tap does nothing.
	 */
	public void countryButtonTapped(View view)
	{
		if (loginFragment != null && loginFragment.isVisible()) {
			loginFragment.countryButtonTapped(view);
		}else if(registerFragment != null && registerFragment.isVisible())
		{
			registerFragment.countryButtonTapped(view);
		}

	}
	public void countryCodeBackTapped(View view)
	{
		if (loginFragment != null && loginFragment.isVisible()) {
			loginFragment.countryCodeBackTapped(view);
		 }else if (registerFragment != null && registerFragment.isVisible())
		{
			registerFragment.countryCodeBackTapped(view);
		}
	}

	synchronized public void registerTapped(View view)
	{
		// The name needs at least 2 characters and the mobile at least 10; the first rule that
		// fails shows its toast and stops.
		if(RegisterFragment.name_text.getEditableText().length() < 2)
		{
			ToastExpander.showFor(Toast.makeText(context,"Προσοχή!!.Το όνομα να είναι πάνω απο 2 χαρακτήρες",Toast.LENGTH_SHORT),5000);
		}
		else if(RegisterFragment.mobile_text.getEditableText().length() < 10 )
		{
			ToastExpander.showFor(Toast.makeText(context,"Προσοχή!!.Το τηλέφωνο  να είναι 10 χαρακτήρες",Toast.LENGTH_SHORT),5000);
		}

		else
		{
			try
			{
				// Copies phone and code into LoginFragment's static fields before sending.
				LoginFragment.login_phone = RegisterFragment.mobile_text.getEditableText().toString();
				LoginFragment.login_phone_code = RegisterFragment.phoneCode.getText().toString();
				// Command 8 as "8,name,code+mobile". A "yes" reply of type "8" moves to the login
				// screen.
				new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "8," + RegisterFragment.name_text.getEditableText().toString() + "," + RegisterFragment.phoneCode.getText() + RegisterFragment.mobile_text.getEditableText().toString());
			}catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	synchronized public void goLoginTapped(View view)
	{
		// Switches to login unless it is already showing.
		if (loginFragment != null && loginFragment.isVisible())
		{
			return;
		}

		fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
		loadFragment(loginFragment);
	}

	/*
	 * R E G I S T E R - F R A G M E N T -- E N D
	 * */

	synchronized public void optionsTapped(View view)
	{
		// These handlers only forward to the map fragment, and do nothing before it exists.
		if (mapFragment != null) {
			mapFragment.optionsTapped(view);
		}
	}

	synchronized public void closeMenuTapped(View view)
	{
		if (mapFragment != null) {
			mapFragment.closeMenuTapped(view);
		}
	}

	synchronized public void petOptionTapped(View view)
	{
		if (mapFragment != null) {
			mapFragment.petOptionTapped(view);
		}
	}

	synchronized public void creditOptionTapped(View view)
	{
		if (mapFragment != null) {
			mapFragment.creditOptionTapped(view);
		}
	}

	synchronized public void garageOptionTapped(View view)
	{
		if (mapFragment != null) {
			mapFragment.garageOptionTapped(view);
		}
	}


	synchronized public void taxiNowTapped(View v)
	{

		// On the map the tap is forwarded at once. From the addresses screen the map is loaded
		// first, and the call waits, because the fragment transaction commits asynchronously and
		// the map views are not ready right away.
		if (mapFragment != null && mapFragment.isVisible()) {
			mapFragment.taxiNowTapped(v);
		}else if (addressesFragment != null && addressesFragment.isVisible()) {
			fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
			loadFragment(mapFragment);
			// The 1500 ms delay gives the newly loaded map time to build its views before
			// taxiNowTapped uses them.
			new android.os.Handler(Looper.getMainLooper()).postDelayed(
					new Runnable() {
						public void run() {
							mapFragment.taxiNowTapped(v);
						}
					},
					1500);
		}
	}

	/**
	 * Like taxiNowTapped but opens the options panel. From the addresses screen it also centres on
	 * the saved address.
	 */
	synchronized public void taxiNowTappe(View v)
	{

		if (mapFragment != null && mapFragment.isVisible()) {
			mapFragment.optionsTapped(v);
		}else if (addressesFragment != null && addressesFragment.isVisible()) {
			fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
			loadFragment(mapFragment);
			new android.os.Handler(Looper.getMainLooper()).postDelayed(
					new Runnable() {
						public void run() {

							// The saved address becomes the current position, and the camera zooms
							// to level 17 there before the options open, 1 s after the map is
							// loaded.
							GlobalObject.setCurrentLatitude(GlobalObject.getAddressLatitude());
							GlobalObject.setCurrentLongitude(GlobalObject.getAddressLongitude());
							mapFragment.mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(GlobalObject.getAddressLatitude(),GlobalObject.getAddressLongitude()), 17));


							mapFragment.optionsTapped(v);
						}
					},
					1000);
		}
	}

	synchronized public void cancelSearchTapped(View view)
	{
		if (mapFragment != null) {
			mapFragment.cancelSearchTapped(view);
		}
	}

	synchronized public void cancelBookedTapped(View view)
	{
		if (mapFragment != null) {
			mapFragment.cancelBookedTapped(view);
		}
	}

	synchronized public void cancelTaxiCallYesTapped(View view)
	{
		if (mapFragment != null) {
			mapFragment.cancelTaxiCallYesTapped(view);
		}
	}

	synchronized public void cancelTaxiCallNoTapped(View view)
	{
		if (mapFragment != null) {
			mapFragment.cancelTaxiCallNoTapped(view);
		}
	}

	synchronized public void confirmTaxiCallYesTapped(View view)
	{
		if (mapFragment != null) {
			mapFragment.confirmTaxiCallYesTapped(view);
		}
	}

	synchronized public void confirmTaxiCallNoTapped(View view)
	{
		if (mapFragment != null) {
			mapFragment.confirmTaxiCallNoTapped(view);
		}
	}



	/**
	 * Shares a text with the recommendation string and the app's Play Store link, built from the
	 * application id.
	 */
	public void shareTapped(View view)
	{
		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("text/plain");
		sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "rennofen");
		String shareMessage= "\n "+getResources().getString(R.string.recomended)+"\n\n";
		String newString = "https://play.google.com/store/apps/details?id=" + BuildConfig.APPLICATION_ID + "\n\n" ;
		shareMessage=shareMessage+newString;
		sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
		startActivity(Intent.createChooser(sharingIntent, "choose one"));
	}

	/*
	 * F O R E V E R
	 * */

	synchronized public void addCardTapped(View view)
	{
		// Closes the drawer first, since this can be tapped from the menu.
		mDrawer.closeDrawer(Gravity.START);
		if (cardFragment != null && cardFragment.isVisible()) {
			return;
		}
		fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
		loadFragment(cardFragment);
	}

	synchronized public void searchNewCardTapped(View view)
	{
		// Set the fields to specify which types of place data to
		// return after the user has made a selection.
		List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);

		// Start the autocomplete intent.
		Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields).build(this);

		// No country filter here, unlike the pickup and destination searches; the result comes
		// back under code 3.
		startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE_3);
	}

	/*
	 * F O R E V E R
	 * */

	/*
	 * A D D R E S S E S - C O N T A C T S
	 * */

	synchronized public void addAddressTapped(View view)
	{
		// Address handlers forward to the addresses fragment and do nothing before it exists.
		if (addressesFragment != null) {
			addressesFragment.addAddressTapped(view);
		}
	}

	synchronized public void closeAddressModalTapped(View view)
	{
		if (addressesFragment != null) {
			addressesFragment.closeAddressModalTapped(view);
		}
	}

	synchronized public void searchNewAddressTapped(View view)
	{
		// Set the fields to specify which types of place data to
		// return after the user has made a selection.
		List<Place.Field> fields = Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.LAT_LNG);

		// Start the autocomplete intent.
		Intent intent = new Autocomplete.IntentBuilder(AutocompleteActivityMode.FULLSCREEN, fields).build(this);

		// Same request code as searchNewCardTapped, so both results go to the addresses fragment.
		startActivityForResult(intent, AUTOCOMPLETE_REQUEST_CODE_3);
	}

	synchronized public void saveAddressTapped(View view)
	{
		if (addressesFragment != null) {
			addressesFragment.saveAddressTapped(view);
		}
	}

	synchronized public void deleteAddressTapped(View view)
	{
		if (addressesFragment != null) {
			addressesFragment.deleteAddressTapped(view);
		}
	}

	/*
	 * A D D R E S S E S - C O N T A C T S -- E N D
	 * */

	public void loadFragment(Fragment fragment)
	{
		// Replaces the container's content and records the change on the back stack. commit is
		// asynchronous, so the new fragment's views are not there when this returns.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.replace(R.id.frame_container, fragment);
		transaction.addToBackStack(null);
		transaction.commit();
	}
	public void removeFragment(Fragment fragment)
	{
		// Not added to the back stack, so back does not undo it.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.remove(fragment);
		transaction.commit();
	}

	public void addFragment(Fragment fragment)
	{
		// Adds on top of the container's current content, without a back-stack entry.
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.add(R.id.frame_container, fragment);
		transaction.commit();
	}

	/*
	 * P A Y-F r a g m e n t
	 ---------------------- */
	public void payButtonTapped(View view)
	{
		// Moves from the payment dialog to the pay screen.
		if (payFragment != null && payFragment.isVisible())
		{
			return;
		}
		// payDialogue must already exist, created by a CardPay= push; it is dismissed before
		// navigating so it does not cover the pay screen.
		payDialogue.dismiss();
		fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
		loadFragment(payFragment);
	}
	/*
	 * P A Y-F r a g m e n t - E N D
	 ---------------------- */

	/*
	 * Push-Notifications R E P L Y-F r a g m e n t
	 ---------------------- */
	public void onPushS(final String responseS)
	{
		// Schedules a clear of LastRecMessage 10 s after each message. For example, message A at
		// t=0 runs, A again at t=5 is dropped, and after the clear at t=10 a new A is handled
		// again.
		MainActivity.this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				new Handler().postDelayed(new Runnable() {

					@Override
					public void run() {

						LastRecMessage = "";
					}
				}, 10000);
			}
		});

		Log.d("NoticeLog",responseS.trim());


		// Duplicate check on the trimmed text. The message types below are told apart by
		// substring, and a message with none of the markers falls to the final branch.
		if(LastRecMessage.equals(responseS.trim()))
		{
			return;
		}
		else LastRecMessage = responseS.trim();

        // Payment request: shows a dialog with the amount, flags that payment is pending and saves
        // both to preferences.
        if(responseS.trim().contains("CardPay="))
        {
			MainActivity.this.runOnUiThread(new Runnable()
            {
                public void run()
                {
                    payDialogue = new Dialog(MainActivity.this,R.style.AppTheme);
                    payDialogue.getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(100, 0, 0, 0)));
                    payDialogue.setContentView(R.layout.pay_dialog);
                    // The dialog cannot be cancelled, so only payButtonTapped or a
                    // CardPayedComplete= push closes it.
                    payDialogue.setCancelable(false);
                    TextView texti = payDialogue.findViewById(R.id.pay_amount);
					String value=responseS.trim().replace("CardPay=", "");
                    // The regex strips leading zeros but keeps a lone final zero, so "0012.50"
                    // shows as "12.50" and "000" as "0".
                    texti.setText(texti.getText()+ " "+value.replaceFirst("^0+(?!$)", "")+" €");
					GlobalObject.setPay_amount(value.replaceFirst("^0+(?!$)", ""));
					GlobalObject.set_to_pay(true);
					GlobalObject.settings = context.getSharedPreferences(GlobalObject.getPREFS_NAME(), Context.MODE_PRIVATE);
					GlobalObject.editor = GlobalObject.settings.edit();
					// The saved amount is the raw value with its leading zeros, while GlobalObject
					// holds the stripped one.
					GlobalObject.editor.putString("pay_amount", value);
					GlobalObject.editor.putString("to_pay", "true");
					GlobalObject.editor.commit();
                    payDialogue.create();
                    payDialogue.show();
                }
            });

        }
        else if (responseS.trim().contains("CardPayedComplete="))
		{
			// Payment done: clears the amount, the pending flag and the active call, both in
			// memory and in preferences, then closes the dialog.
			MainActivity.this.runOnUiThread(new Runnable()
            {
					public void run()
					{
						GlobalObject.setPay_amount("0");
						GlobalObject.set_to_pay(false);
						GlobalObject.setTaxiCall(false);
						GlobalObject.settings = context.getSharedPreferences(GlobalObject.getPREFS_NAME(), Context.MODE_PRIVATE);
						GlobalObject.editor = GlobalObject.settings.edit();
						GlobalObject.editor.putString("pay_amount", "0");
						GlobalObject.editor.putString("to_pay", "false");
						GlobalObject.editor.commit();
						// The dialog may never have been created, so a failure to dismiss it is
						// ignored.
						try
						{
							payDialogue.dismiss();
						}catch(Exception e)
						{

						}
					}
            });
		}
		else if (responseS.trim().contains("OnBoard="))
		{
			// Passenger boarded: ends the active call and the wait, and stops position polling.
			MainActivity.this.runOnUiThread(new Runnable()
			{
				public void run()
				{
					GlobalObject.setTaxiCall(false);
					GlobalObject.set_waitAnswer(false);
					try
					{
						// timerpos is null if no taxi was assigned, so the exception is ignored.
						timerpos.cancel();
						timerpos.purge();
					}catch(Exception e)
					{

					}
					// onBoard is called on a new MapFragment instance with the application
					// context, not on the one on screen.
					new MapFragment().onBoard(context);
				}
			});
		}
        else
		{
			MainActivity.this.runOnUiThread(new Runnable()
			{
				public void run()
				{
					try
					{
						// Any other message counts as a taxi assignment only while a call is
						// waiting for an answer; otherwise it is ignored.
						if(GlobalObject.is_waitAnswer())
						{
							// Expects at least "taxi,request". With fewer fields the index throws,
							// the outer catch drops it, and waitAnswer stays true because it is
							// cleared only after line[0] is read.
							String[] line = responseS.split(",");
							GlobalObject.setTaxiNumber(line[0]);
							GlobalObject.set_waitAnswer(false);

							String request = line[1];

							MapFragment.modal_taxi_pickupAddress.setText(MapFragment.searchAddressEdit.getText().toString());

							// The taxi field is compared with a fixed text; when it matches, the
							// else branch below resets the call instead of showing a taxi.
							if(!GlobalObject.getTaxiNumber().equals("Δεν Βρέθηκε"))
							{
								GlobalObject.set_waitAnswer(false);
								GlobalObject.setTaxiCall(true);
								// Only the part before the first '-' is shown, so "123-ABC"
								// displays as 123.
								MapFragment.taxiNumberTitle.setText(context.getString(R.string.taxi_number_title) + " " + GlobalObject.getTaxiNumber().split("\\-")[0]);

								//set amount to zero if exist before call
								GlobalObject.settings = context.getSharedPreferences(GlobalObject.getPREFS_NAME(), Context.MODE_PRIVATE);
								GlobalObject.editor = GlobalObject.settings.edit();
								GlobalObject.editor.putString("pay_amount", "0");
								GlobalObject.editor.putString("to_pay","false");
								// The assigned taxi is saved so payment can be linked to it later.
								GlobalObject.editor.putString("taxi_to_pay",GlobalObject.getTaxiNumber());
								GlobalObject.editor.commit();

								// The timer thread is named after the taxi field. The poll starts
								// at once and repeats every 10 s through TimerPosition.
								timerpos = new Timer(line[0]);
								int delay = 0;
								int interval = 10000; // repeat every 10 sec.
								timerpos.schedule(new TimerTask()
								{
									public void run()
									{
										TimerPosition();
									}
								}, delay, interval);

								// After 500 ms the taxi number view fades in over 1200 ms and the
								// search, options and modal views are hidden.
								new android.os.Handler(Looper.getMainLooper()).postDelayed(
										new Runnable() {
											public void run() {

												// Both branches show the same sequence; the one
												// below also hides the address bar and options
												// button first, for when the search panel is not on
												// screen.
												if (mapFragment.searchTaxiRelative.getVisibility() == View.VISIBLE )
												{

													Animation fade_in = new AlphaAnimation(0, 1);
													fade_in.setInterpolator(new DecelerateInterpolator());
													fade_in.setDuration(1200);

													AnimationSet animation = new AnimationSet(false);
													animation.addAnimation(fade_in);

													mapFragment.numberTaxiView.setAnimation(animation);

													mapFragment.searchTaxiRelative.setVisibility(View.INVISIBLE);
													MapFragment.optionMenuRelative.setVisibility(View.INVISIBLE);
													MapFragment.modalTaxiView.setVisibility(View.INVISIBLE);
													mapFragment.numberTaxiView.setVisibility(View.VISIBLE);

													// After 8 s the number view is swapped for the taxi
													// details modal, using the same fade.
													new android.os.Handler(Looper.getMainLooper()).postDelayed(
															new Runnable() {
																public void run() {

																	MapFragment.modalTaxiView.setAnimation(animation);
																	animation.start();

																	mapFragment.numberTaxiView.setVisibility(View.INVISIBLE);
																	MapFragment.modalTaxiView.setVisibility(View.VISIBLE);
																}
															},
															8000);


												}else
												{

													MapFragment.searchAddressLinear.setVisibility(View.INVISIBLE);
													MapFragment.optionsBtn.setVisibility(View.INVISIBLE);

													Animation fade_in = new AlphaAnimation(0, 1);
													fade_in.setInterpolator(new DecelerateInterpolator());
													fade_in.setDuration(1200);

													AnimationSet animation = new AnimationSet(false);
													animation.addAnimation(fade_in);

													mapFragment.numberTaxiView.setAnimation(animation);

													mapFragment.searchTaxiRelative.setVisibility(View.INVISIBLE);
													MapFragment.optionMenuRelative.setVisibility(View.INVISIBLE);
													MapFragment.modalTaxiView.setVisibility(View.INVISIBLE);
													mapFragment.numberTaxiView.setVisibility(View.VISIBLE);

													new android.os.Handler(Looper.getMainLooper()).postDelayed(
															new Runnable() {
																public void run() {

																	MapFragment.modalTaxiView.setAnimation(animation);
																	animation.start();

																	mapFragment.numberTaxiView.setVisibility(View.INVISIBLE);
																	MapFragment.modalTaxiView.setVisibility(View.VISIBLE);
																}
															},
															8000);


												}

											}
										},
										500);
							}
							else
							{
								// No taxi found: the pending payment is cleared and the wait ends.
								GlobalObject.settings = context.getSharedPreferences(GlobalObject.getPREFS_NAME(), Context.MODE_PRIVATE);
								GlobalObject.editor = GlobalObject.settings.edit();
								GlobalObject.editor.putString("pay_amount", "0");
								GlobalObject.editor.putString("to_pay","false");
								GlobalObject.editor.commit();

								GlobalObject.set_waitAnswer(false);

								// After 1 s a toast is shown, and if the search panel is still up,
								// the call state is reset and polling stopped.
								new android.os.Handler(Looper.getMainLooper()).postDelayed(
										new Runnable() {
											public void run() {
												ToastExpander.showFor(Toast.makeText(context,  "Δεν Βρέθηκε. Δοκιμάστε σε λίγο", Toast.LENGTH_SHORT), 5000);

												if (mapFragment.searchTaxiRelative.getVisibility() == View.VISIBLE )
												{
													mapFragment.searchTaxiRelative.setVisibility(View.INVISIBLE);
													MapFragment.optionMenuRelative.setVisibility(View.INVISIBLE);
													MapFragment.modalTaxiView.setVisibility(View.INVISIBLE);
													GlobalObject.setTaxiCall(false);
													GlobalObject.set_waitAnswer(false);
													try
													{
														timerpos.cancel();
														timerpos.purge();
													}catch(Exception e)
													{

													}
													new MapFragment().onBoard(context);
												}
											}
										}, 1000);
							}
						}
					}catch(Exception e)
					{
					}
				}
			});
		}
	}

	/**
	 * Called from timerpos's background thread. It moves to the UI thread before starting the
	 * AsyncTask, which Android requires to be started on the main thread.
	 */
	public void TimerPosition()
	{
		MainActivity.this.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if(GlobalObject.hasTaxiCallActive())
				{
					// Command 3 as "3,callid,taxi,lat,lng," with a trailing comma; it is sent only
					// while a taxi call is active. The reply is handled as type "3".
					new TcpClientTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "3," + GlobalObject.getCallid() + "," + GlobalObject.getTaxiNumber() + "," + GlobalObject.getCurrentLatitude() + "," + GlobalObject.getCurrentLongitude() + ",");
				}
			}
		});
	}
	/*
	 * Push-Notification R E P L Y-F r a g m e n t - E N D
	 ---------------------- */

	public class TcpClientTask extends AsyncTask<String, String, Boolean>
	{
		/**
		 * Set on connection or I/O failure.
		 */
		private boolean error = false;

		/**
		 * Opens a new socket for every request, writes the command, reads one reply line and
		 * passes it to onProgressUpdate on the UI thread. A socket or read failure only prints the
		 * trace, so no reply is handled.
		 */
		protected Boolean doInBackground(String ... params)
		{
			try (Socket client = new Socket(GlobalObject.getServerIP(), GlobalObject.getServerPort()))
			{
				String request = params[ 0 ];
				// A read that waits more than 30 s throws and falls into the IOException catch.
				client.setSoTimeout(30000);

				BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));
				BufferedWriter out = new BufferedWriter(new OutputStreamWriter(client.getOutputStream()));

				// The request is written as it is, with no line terminator, and flushed before the
				// read.
				out.write(request);
				out.flush();

				String b = in.readLine();
				// The reply is published as progress, so it is handled on the UI thread while the
				// task's Boolean result goes unused.
				publishProgress(b);
			}
			catch(UnknownHostException e)
			{
				error = true;
				e.printStackTrace();
			}
			catch( IOException e )
			{
				error = true;
				e.printStackTrace();
			}

			// The result is false on every path.
			return false;
		}

		/**
		 * Parses the reply as a JSON array and handles each object by its "type": "10" login, "8"
		 * registration, "3" taxi position. Objects of any other type have no effect.
		 */
		protected void onProgressUpdate(String ... params)
		{
			super.onProgressUpdate(params);

			String jsonString = params[ 0 ];


			// A null line means the server closed the connection without replying.
			if(jsonString == null)
			{
				return;
			}
			Log.d("", jsonString);
			try
			{
				JSONArray jsonArray = new JSONArray(jsonString);

				for(int i = 0; jsonArray.length() > i; ++i)
				{
					JSONObject jsonObject = jsonArray.getJSONObject(i);
					String type = jsonObject.getString("type");
					Log.d("rennofen", jsonObject.toString());

					if(type.equals("10"))
					{
						if(jsonObject.getString("status").equals("yes"))
						{
							GlobalObject.setAuthenticated(true);

							// The stored customer UUID is generated here on the device, not taken
							// from the server reply.
							String gid = UUID.randomUUID().toString();

							// uuid, name and phone are saved so onCreate can restore the login on
							// the next launch.
							GlobalObject.settings = context.getSharedPreferences(GlobalObject.getPREFS_NAME(), Context.MODE_PRIVATE);
							GlobalObject.editor = GlobalObject.settings.edit();
							GlobalObject.editor.putString("uuid", gid);
							GlobalObject.editor.putString("name", jsonObject.getString("name"));
							GlobalObject.editor.putString("phone", jsonObject.getString("phone"));
							GlobalObject.editor.commit();

							GlobalObject.setCustomerUUID(gid);
							GlobalObject.setCustomerName(jsonObject.getString("name"));
							GlobalObject.setCustomerPhone(jsonObject.getString("phone"));

							GlobalObject.setpushServerSubscribitionChannel(gid);

							leftListAdapter =  new SliderListAdapter(context,MainActivity.this,getSliderOptions());
							menuListView.setAdapter(leftListAdapter);

							//subscribe -- to-pusher
		PusherOptions options = new PusherOptions();
		options.setCluster("eu");
		options.setHost(GlobalObject.getPushHost());
		options.setWsPort(GlobalObject.getPushPort());
		options.setUseTLS(false);


		// Same subscription steps as createChannel, now on the phone number the server just
		// returned.
		if (pusher != null)
		{
			pusher.disconnect();
		}
		pusher = new Pusher("YOUR_PUSHER_APP_KEY", options);

		pusher.connect(new ConnectionEventListener() {
			@Override
			public void onConnectionStateChange(ConnectionStateChange change) {
				Log.i("Pusher", "State changed from " + change.getPreviousState() +
						" to " + change.getCurrentState());
			}

			@Override
			public void onError(String message, String code, Exception e) {
				Log.i("Pusher", "There was a problem connecting! " +
						"\ncode: " + code +
						"\nmessage: " + message +
						"\nException: " + e
				);
			}
		}, ConnectionState.ALL);

		String channelName= GlobalObject.getCustomerPhone().replaceAll("[\\D]", "");

		Channel channel1 = pusher.subscribe(channelName);


		SubscriptionEventListener subscriptionEventListener=new SubscriptionEventListener() {
			@Override
			public void onEvent(PusherEvent event) {
				Log.i("Pusher", "Received event with data: " + event.toString());
				Log.i("Pusher", event.getData());

				JSONObject json1 = null;
				String job="";
				try {
					json1 = new JSONObject(event.getData());
					job=json1.getString("message");
					Log.i("Pusher", job);
					onPushS(job);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		channel1.bind("my-event", subscriptionEventListener);



							// Rebuilds the menu, now with the authenticated options, then returns
							// to the map.
							leftListAdapter =  new SliderListAdapter(context,MainActivity.this,getSliderOptions());
							menuListView.setAdapter(leftListAdapter);
							if (mapFragment != null && mapFragment.isVisible()) {
								// Returning here leaves the whole loop, so later objects in the
								// array are not handled.
								return;
							}
							fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
							loadFragment(mapFragment);
						}
						else
						{
							// Login refused: the server's message is shown for 5 s.
							GlobalObject.setAuthenticated(false);
							String msg = jsonObject.getString("message");

							ToastExpander.showFor(Toast.makeText(context, msg, Toast.LENGTH_SHORT), 5000);
						}
					}
					// Registration reply: the server message is always shown. On "yes" the login
					// screen opens, and the return skips the rest of the array if login is already
					// showing.
					if(type.equals("8"))
					{
						String status = jsonObject.getString("status");
						String m = jsonObject.getString("message");

						ToastExpander.showFor(Toast.makeText(context, m, Toast.LENGTH_SHORT), 5000);

						if(status.equals("yes"))
						{
							if (loginFragment != null && loginFragment.isVisible())
							{
								return;
							}
							fragmentManager.popBackStack(null,FragmentManager.POP_BACK_STACK_INCLUSIVE);
							loadFragment(loginFragment);
						}
					}
					// Taxi position: the map is cleared and redrawn with one taxi marker, and the
					// modal fields are updated.
					if(type.equals("3"))
					{
						// Clearing removes every marker on the map, not only the old taxi marker.
						mapFragment.mMap.clear();

						String lat = jsonObject.getString("lat");
						String lng = jsonObject.getString("lng");
						String head = jsonObject.getString("head");
						String time = jsonObject.getString("time");
						String akriv = jsonObject.getString("ak");
						// dst arrives in metres and is turned into kilometres: "2345" gives 2.345.
						Double dst = Double.parseDouble( jsonObject.getString("dst") );
						dst = dst/1000.0d;

						MapFragment.modal_taxi_time.setText(time+"");
						MapFragment.modal_taxi_licence.setText(akriv);
						// Formatted with two decimals in the default locale, so 2.345 shows about
						// "2.35 Km" or with a comma separator in locales that use one.
						String dstS = String.format("%.2f",dst);
						MapFragment.modal_taxi_distance.setText(dstS+" Km");
						MapFragment.modal_taxi_taxi.setText(GlobalObject.getTaxiNumber().split("\\-")[0]);

						LatLng latLng = new LatLng(Double.parseDouble(lat), Double.parseDouble(lng));

						// The taxi icon comes from a vector drawable turned into a bitmap by
						// GlobalObject.
						mapFragment.mMap.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(GlobalObject.bitmapDescriptorFromVector(context, R.drawable.ic_taxi_marker))));
					}
				}
			}
			catch (JSONException e)
			{
				// A malformed reply or a missing key ends handling of the whole array; earlier
				// objects keep their effects.
				Log.d("",e.toString());
			}
		}
	}

	/**
	 * Callback for MapFragment; the URI is only printed.
	 */
	@Override
	public void onFragmentInteraction(Uri uri)
	{
		System.out.println(uri);
	}

	/**
	 * Rounds through text with at most two decimals, for example 3.14159 gives "3.14" and then
	 * 3.14.
	 */
	double roundTwoDecimals(double d) {
		DecimalFormat twoDForm = new DecimalFormat("#.##");
		return Double.valueOf(twoDForm.format(d));
	}

}
