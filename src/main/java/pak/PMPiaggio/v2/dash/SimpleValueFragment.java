/*
 * Shared text display for dashboard tiles: formats the incoming value into text1 with a precision
 * chosen by the concrete subclass. Fuel, speed and temperature tiles convert the value first when
 * GblPref.UNITMEASURE is true. EcoRideFragment and RollFragment pass in a derived value and then
 * drive their own gauges.
 */
package pak.PMPiaggio.v2.dash;

import android.widget.TextView;

import java.util.Locale;

import pak.PMPiaggio.GblPref;
import pak.PMPiaggio.R;

public abstract class SimpleValueFragment extends BaseFragment
{
	@Override
	public void onValueChanged(Float value)
	{
		// NaN is shown as 0.0; value must not be null, since unboxing it here would throw.
		if(Float.isNaN(value))
		{
			value = (float)0;
		}

		if(getView() == null)
		{
			return;
		}

		TextView tv = getView().findViewById(android.R.id.text1);
		String fmt;
		// Exact class match, so a subclass of one of these tiles falls to the default one-decimal
		// branch.
		if(getClass().equals(AccFragment.class))
		{
			fmt = "%.2f";
		}
		else if(getClass().equals(RPMFragment.class))
		{
			fmt = "%.0f";
		}
		else if(getClass().equals(FuelInstFragment.class))
		{
			fmt = "%.1f";
			// Multiplies by 2.352; example: 20 shows as 47.0.
			if(GblPref.UNITMEASURE==true)
				value = (float)(value*2.352);
		}
		else if(getClass().equals(FuelAvgFragment.class))
		{
			fmt= "%.1f";
			if(GblPref.UNITMEASURE==true)
				value = (float)(value*2.352);
		}
		else if(getClass().equals(SpeedAvgFragment.class))
		{
			fmt = "%.1f";
			// Divides by 1.61; example: 100 shows as 62.1.
			if(GblPref.UNITMEASURE==true)
				value = (float)(value/1.61);
		}
		else if(getClass().equals(SpeedFragment.class))
		{
			fmt = "%.1f";
			if(GblPref.UNITMEASURE==true)
				value = (float)(value/1.61);
		}
		else if(getClass().equals(WaterTempFragment.class))
		{
			fmt = "%.1f";
			// Celsius-to-Fahrenheit formula; example: 90 shows as 194.0.
			if(GblPref.UNITMEASURE==true)
				value = (float)(value*1.8+32);
		}
		else
		{
			fmt = "%.1f";
		}

		if(tv != null)
		{
			// Locale.US keeps a dot as the decimal separator whatever the device locale.
			tv.setText(String.format(Locale.US, fmt, value));
		}
	}

	@Override
	protected int getContentView()
	{
		return R.layout.fragment_simple_value;
	}
}
