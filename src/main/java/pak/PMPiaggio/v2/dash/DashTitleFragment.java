/*
 * Header fragment that shows its "title" argument upper-cased in the fragment_dash_title layout.
 */
package pak.PMPiaggio.v2.dash;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pak.PMPiaggio.R;

public class DashTitleFragment extends Fragment
{
	private String title;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ViewGroup view = (ViewGroup)inflater.inflate(R.layout.fragment_dash_title, container, false);

		title = getArguments().getString("title");
		if(title == null)
		{
			// A missing title becomes empty so toUpperCase is never called on null.
			title = "";
		}
		TextView t = view.findViewById(android.R.id.title);
		// toUpperCase uses the device's default locale, so casing can differ by language.
		t.setText(title.toUpperCase());
		
		return view;
	}
}
