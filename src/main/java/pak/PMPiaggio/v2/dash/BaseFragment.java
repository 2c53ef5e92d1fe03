/*
 * Base for dashboard tiles: inflates the layout the subclass names in getContentView, fills the
 * optional units label from the "units" argument, and leaves showing readings to subclasses
 * through onValueChanged.
 */
package pak.PMPiaggio.v2.dash;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

abstract public class BaseFragment extends Fragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		ViewGroup view = (ViewGroup)inflater.inflate(getContentView(), container, false);

		// Arguments are required; a fragment created without an arguments Bundle fails on the next
		// line.
		Bundle args = getArguments();
		String title = args.getString("title");
		String units = args.getString("units");

		// text2 (units)
		TextView tv = view.findViewById(android.R.id.text2);
		// Layouts without text2, or tiles with no units argument, keep the layout's own text.
		if(tv != null && units != null)
		{
			tv.setText(units);
		}
		
		return view;
	}

	protected abstract int getContentView();
	public abstract void onValueChanged(Float value);
}
