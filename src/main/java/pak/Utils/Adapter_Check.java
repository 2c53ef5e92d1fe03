/*
 * Binds strings to rows of the given layout: each row shows its string in white followed by a
 * space. The code at the same position in a parallel list is stored as the text view's tag, so a
 * handler can read the code instead of the shown label.
 */
package pak.Utils;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import pak.PMPiaggio.R;

public class Adapter_Check extends ArrayAdapter<String> {
	private Context mContext;
	private int id;
	private List<String> items;
	private List<String> cod ;

	public Adapter_Check(Context context, int textViewResourceId, List<String> list,List<String> cod) {
		super(context, textViewResourceId, list);
		mContext = context;
		id = textViewResourceId;
		items = list;
		this.cod = cod;

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View mView = convertView;
		if (mView == null) {
			LayoutInflater vi = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mView = vi.inflate(id, null);
		}
		TextView text = (TextView) mView.findViewById(R.id.textView1);
		text.setBackgroundColor(Color.TRANSPARENT);


		if (items.get(position) != null) {
			text.setTextColor(Color.WHITE);
			text.setText(items.get(position) + " ");
			// An empty code list gets one blank entry first, so the first row still has a tag; the
			// list belongs to the caller, so the entry stays in it.
			if(cod.size()==0) cod.add("");
			text.setTag(cod.get(position));

		}
		mView.setBackgroundColor(Color.TRANSPARENT);
		return mView;
	}
}
