/*
 * Shows a terms page in a JavaScript-enabled WebView and exposes a bridge object named
 * "jsinterface" to the page's scripts. When the page calls specialClick with "ok", the bridge
 * builds a form body from the customer phone and pay amount held in GlobalObject. It then posts
 * that body to the payment address inside the same WebView. The bridge is called on a WebView
 * thread, not the UI thread, so the request is handed over with view.post.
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

import com.rennofen.client.R;
import com.rennofen.client.Utilities.GlobalObject;

import org.apache.http.util.EncodingUtils;

public class TermsFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Assigned in onCreateView; the bridge reads it, so the bridge only works after the view has
     * been created.
     */
    WebView view;
    View rootView;

    private String mParam1;
    private String mParam2;

    public TermsFragment() {

    }

    public static TermsFragment newInstance(String param1, String param2) {
        TermsFragment fragment = new TermsFragment();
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
        rootView = inflater.inflate(R.layout.fragment_terms, container, false);

        view = rootView.findViewById(R.id.webview_terms);
        // Without JavaScript the page could not call into the bridge registered below.
        view.getSettings().setJavaScriptEnabled(true);
        // Only methods annotated with @JavascriptInterface can be called from the page under this
        // name.
        view.addJavascriptInterface(new JSInterface(), "jsinterface");
        // A plain WebViewClient keeps link navigation inside this WebView instead of passing it to
        // another app.
        view.setWebViewClient(new WebViewClient());
        view.loadUrl("https://www.terms-site.example/oroi-xrisis/");
        return rootView;
    }

    public class JSInterface {
        @JavascriptInterface
        public void specialClick(String cmd){

            // Every command is logged, but only "ok" triggers a request; a null cmd would throw at
            // the equals call.
            Log.d("WebBridge","param1..."+cmd);

            //post data on payment url if ok pressed
            if(cmd.equals("ok")) {
                final String url = GlobalObject.getPayments_address() + "cards_android.php";

                //add data to post
                String customerPhone = GlobalObject.getCustomerPhone();
                // Strips a single leading plus, so "+30..." becomes "30..."; both values are
                // concatenated into the body as they are.
                customerPhone = customerPhone.startsWith("+") ? customerPhone.substring(1) : customerPhone;
                String customerPayAmount = GlobalObject.getPayAmount();
                // The pay amount goes under the "name" key.
                final String param = "phone=" + customerPhone + "&name=" + customerPayAmount;

                //open payment webview and post data
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        // postUrl sends a POST with these bytes as its body and shows the response
                        // in this WebView.
                        view.postUrl(url, EncodingUtils.getBytes(param, "UTF-8"));
                    }
                });
            }
        }
    }

}
