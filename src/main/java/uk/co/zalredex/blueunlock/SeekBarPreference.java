/*
 * A dialog preference that shows a message, a live value label and a SeekBar running from 0 to
 * max, all read from the XML attributes in the constructor. Opening the dialog loads the stored
 * int, or the XML default, into the bar. A positive close stores the bar's progress only if the
 * change listener accepts it.
 */
package uk.co.zalredex.blueunlock;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Dialog with a SeekBar that stores the chosen value as an int under the
 * preference's key
 */
public class SeekBarPreference extends DialogPreference implements
		SeekBar.OnSeekBarChangeListener {

	private String dialogMessage;
	private String suffix;
	private int defaultValue;
	private int max;

	/**
	 * Not private, so code in the same package, such as the tests, can set the progress directly.
	 */
	SeekBar seekBar;
	private TextView valueText;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.SeekBarPreference);
		dialogMessage = a.getString(R.styleable.SeekBarPreference_dialogMessage);
		suffix = a.getString(R.styleable.SeekBarPreference_suffix);
		defaultValue = a.getInt(R.styleable.SeekBarPreference_defaultValue, 0);
		max = a.getInt(R.styleable.SeekBarPreference_max, 100);
		// The TypedArray is recycled once all four attributes are copied into fields; it must not
		// be read after this.
		a.recycle();
	}

	@Override
	protected View onCreateDialogView() {
		LinearLayout layout = new LinearLayout(getContext());
		layout.setOrientation(LinearLayout.VERTICAL);
		// These padding values are raw pixels, not density-scaled units.
		layout.setPadding(24, 12, 24, 12);

		TextView messageText = new TextView(getContext());
		messageText.setText(dialogMessage);
		layout.addView(messageText);

		valueText = new TextView(getContext());
		layout.addView(valueText);

		seekBar = new SeekBar(getContext());
		seekBar.setMax(max);
		seekBar.setOnSeekBarChangeListener(this);
		layout.addView(seekBar);

		int value = getPersistedInt(defaultValue);
		seekBar.setProgress(value);
		// setProgress fires the listener only when the progress changes, and a new bar starts at
		// 0, so a stored 0 would leave the label empty without this direct call.
		onProgressChanged(seekBar, value, false);
		return layout;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		// Cancel, dismissal or a veto from the change listener leaves the stored value as it was.
		if (positiveResult && callChangeListener(seekBar.getProgress())) {
			persistInt(seekBar.getProgress());
		}
	}

	public void onProgressChanged(SeekBar seek, int value, boolean fromTouch) {
		valueText.setText(value + " " + suffix);
	}

	public void onStartTrackingTouch(SeekBar seek) {
	}

	public void onStopTrackingTouch(SeekBar seek) {
	}
}
