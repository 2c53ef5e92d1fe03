/*
 * Fills a two-line row for each string array of a table, in one of two modes chosen at
 * construction. Mode 1 shows a name, a detail and a distance in km, and shades the row when the
 * distance is beyond the configured range. Mode 2 shows the name and detail plus up to four icons,
 * depending on which of columns 7 to 10 are non-blank. Rows are recycled through a holder that
 * caches their views.
 */
package pak.Utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;

import pak.PMPiaggio.GblPref;
import pak.PMPiaggio.R;

public class Adapter_class extends BaseAdapter {
	/**
	 * Static, so this field and the table are shared by every instance: building a new adapter
	 * changes what earlier ones show.
	 */
	private static int tipo;
	private LayoutInflater mInflater;
	private static String[][] searchArrayList;
	public Adapter_class(Context context, String [][] mStrings,int tipo_adapter) {
		this.searchArrayList = mStrings;
		this.tipo = tipo_adapter;
		mInflater = LayoutInflater.from(context);
	}
	@Override
	public int getCount() {
		return searchArrayList.length;
	}
	@Override
	public Object getItem(int position) {
		return searchArrayList[position];
	}
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_two_line, null);


			holder = new ViewHolder();
			holder.ly1 = (LinearLayout) convertView.findViewById(R.id.ly_listh);

			holder.lg1 = (ImageView) convertView.findViewById(R.id.Logo1);
			holder.lg2 = (ImageView) convertView.findViewById(R.id.Logo2);
			holder.lg3 = (ImageView) convertView.findViewById(R.id.Logo3);
			holder.lg4 = (ImageView) convertView.findViewById(R.id.Logo4);
			holder.lg5 = (ImageView) convertView.findViewById(R.id.Logo5);

			holder.txtName = (TextView) convertView.findViewById(R.id.textView1);
			holder.txtIndi = (TextView) convertView.findViewById(R.id.textView2);



			// The holder saved as the tag lets a recycled row skip the view lookups.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		if (tipo == 1){
			double km = Double.valueOf(searchArrayList[position][4]);
			// A distance beyond GblPref.AUTONOMIA_KM shades the row dark red; otherwise the row is
			// reset to transparent, which a recycled row needs.
			if (GblPref.AUTONOMIA_KM < km) holder.ly1.setBackgroundColor(Color.parseColor("#660000"));
			else holder.ly1.setBackgroundColor(Color.TRANSPARENT);

			String strkm = String.valueOf(km);
			// Keeps at most four characters of the number's text, so 12.3456 becomes 12.3 and 7.0
			// stays 7.0; the decimal point counts toward the limit.
			strkm = strkm.substring(0, Math.min(4, strkm.length()));

			holder.txtName.setText(searchArrayList[position][0]);
			holder.txtIndi.setText(searchArrayList[position][1] + " " + strkm+ " Km");
			holder.txtName.setTextColor(Color.BLACK);
			holder.txtIndi.setTextColor(Color.BLACK);
			holder.txtName.setTypeface(null,Typeface.BOLD);

			holder.lg5.setVisibility(View.GONE);
			holder.lg2.setVisibility(View.GONE);
			holder.lg3.setVisibility(View.GONE);
			holder.lg4.setVisibility(View.GONE);
			holder.lg1.setVisibility(View.GONE);

		} else if (tipo==2){
			holder.txtName.setText(searchArrayList[position][0]);
			holder.txtIndi.setText(searchArrayList[position][1]);


			String l1 = searchArrayList[position][7].trim();
			String l2 = searchArrayList[position][8].trim();
			String l3 = searchArrayList[position][9].trim();
			String l4 = searchArrayList[position][10].trim();


			// Each of columns 7 to 10 shows its logo when it holds anything but whitespace; every
			// branch sets the visibility, so a recycled row loses stale icons.
			if (l1.length() !=0) holder.lg1.setVisibility(View.VISIBLE);
			else holder.lg1.setVisibility(View.GONE);
			if (l2.length() !=0) holder.lg2.setVisibility(View.VISIBLE);
			else holder.lg2.setVisibility(View.GONE);
			if (l3.length() !=0) holder.lg3.setVisibility(View.VISIBLE);
			else holder.lg3.setVisibility(View.GONE);
			if (l4.length() !=0) holder.lg4.setVisibility(View.VISIBLE);
			else holder.lg4.setVisibility(View.GONE);

			holder.lg5.setVisibility(View.GONE);
		}

		convertView.setBackgroundColor(Color.TRANSPARENT);
		return convertView;
	}
	static class ViewHolder {
		TextView txtName;
		TextView txtIndi;
		ImageView lg1;
		ImageView lg2;
		ImageView lg3;
		ImageView lg4;
		ImageView lg5;
		LinearLayout ly1;
	}

	/**
	 * Rounds by formatting to at most two decimal places and parsing the text back.
	 */
	private double roundTwoDecimals(double d) {
		DecimalFormat twoDForm = new DecimalFormat("#.##");

		return Double.valueOf(twoDForm.format(d));
	}
}
