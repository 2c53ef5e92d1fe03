/*
 * Binds each row of the log list to a view that shows a name, date and size taken from three
 * parallel lists at the same position. The lists are the caller's own objects, so the caller edits
 * them and calls notifyDataSetChanged. The row count comes from the names list given to
 * ArrayAdapter, so dates and sizes must be at least as long.
 */
package pak.PMPiaggio.v2;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import pak.PMPiaggio.R;

public class LogManagerAdapter extends ArrayAdapter<String> {

    private Context mContext;
    private int id;
    private List<String> items ;
    private List<String> dates ;
    private List<String> sizes ;

    public LogManagerAdapter(Context context, int textViewResourceId , List<String> list, List<String> dat, List<String> siz )
    {
        super(context, textViewResourceId, list);
        mContext = context;
        id = textViewResourceId;
        items = list ;
        dates = dat;
        sizes=siz;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // Reuses a recycled row view and inflates the layout id only when none is passed in.
        View mView = convertView ;
        if(mView == null)
        {
            LayoutInflater vi = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mView = vi.inflate(id, null);
        }
        TextView textView = mView.findViewById(R.id.textView_main);
        textView.setText(items.get(position));
        TextView textView2 = mView.findViewById(R.id.textView_detail);
        textView2.setText(dates.get(position));
        TextView textView3 = mView.findViewById(R.id.textView_size);
        textView3.setText(sizes.get(position));
        mView.setBackgroundColor(Color.TRANSPARENT);
        return mView;
    }


}
