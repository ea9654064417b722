/*
 * Shows a payment page in a WebView: on view creation it POSTs a form body built from the customer
 * phone, taxi number, amount and order id held in GlobalObject to the payments address. It also
 * exposes a JavaScript bridge named jsinterface. When the page reports "false" through that
 * bridge, the same form is rebuilt from the current globals and posted again on the UI thread.
 */
package com.rennofen.client.Fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.rennofen.client.Controllers.MainActivity;
import com.rennofen.client.R;
import com.rennofen.client.Utilities.GlobalObject;

import org.apache.http.util.EncodingUtils;

public class PayFragment extends Fragment {
    public PayFragment() {
        // Required empty public constructor
    }

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    View rootView;
    WebView view;

    private String mParam1;
    private String mParam2;
    protected MapFragment mapFragment;
    public static PayFragment newInstance(String param1, String param2) {
        PayFragment fragment = new PayFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {



    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_card, container, false);


        String url = GlobalObject.getPayments_address()+"pay_android.php";

        view = rootView.findViewById(R.id.webview);

        String phone = GlobalObject.getCustomerPhone();
        if (phone.startsWith("+")){
            phone = phone.substring(1);
        }
        // Fields are joined by hand: the phone loses one leading '+', and every '.' is removed
        // from the amount's text, so an amount printed as "12.5" is sent as "125".
        String content = "taxi=" + GlobalObject.getTaxiNumber() + "&phone="+phone+"&amount="+ String.valueOf(GlobalObject.getPayAmount()).replace(".", "")+"&order="+GlobalObject.getCallid();

        // JavaScript must be on for the page to reach the bridge; a plain WebViewClient keeps
        // navigation inside this WebView instead of handing links to a browser.
        view.getSettings().setJavaScriptEnabled(true);
        view.addJavascriptInterface(new JSInterface(), "jsinterface");
        view.setWebViewClient(new WebViewClient());
        view.postUrl(url, EncodingUtils.getBytes(content, "UTF-8"));
        Log.d("Acmesoft", "Amount:"+String.valueOf(GlobalObject.getPayAmount()).replace(".", ""));





        return rootView;
    }
    public class JSInterface {

        /**
         * Page script calls this on a WebView background thread, so the re-post is handed to
         * view.post to run on the UI thread; any value other than "false", including "ok", does
         * nothing.
         */
        @JavascriptInterface
        public void specialClick(String param1) {
            Log.d("Acmesoft",  "param1..."+param1);
            if (param1.equals("ok")){

            }else if (param1.equals("false")){

                final String url = GlobalObject.getPayments_address()+"pay_android.php";

                String phone = GlobalObject.getCustomerPhone();
                if (phone.startsWith("+")){
                    phone = phone.substring(1);
                }

                final String content = "taxi=" + GlobalObject.getTaxiNumber() + "&phone="+phone+"&amount="+ String.valueOf(GlobalObject.getPayAmount()).replace(".", "")+"&order="+GlobalObject.getCallid();

                view.post(new Runnable() {

                    @Override
                    public void run() {
                        view.postUrl(url, EncodingUtils.getBytes(content, "UTF-8"));
                    }
                });


            }

        }
    }
    /**
     * Replaces the container through the activity's static FragmentManager and adds the change to
     * the back stack, so Back returns to the previous screen; commit applies it asynchronously.
     */
    public void loadFragment(Fragment fragment) {
        // get the shared FragmentManager
        FragmentManager fm = MainActivity.fragmentManager;
        // create a FragmentTransaction to begin the transaction and replace the Fragment
        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        // replace the FrameLayout with new Fragment
        fragmentTransaction.replace(R.id.frame_container, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit(); // save the changes
    }
}
