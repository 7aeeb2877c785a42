/*
 * A dialog preference that edits a time of day and keeps it as a String. The value is restored or
 * defaulted in onSetInitialValue, loaded into the picker when the dialog is bound, and formatted
 * back and persisted when the dialog is confirmed. The picker is rebuilt for each dialog and
 * follows the device's 12- or 24-hour setting.
 */
package android.ext.preference;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Locale;

/**
 * Time picker preference. The value is stored as a String "H:MM", for example "8:00".
 */
public class TimePreference extends DialogPreference {
	
	private String m_value;
	private TimePicker m_picker;
	
	public TimePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public TimePreference(Context context) {
		this(context, null);
	}
	
	public String getValue() {
		return m_value;
	}
	
	private void setValue(String value) {
		m_value = value;
		persistString(value);
		notifyChanged();
	}
	
	/**
	 * Expects "H:MM". A null value, which is what an absent default gives, counts as 0 here and in
	 * minutes.
	 */
	private static int hours(String value) {
		return (value != null) ? Integer.parseInt(value.split(":")[0]) : 0;
	}
	
	private static int minutes(String value) {
		return (value != null) ? Integer.parseInt(value.split(":")[1]) : 0;
	}
	
	@Override
	protected View onCreateDialogView() {
		m_picker = new TimePicker(getContext());
		m_picker.setIs24HourView(DateFormat.is24HourFormat(getContext()));
		return m_picker;
	}
	
	@Override
	protected void onBindDialogView(View view) {
		super.onBindDialogView(view);
		// With a null value the picker opens at 0:00.
		m_picker.setCurrentHour(hours(m_value));
		m_picker.setCurrentMinute(minutes(m_value));
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		if (positiveResult) {
			// Clearing focus first commits a number still being typed into the picker's fields
			// before it is read.
			m_picker.clearFocus();
			// Minutes are zero-padded and hours are not: 8 and 5 give "8:05", and 14 and 30 give
			// "14:30". Locale.US keeps the digits ASCII so hours and minutes can parse them back.
			String value = String.format(Locale.US, "%d:%02d", m_picker.getCurrentHour(), m_picker.getCurrentMinute());
			if (callChangeListener(value)) {
				setValue(value);
			}
		}
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}
	
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// When nothing is restored and no default is set, the value becomes null.
		setValue(restorePersistedValue ? getPersistedString(m_value) : (String) defaultValue);
	}
}
