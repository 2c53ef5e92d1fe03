/*
 * Feeds the manual list: rows come from the models list, but each row shows the entry at the same
 * position of labels. getView inflates the row layout when no recycled view is given, writes the
 * label into textView1 and returns the row.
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

public class PdfAdapter extends ArrayAdapter<String>  {
    /**
     * Row layout resource inflated for each new row; it is a layout, although the constructor
     * parameter is named textViewResourceId.
     */
    private int id;
    /**
     * Same list handed to the superclass, which takes the row count from it; getView does not read
     * it.
     */
    private List<String> items;
    private List<String> labels;
    private Context mContext;

    public PdfAdapter(Context context, int textViewResourceId, List<String> models, List<String> labels) {
        super(context, textViewResourceId, models);
        mContext = context;
        id = textViewResourceId;
        items = models;
        this.labels = labels;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        /* inflate the row layout unless a recycled view is available */
        View mView = convertView;
        if (mView == null) {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflated with a null parent, so the row root's layout parameters from the XML are
            // not applied.
            mView = vi.inflate(id, null);
        }
        TextView textView=mView.findViewById(R.id.textView1);
        // The label is taken by position, so labels must have at least as many entries as models,
        // or get throws IndexOutOfBoundsException.
        textView.setText(labels.get(position));
        // Transparent, so a recycled row carries no earlier background.
        mView.setBackgroundColor(Color.TRANSPARENT);
        return mView;
    }
}
