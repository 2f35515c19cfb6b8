/*
 * Shows the app version and two buttons that open the terms of service and privacy policy links in
 * a browser. onCreateView inflates the layout, fills in the version, registers this fragment as
 * the click listener for both buttons, and asks the host activity to rebuild its options menu.
 * onClick then picks the URL by the id of the clicked view.
 */
package com.pritatra.openvpn.connect;

import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.pritatra.openvpn.MyApp;
import com.pritatra.openvpn.R;
import com.pritatra.openvpn.activities.MainActivity;

public class AboutFragment extends Fragment implements View.OnClickListener {
    public static final String TAG = "AboutFragment";

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "=========== onCreateView =========");
        View view = inflater.inflate(R.layout.about, container, false);

        // The version name comes from the application, not from the layout.
        String version = MyApp.getVersionName();
        TextView versionText = view.findViewById(R.id.txt_version);
        versionText.setText(version);

        Button btn = view.findViewById(R.id.btn_tos);
        // The same listener serves both buttons; onClick tells them apart by view id.
        btn.setOnClickListener(this);
        btn = view.findViewById(R.id.btn_privacy_policy);
        btn.setOnClickListener(this);

        // Force the options menu to be reloaded.  It can get the wrong one because of
        // the back stack.
        MainActivity activity = (MainActivity)getActivity();
        if(activity != null) {
            activity.invalidateOptionsMenu();
        }

        return view;
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Views with ids other than the two buttons are ignored.
        switch(id) {
            case R.id.btn_tos: {
                // Both links are string resources, each opened with an ACTION_VIEW intent built
                // from the parsed URL.
                String url = MyApp.getAppContext().getResources().getString(R.string.tos_link);
                Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intentBrowser);
                break;
            }

            case R.id.btn_privacy_policy: {
                String url = MyApp.getAppContext().getResources().getString(R.string.privacy_policy_link);
                Intent intentBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intentBrowser);
                break;
            }
        }
    }
}
