/*
 * Shows a card-payment page in a WebView by POSTing the customer's phone (leading + removed) and
 * URL-encoded name to the payments address. JavaScript is on and a JSInterface is exposed as
 * "jsinterface"; when the page calls specialClick("ok"), the same page is POSTed again with the
 * phone and the pay amount. The WebView is created in onCreateView and kept in a field so the
 * interface can reach it later.
 */
package com.rennofen.client.Fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import com.rennofen.client.R;
import com.rennofen.client.Utilities.GlobalObject;

import org.apache.http.util.EncodingUtils;

public class CardFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    View rootView;
    WebView view;

    private String mParam1;
    private String mParam2;

    public static CardFragment newInstance(String param1, String param2) {
        CardFragment fragment = new CardFragment();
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        rootView = inflater.inflate(R.layout.fragment_card, container, false);

        /*
        WebView
         */
        String play_url;

        play_url = GlobalObject.getPayments_address()+"cards_android.php";


        // Assigned here so JSInterface, which reads this field, always finds the WebView once the
        // view exists.
        view = rootView.findViewById(R.id.webview);
        view.getSettings().setJavaScriptEnabled(true);
        view.addJavascriptInterface(new JSInterface(), "jsinterface");
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // a browser.
        view.setWebViewClient(new WebViewClient());

        /**
         * The parameters in the request.
         */

        String phone = GlobalObject.getCustomerPhone();

        // The customer phone must be non-null here; for example "+301234" is sent as "301234".
        if(phone.startsWith("+")){
            phone = phone.substring(1);
        }

        // Uri.encode keeps spaces and symbols in the name from breaking the form body, e.g. "A B"
        // becomes "A%20B".
        String params = "phone=" + phone + "&name=" + Uri.encode(GlobalObject.getCustomerName());
        // Sends phone and name as a POST body; the name is URL-encoded.
        view.postUrl(play_url, EncodingUtils.getBytes(params, "UTF-8"));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

    }

    /*
   AddJaVaScriptInterface
    */
    public class JSInterface {

        @JavascriptInterface
        public void specialClick(final String value){
            // Only the exact string "ok" triggers a reload; any other value does nothing.
            if(value.equals("ok")){
                final String play_url;

                play_url = GlobalObject.getPayments_address()+"cards_android.php";

                String phone = GlobalObject.getCustomerPhone();

                if(phone.startsWith("+")){
                    phone = phone.substring(1);
                }

                // The pay amount goes under the "name" parameter and is not URL-encoded, unlike
                // the first request.
                final String params = "phone=" + phone + "&name=" + GlobalObject.getPayAmount();

                // JavaScript-interface calls arrive off the UI thread, so the WebView call is
                // posted back to it.
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.postUrl(play_url, EncodingUtils.getBytes(params, "UTF-8"));
                    }
                });
            }
        }
    }
}
