/*
 * Lists found devices by name, using the stock ArrayAdapter row, so each row shows the device's
 * toString. A device whose table row number is already in the list is ignored when added, so the
 * row number acts as the device's identity.
 */
package pak.Utils;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.dralelix.dquidpmp2.btrouter.event.InquiryEntry;

import java.util.List;

public class Pmp2DeviceListAdapter extends ArrayAdapter<Pmp2DeviceListAdapter.Device> {


    public Pmp2DeviceListAdapter(@NonNull Context context, int resource) {
        super(context, resource);
    }

    public Pmp2DeviceListAdapter(@NonNull Context context, int resource, @NonNull List<Device> objects) {
        super(context, resource, objects);
    }

    public Pmp2DeviceListAdapter(@NonNull Context context, int resource, @NonNull Device[] objects) {
        super(context, resource, objects);
    }

    public Pmp2DeviceListAdapter(@NonNull Context context, int resource, int textViewResourceId) {
        super(context, resource, textViewResourceId);
    }

    public Pmp2DeviceListAdapter(@NonNull Context context, int resource, int textViewResourceId, @NonNull List<Device> objects) {
        super(context, resource, textViewResourceId, objects);
    }

    public Pmp2DeviceListAdapter(@NonNull Context context, int resource, int textViewResourceId, @NonNull Device[] objects) {
        super(context, resource, textViewResourceId, objects);
    }

    @Override
    public void add(@Nullable Device object) {
        // Linear scan over the current items that compares table row numbers only; names and
        // entries are not compared, so a device with a new name but the same row is dropped.
        boolean is_present = false;
        for (int i = 0; i < this.getCount(); i++) {
            Device device = getItem(i);
            if (object.getTableRow() == device.getTableRow()) {
                is_present = true;
                break;
            }
        }
        if (!is_present) super.add(object);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Delegates to ArrayAdapter, which puts toString, that is the device name, into the row's
        // text view.
        return super.getView(position, convertView, parent);
    }

    /**
     * Pairs a display name with a table row number, and can also keep the inquiry entry it came
     * from.
     */
    public static class Device {

        private final String mName;
        private final int mTableRow;
        private InquiryEntry mEntry;

        public Device(String name, int tableRow) {
            mName = name;
            mTableRow = tableRow;
            // A device built from a name has no entry, so getEntry returns null for it.
            mEntry = null;
        }

        public Device(InquiryEntry entry) {
            mEntry = entry;
            mName = entry.getFriendlyName();
            // The name and row number are copied from the entry once, at construction.
            mTableRow = entry.getEntryNumber();
        }

        public InquiryEntry getEntry() {
            return mEntry;
        }

        public String getName() {
            return mName;
        }

        public int getTableRow() {
            return mTableRow;
        }

        @Override
        public String toString() {
            return mName;
        }
    }
}
