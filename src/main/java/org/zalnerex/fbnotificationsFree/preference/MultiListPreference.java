package org.zalnerex.fbnotificationsFree.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference with several choices. The chosen entry values are kept as one string under
 * the key, joined with SEPARATOR ("nots,events"); "" means none. While nothing is stored every
 * choice counts as chosen, as FbService reads the key with the default "nots,friends,events,inbox"
 * and checks a category with contains().
 */
public class MultiListPreference extends ListPreference {
	
	public static final String SEPARATOR = ",";
	
	// Choices ticked in the open dialog
	private boolean[] checked = null;
	
	public MultiListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Which entry values are chosen, in entry order
	 */
	private boolean[] getChosen() {
		CharSequence[] values = getEntryValues();
		// One flag per entry value, in the same order as getEntries(), which formatSummary relies
		// on.
		boolean[] chosen = new boolean[values.length];
		String value = getValue();
		for(int i = 0; i < values.length; i++) {
			// Wrapping both sides in SEPARATOR matches whole values only: ",nots,events," contains
			// ",nots," but not ",not,". A null value marks every choice.
			chosen[i] = value == null || (SEPARATOR + value + SEPARATOR).contains(
					SEPARATOR + values[i] + SEPARATOR);
		}
		return chosen;
	}
	
	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// A fresh array each time the dialog opens; the click listener writes into it until the
		// dialog closes.
		checked = getChosen();
		builder.setMultiChoiceItems(getEntries(), checked,
				new DialogInterface.OnMultiChoiceClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which, boolean isChecked) {
				checked[which] = isChecked;
			}
		});
	}
	
	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if(positiveResult && checked != null) {
			CharSequence[] values = getEntryValues();
			StringBuilder value = new StringBuilder();
			for(int i = 0; i < values.length; i++) {
				if(checked[i]) {
					// Joined in entry order with no leading or trailing separator, e.g.
					// "nots,events"; nothing ticked gives "".
					value.append(value.length() > 0 ? SEPARATOR : "").append(values[i]);
				}
			}
			// A change listener can veto the new value, and the stored value then stays as it was.
			if(callChangeListener(value.toString())) {
				setValue(value.toString());
			}
		}
		// Cleared on every close, so a later close without a prepared dialog does nothing.
		checked = null;
	}
	
	/**
	 * The summary: none when nothing is chosen, all when everything is, otherwise the chosen
	 * entries
	 */
	public String formatSummary(String none, String all) {
		CharSequence[] entries = getEntries();
		boolean[] chosen = getChosen();
		StringBuilder summary = new StringBuilder();
		int count = 0;
		for(int i = 0; i < chosen.length; i++) {
			if(chosen[i]) {
				summary.append(count++ > 0 ? ", " : "").append(entries[i]);
			}
		}
		// With no entries at all, count and length are both 0, so none is returned.
		return count == 0 ? none : count == chosen.length ? all : summary.toString();
	}
}
