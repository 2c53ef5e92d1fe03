/*
 * Eco-ride tile that takes instantaneous and average efficiency from GblPref.Bd.Filter rather than
 * from the passed value. It shows the instantaneous figure as text, a rating word from the
 * average, a progress arc for the instantaneous figure and a circle scaled by the average. Views
 * are looked up in onResume, and again in onValueChanged if a reading arrives before that.
 */
package pak.PMPiaggio.v2.dash;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import pak.PMPiaggio.GblPref;
import pak.PMPiaggio.R;

public class EcoRideFragment extends SimpleValueFragment
{
	private EcoRideProgressBar erpb;
	private float start = 0;
	private View srlCircle;
	private ImageView ivBgLogo;
	
	@Override
	public void onResume()
	{
		super.onResume();

		// Moves the circle view to position 0,0 in its parent before any scaling is applied.
		srlCircle = getView().findViewById(R.id.srl_circle);
        srlCircle.animate()
                 .x(0f)
                 .y(0f)
                 .start();
		erpb = getView().findViewById(R.id.erpb);
		// Max 2000 covers eff_inst*18 with eff_inst capped at 110, which is at most 1980.
		erpb.setMax(2000);
	}

	@Override
	public void onValueChanged(Float value)
	{
		float eff_inst = (float)GblPref.Bd.Filter.efficienza_inst;
		float eff_avg = (float)GblPref.Bd.Filter.efficienza_avg;
		
		// The text shows eff_inst, not the value argument.
		super.onValueChanged(eff_inst);

		if(getView() == null)
		{
			return;
		}

		final TextView t2 = getView().findViewById(android.R.id.text2);
		if(t2 != null)
		{
			int textId;
			
			// Thresholds are exclusive: an average of exactly 90 gives GOOD, and 30 or below gives
			// POWER.
			if(eff_avg > 90)
			{
				textId = R.string.GREAT;
			}
			else if(eff_avg > 70)
			{
				textId = R.string.GOOD;
			}
			else if(eff_avg > 50)
			{
				textId = R.string.FAIR;
			}
			else if(eff_avg > 30)
			{
				textId = R.string.LOW;
			}
			else
			{
				textId = R.string.POWER;
			}

			t2.setText(textId);
		
		}

		// Capping at 110 keeps the arc under max and the circle scale at most about 0.82
		// (110*0.0074545452).
		if(eff_inst > 110)
		{
			eff_inst = 110;
		}
		
		if(eff_avg > 110)
		{
			eff_avg = 110;
		}

		Float factor_new = eff_avg*0.0074545452f;
		Float offset_inst = eff_inst*18f;
		
		start = value*10;
		
		if(erpb == null)
		{
			erpb = getView().findViewById(R.id.erpb);
			erpb.setMax(2000);

			srlCircle = getView().findViewById(R.id.srl_circle);
            srlCircle.animate()
                     .x(0f)
                     .y(0f)
                     .start();
		}
		// Example: eff_inst 50 gives progress 900 of 2000.
		erpb.setProgress(offset_inst.intValue());
		srlCircle.setScaleX(factor_new);
		srlCircle.setScaleY(factor_new);
	}

	@Override
	protected int getContentView()
	{
		return R.layout.fragment_eco_ride;
	}
}
