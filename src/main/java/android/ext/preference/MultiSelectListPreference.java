package android.ext.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;

import java.util.ArrayList;

/**
 * Multi-choice list over parallel entry and value arrays. The checked values are stored as one
 * comma-separated String; stored values that are not among the entry values are kept.
 */
public class MultiSelectListPreference extends DialogPreference {
	
	public interface OnPreferenceChangeListener {
		
		/**
		 * Called for each entry toggled in the dialog when it is confirmed. newValue is the new
		 * checked state as a Boolean; returning false keeps the old state.
		 */
		boolean onPreferenceChange(MultiSelectListPreference preference, int index, Object newValue);
	}
	
	private CharSequence[] m_entries;
	private CharSequence[] m_entryValues;
	private String m_value = "";
	private boolean[] m_checked;
	private boolean[] m_clicked;
	private OnPreferenceChangeListener m_listener;
	
	public MultiSelectListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MultiSelectListPreference(Context context) {
		this(context, null);
	}
	
	public void setEntries(CharSequence[] entries) {
		m_entries = entries;
	}
	
	public CharSequence[] getEntries() {
		return m_entries;
	}
	
	public void setEntryValues(CharSequence[] entryValues) {
		m_entryValues = entryValues;
	}
	
	public CharSequence[] getEntryValues() {
		return m_entryValues;
	}
	
	public void setOnPreferenceChangeListener(OnPreferenceChangeListener listener) {
		m_listener = listener;
	}
	
	/**
	 * Read from the stored value each time, so changes written elsewhere are seen.
	 */
	public String[] getValues() {
		return split(getPersistedString(m_value));
	}
	
	private static String[] split(String csv) {
		return (csv == null || csv.length() == 0) ? new String[0] : csv.split(",");
	}
	
	private static boolean contains(CharSequence[] values, CharSequence value) {
		for (CharSequence v : values) {
			if (v.toString().equals(value.toString())) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		super.onPrepareDialogBuilder(builder);
		
		if (m_entries == null || m_entryValues == null) {
			throw new IllegalStateException("MultiSelectListPreference requires entries and entry values");
		}
		
		String[] values = getValues();
		m_checked = new boolean[m_entryValues.length];
		for (int i = 0; i < m_checked.length; i++) {
			m_checked[i] = contains(values, m_entryValues[i]);
		}
		
		m_clicked = m_checked.clone();
		builder.setMultiChoiceItems(m_entries, m_clicked, new DialogInterface.OnMultiChoiceClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				m_clicked[which] = isChecked;
			}
		});
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		
		if (!positiveResult || m_checked == null) {
			return;
		}
		
		// Stored values unknown to this list come first, then the checked entries in list order.
		ArrayList<String> result = new ArrayList<String>();
		for (String value : getValues()) {
			if (!contains(m_entryValues, value)) {
				result.add(value);
			}
		}
		for (int i = 0; i < m_checked.length; i++) {
			boolean checked = m_clicked[i];
			if (checked != m_checked[i]) {
				if (m_listener != null && !m_listener.onPreferenceChange(this, i, Boolean.valueOf(checked))) {
					checked = m_checked[i];
				}
			}
			if (checked) {
				result.add(m_entryValues[i].toString());
			}
		}
		
		String value = join(result);
		if (callChangeListener(value)) {
			setValue(value);
		}
	}
	
	private static String join(ArrayList<String> values) {
		StringBuilder buf = new StringBuilder();
		for (String value : values) {
			if (buf.length() > 0) {
				buf.append(',');
			}
			buf.append(value);
		}
		return buf.toString();
	}
	
	private void setValue(String value) {
		m_value = value;
		persistString(value);
		notifyChanged();
	}
	
	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		return a.getString(index);
	}
	
	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		setValue(restorePersistedValue ? getPersistedString(m_value)
			: (defaultValue != null ? (String) defaultValue : ""));
	}
}
