/*
 * Roll tile that shows the reading's absolute value as text and drives a half-circle
 * RollProgressBar whose progress moves with the signed reading around a centre of 1000 out of
 * 2000. When the limit from GblPref.GRAVI is under 40, the bar is green up to 80% of the limit,
 * blends from green to red up to the limit, and is red at or past it.
 */
package pak.PMPiaggio.v2.dash;

import android.graphics.Color;

import pak.PMPiaggio.GblPref;
import pak.PMPiaggio.R;

public class RollFragment extends SimpleValueFragment
{
	private RollProgressBar rpb;
	private float start = 0;
	private long currentTime;
	private double rollLimit = GblPref.GRAVI;

	@Override
	public void onResume()
	{
		super.onResume();
		// Read again on each resume so a changed GblPref.GRAVI takes effect.
		rollLimit = GblPref.GRAVI;

		rpb = getView().findViewById(R.id.rpb);
		rpb.setMax(2000);
		// 1000 is the centre, matching a reading of 0.
		rpb.setProgress(1000);
	}

	@Override
	public void onValueChanged(Float value)
	{
		super.onValueChanged(Math.abs(value));
		
		// The gauge is looked up in onResume; a reading before that updates only the text.
		if(getView() != null && rpb != null)
		{
			// Maps -40..40 onto 2000..0; example: value 10 gives 2000 - 50*25 = 750.
			Double offset_inst = 2000 - (double)(value + 40f)*25;
			// With a limit of 40 or more the bar keeps its current colour.
			if(rollLimit < 40f)
			{
				// Example: limit 30 gives green up to 24, a blend above that, and red from 30.
				double greenLimit = 80.00 * rollLimit / 100.00;
				double rollDiff = rollLimit - greenLimit;
				double absRoll = Math.abs(Math.round(value));
				double difference = absRoll - greenLimit;

				// Limit checks truncate the reading to an int, while the blend uses the rounded
				// magnitude.
				if(Math.abs(value.intValue()) >= rollLimit)
				{
					rpb.mProgressColorPaint.setColor(Color.RED);
				}
				else if(Math.abs(value.intValue()) > greenLimit)
				{
					// Example: limit 30 and roll 27 give 3 over a span of 6, so 50%, which is
					// yellow.
					double percent_difference = 100.00/rollDiff*difference;
					int colorGradient = gradientColor(percent_difference);
					rpb.mProgressColorPaint.setColor(colorGradient);
				}
				else
				{
					rpb.mProgressColorPaint.setColor(Color.GREEN);
				}
			}

			rpb.setProgress(offset_inst.intValue());
		}
	}
	
	/**
	 * Blends green to red through yellow: 0 gives (0,255,0), 50 gives (255,255,0), 100 gives
	 * (255,0,0).
	 */
	public int gradientColor(double perc)
	{
		double red, green;

		if(perc <= 50)
		{
			// red goes from 0 to 255
			red = (255 * perc * 2) / 100;
			// green remains at 255
			green = 255;
		}
		else
		{
			// red remains at 255
			red = 255;
			// green goes from 255 to 0
			green = (255 * (100 - perc) * 2) / 100;
		}

		// changing to int rgb values
		int r = (int) Math.round(red);
		int gr = (int) Math.round(green);
		int b = 0;

		return (Color.rgb(r, gr, b));
	}

	@Override
	protected int getContentView()
	{
		return R.layout.fragment_roll;
	}
}
