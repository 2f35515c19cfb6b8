/*
 * Fills the help screen with a support ticket link, an FAQ link and two FAQ question and answer
 * pairs, all taken from string resources. It also asks the host activity to rebuild its options
 * menu.
 */
package com.pritatra.openvpn.connect;

import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pritatra.openvpn.MyApp;
import com.pritatra.openvpn.R;
import com.pritatra.openvpn.activities.MainActivity;

public class HelpFragment extends Fragment
{
	public static final String TAG = "HelpFragment";

	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.help, container, false);
		
		// Resources are read through the application context rather than the fragment's activity.
		String url = MyApp.getAppContext().getResources().getString(R.string.ticket_link);
		TextView tv = view.findViewById(R.id.help1tv);
		// LinkMovementMethod lets link spans in the text view be tapped and followed.
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		tv.setText(url);
		
		url = MyApp.getAppContext().getResources().getString(R.string.faq_link);
		tv = view.findViewById(R.id.faq1tv);
		tv.setText(url);
		tv.setMovementMethod(LinkMovementMethod.getInstance());
		
		String text = MyApp.getAppContext().getResources().getString(R.string.faq2q);
		tv = view.findViewById(R.id.faq2q);
		// Html.fromHtml turns markup in the FAQ strings into styled text, whereas the two link
		// strings above are set as they are.
		tv.setText(Html.fromHtml(text));
		
		text = MyApp.getAppContext().getResources().getString(R.string.faq2a);
		tv = view.findViewById(R.id.faq2a);
		tv.setText(Html.fromHtml(text));

		text = MyApp.getAppContext().getResources().getString(R.string.faq1q);
		tv = view.findViewById(R.id.faq1q);
		tv.setText(Html.fromHtml(text));

		text = MyApp.getAppContext().getResources().getString(R.string.faq1a);
		tv = view.findViewById(R.id.faq1a);
		tv.setText(Html.fromHtml(text));

		// Force the options menu to be reloaded.  It can get the wrong one because of
		// the back stack.
		MainActivity activity = (MainActivity)getActivity();
		if(activity != null) {
			activity.invalidateOptionsMenu();
		}

		return view; 
	}



}
