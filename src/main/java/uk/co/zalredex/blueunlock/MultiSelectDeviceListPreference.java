/*
 * A list preference that shows paired Bluetooth devices as a checkbox dialog and stores the chosen
 * device addresses as one string joined by "~". setPairedDevices must run before the dialog opens,
 * since it sizes checkedValues. restoreCheckedEntries then marks boxes from the stored value,
 * clicks update the array, and onDialogClosed joins the checked values back together.
 * parseStoredValue splits that string and is static, so it can be used without an instance.
 */
package uk.co.zalredex.blueunlock;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;

/*
* Creates List of checkboxes to allow user to select which paired devices should automatically unlock phone
*/
public class MultiSelectDeviceListPreference extends ListPreference {

    private static final String SEPARATOR = "~";
    /**
     * One flag per entry, index-aligned with entries and entry values; null until setPairedDevices
     * creates it.
     */
    private boolean[] checkedValues;

    public MultiSelectDeviceListPreference(Context context) {
        this(context, null);
    }

    public MultiSelectDeviceListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        restoreCheckedEntries();
        // The dialog takes checkedValues as its starting state, and each click writes the new
        // state back into the same array that onDialogClosed reads.
        builder.setMultiChoiceItems(getEntries(), checkedValues, new DialogInterface.OnMultiChoiceClickListener() {

            public void onClick(DialogInterface dialog, int which, boolean val) {
                checkedValues[which] = val;
            }
        });
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        CharSequence[] entryValues = this.getEntryValues();
        // A cancelled dialog keeps the stored value, and its clicks are discarded when
        // restoreCheckedEntries refills the array next time.
        if (positiveResult && entryValues != null) {
            StringBuffer value = new StringBuffer();
            for (int i = 0; i < entryValues.length; i++) {
                if (checkedValues[i]) {
                    value.append(entryValues[i]).append(SEPARATOR);
                }
            }

            String val = value.toString();
            // Strips the trailing separator; e.g. checked A and C give "A~C~", then "A~C". With
            // nothing checked the value stays empty.
            if (val.length() > 0) {
                val = val.substring(0, val.length() - SEPARATOR.length());
            }
            // A listener may veto the change; the value is saved only if it accepts.
            if (callChangeListener(val)) {
                setValue(val);
            }
        }
    }

    private void restoreCheckedEntries() {
        CharSequence[] entryValues = this.getEntryValues();

        // Every flag is reset first, so boxes toggled in a cancelled dialog do not carry over.
        Arrays.fill(checkedValues, false);
        String[] vals = parseStoredValue(getValue());
        if (vals != null) {
            for (int j = 0; j < vals.length; j++) {
                String val = vals[j].trim();
                for (int i = 0; i < entryValues.length; i++) {
                    CharSequence entry = entryValues[i];
                    // Stored addresses that are no longer paired match nothing and are skipped;
                    // break means each stored value checks at most one box.
                    if (entry.equals(val)) {
                        checkedValues[i] = true;
                        break;
                    }
                }
            }
        }
    }

    public static String[] parseStoredValue(CharSequence val) {
        // Null or empty input returns null, not an empty array, so callers must check for null.
        if (val == null || "".equals(val)) {
            return null;
        } else {
            // val must be a String here because of the cast; "~" has no special meaning in the
            // regex split.
            return ((String) val).split(SEPARATOR);
        }
    }

    public void setPairedDevices(Set<BluetoothDevice> value) {

        CharSequence[] pairedDeviceEntries = null;
        CharSequence[] pairedDeviceValues = null;

        // An empty set gives zero-length arrays rather than null, so later loops run zero times.
        if (value.size() == 0 || value.isEmpty()) {
            pairedDeviceEntries = new CharSequence[]{};
            pairedDeviceValues = new CharSequence[]{};
        } else {
            pairedDeviceEntries = new CharSequence[value.size()];
            pairedDeviceValues = new CharSequence[value.size()];
            int i = 0;
            Iterator<BluetoothDevice> iterator = value.iterator();
            while (iterator.hasNext()) {
                BluetoothDevice b = iterator.next();
                // The address is the stored key and the name is the label beside each checkbox;
                // both arrays follow the set's iteration order, so index i names the same device
                // in each.
                pairedDeviceValues[i] = b.getAddress();
                pairedDeviceEntries[i] = b.getName();
                i++;
            }
        }

        setEntries(pairedDeviceEntries);
        setEntryValues(pairedDeviceValues);
        // Recreated at the new size, dropping earlier checks; restoreCheckedEntries rebuilds them
        // from the stored value.
        checkedValues = new boolean[pairedDeviceEntries.length];
    }

}
