/*
 * A list preference whose dialog shows one row per launchable activity, each with its label, an
 * icon sized for the screen density and a radio button, and saves the row the user taps.
 * setLaunchableApplication fills the shared entries, entryValues and icons arrays from a
 * ResolveInfo list. onPrepareDialogBuilder re-reads the saved choice and installs
 * CustomListPreferenceAdapter, which reads those arrays by position. Tapping a row writes that
 * row's value under the appToLaunch key and closes the dialog, so the arrays must be filled before
 * the dialog opens or the length check throws.
 */
package uk.co.zalredex.blueunlock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.ListPreference;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ApplicationListPreference extends ListPreference {

	/**
	 * Re-read from getEntries/getEntryValues each time the dialog is prepared; the adapter indexes
	 * both with the same row position.
	 */
	CharSequence[] entries;
	CharSequence[] entryValues;

	/**
	 * Parallel to entries and set only by setLaunchableApplication; the adapter reads it at the
	 * same positions as entries.
	 */
	Drawable[] icons;

	/**
	 * Icon edge lengths in pixels for each density bucket; a density that is not low, medium or
	 * high gets the xhdpi size of 96.
	 */
	static int ldpi = 36;
	static int mdpi = 48;
	static int hdpi = 72;
	static int xhdpi = 96;

	CustomListPreferenceAdapter customListPreferenceAdapter = null;

	Context context;
	private LayoutInflater mInflater;
	ArrayList<RadioButton> radioButtonList;

	private String appToLaunch;
	BlueUnlockPreference prefs;
	private int dpi;
	SharedPreferences.Editor editor;

	public ApplicationListPreference(Context ctx, AttributeSet attrs) {
		super(ctx, attrs);

		context = ctx;

		mInflater = LayoutInflater.from(context);
		this.radioButtonList = new ArrayList<RadioButton>();
		prefs = new BlueUnlockPreference(ctx);
		editor = prefs.getEditor();

		// For example DENSITY_HIGH gives 72 pixel icons, while any higher density falls to the
		// default branch and gets 96.
		switch (context.getResources().getDisplayMetrics().densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			dpi = ldpi;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			dpi = mdpi;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			dpi = hdpi;
			break;
		default:
			dpi = xhdpi;
		}
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

		super.onPrepareDialogBuilder(builder);

		// Read again on every dialog opening so the checked radio button matches the most recently
		// saved choice; it is an empty string when nothing has been saved.
		this.appToLaunch = prefs.getAppToStart();

		entries = getEntries();
		entryValues = getEntryValues();

		if (entries == null || entryValues == null
				|| entries.length != entryValues.length) {
			throw new IllegalStateException(
					"ListPreference requires an entries array and an entryValues array which are both the same length");
		}

		customListPreferenceAdapter = new CustomListPreferenceAdapter(context);
		// The listener does nothing; choosing is handled by each row's own click listener in
		// getView.
		builder.setAdapter(customListPreferenceAdapter,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

					}
				});
		// Removes the positive button, so tapping a row is the only way to choose.
		builder.setPositiveButton(null, null);
	}

	public void setLaunchableApplication(List<ResolveInfo> list) {
		CharSequence[] entries;
		CharSequence[] entryValues;
		Drawable[] icons;
		if (list.size() != 0 && !list.isEmpty()) {
			entries = new CharSequence[list.size()];
			entryValues = new CharSequence[list.size()];

			icons = new Drawable[list.size()];
			int i = 0;
			for (ResolveInfo app : list) {
				// Values take the form "activityName@packageName", and getView compares this
				// string case-insensitively with the saved choice.
				entryValues[i] = app.activityInfo.name + "@"
						+ app.activityInfo.packageName;
				entries[i] = app.activityInfo.loadLabel(context
						.getPackageManager());
				Drawable d = app.activityInfo.loadIcon(context
						.getPackageManager());
				// Convert to Bitmap, drawing icons that are not bitmaps
				Bitmap image;
				// A non-bitmap icon is drawn onto a new dpi by dpi ARGB bitmap; every icon is then
				// scaled to dpi by dpi so rows line up.
				if (d instanceof BitmapDrawable) {
					image = ((BitmapDrawable) d).getBitmap();
				} else {
					image = Bitmap.createBitmap(dpi, dpi, Bitmap.Config.ARGB_8888);
					d.setBounds(0, 0, dpi, dpi);
					d.draw(new Canvas(image));
				}
				// Scale it to the density-dependent icon size
				icons[i] = new BitmapDrawable(Bitmap.createScaledBitmap(image,
						dpi, dpi, true));
				i++;
			}
		} else {
			// An empty list gives zero-length arrays, so the dialog opens with no rows instead of
			// failing the length check.
			entries = new CharSequence[0];
			entryValues = new CharSequence[0];
			icons = new Drawable[0];
		}
		setEntries(entries);
		setEntryValues(entryValues);
		setIcons(icons);

	}

	private void setIcons(Drawable[] newIcons) {
		icons = newIcons;
	}

	private class CustomListPreferenceAdapter extends BaseAdapter {

		public CustomListPreferenceAdapter(Context context) {

		}

		public int getCount() {
			return entries.length;
		}

		public Object getItem(int position) {
			return entries[position];
		}

		private Drawable getIcon(int position) {
			return icons[position];
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * A new row is filled by the CustomHolder constructor, while a recycled row is refilled
		 * here from its stored holder.
		 */
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View row = convertView;
			CustomHolder holder;

			if (row == null) {
				row = mInflater.inflate(R.layout.list_view_item, parent, false);
				holder = new CustomHolder(row, position);
				row.setTag(holder);
			} else {
				holder = (CustomHolder) row.getTag();
				holder.text.setText("" + getItem(position));
				holder.text.setGravity(Gravity.CENTER_VERTICAL);
				holder.icon.setImageDrawable(getIcon(position));
			}

			// Only the row whose value equals the saved choice, ignoring case, shows as checked.
			if (appToLaunch
					.equalsIgnoreCase(entryValues[position].toString())) {
				holder.radioButton.setChecked(true);
			} else {
				holder.radioButton.setChecked(false);
			}
			// The listener is set again on each bind so it captures the position this row now
			// shows; commit writes synchronously before the dialog closes.
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					editor.putString(BlueUnlockPreference.SHARED_PREFS_APP_TO_LAUNCH,
							entryValues[position].toString());
					editor.commit();
					getDialog().dismiss();
				}
			});

			return row;
		}

		class CustomHolder {
			private ImageView icon = null;
			private TextView text = null;
			private RadioButton radioButton = null;

			CustomHolder(View row, int position) {
				Log.d(BlueUnlockMain.LOG_TAG, entries[position] + "");
				icon = (ImageView) row.findViewById(R.id.icon);
				icon.setImageDrawable(icons[position]);
				text = (TextView) row.findViewById(R.id.label);
				text.setText(entries[position]);
				radioButton = (RadioButton) row.findViewById(R.id.radioButton);
				// The radio button does not take clicks itself, so taps go to the row's listener.
				radioButton.setClickable(false);
			}
		}

	}
}
