package pak.Utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import pak.PMPiaggio.R;

/**
 * Adapter per la riga relativa alla configurazione del tipo di apparecchio
 */
public class Pmp2DeviceConfigurationAdapter extends ArrayAdapter<String> {

    private static final String TAG = "Pmp2DeviceConfiguration";

    private final Context mContext;
    private final String[] mValues;
    private String[] mImages;
    private int mCurrentRole;

    public Pmp2DeviceConfigurationAdapter(Context context, String[] values, int currentRole) {
        // -1 is never used as a layout, because getView inflates its own row.
        super(context, -1, values);
        mContext = context;
        mValues = values;
        mCurrentRole = currentRole;
        // The pmp2_device_role_images array needs a drawable name for every value, in the same
        // order.
        mImages = context.getResources().getStringArray(R.array.pmp2_device_role_images);
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        // A new row is inflated only when none is recycled. Text, icon and check mark are set for
        // the position every time, so a recycled row shows nothing of its earlier position.
        if (rowView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.pmp2_device_configuration_device_role_row, parent, false);
        }
        // Creo la colonna Text relativa alla riga
        String role_name_string = mValues[position];
        CheckedTextView role_name = (CheckedTextView) rowView.findViewById(R.id.pmp2_device_configuration_role_name);
        role_name.setText(role_name_string);
        role_name.setChecked(false);
        // getIdentifier returns 0 for an unknown name, and 0 leaves the row without a left
        // icon.
        int id = mContext.getResources().getIdentifier(mImages[position], "drawable", mContext.getPackageName());
        role_name.setCompoundDrawablesWithIntrinsicBounds(id, 0, 0, 0);

        // -1 means no role selected
        if (mCurrentRole != -1)
            if (mCurrentRole == position) role_name.setChecked(true);
        return rowView;
    }

    /**
     * The role picked in the list, so that a row bound again shows the check mark where the user
     * put it.
     */
    public void setCurrentRole(int currentRole) {
        mCurrentRole = currentRole;
    }

}
