/*
 * Toggles the expanded state of the tapped FAQ entry in FaqList, then refreshes the adapter so the
 * row redraws. The log line chosen follows the state before the toggle: "Reading" on opening,
 * "Read" on closing.
 */
package org.zalnerex.fbnotificationsFree;

import android.view.View;
import android.widget.AdapterView;

import org.zalnerex.fbnotificationsFree.database.FaqEntry;
import org.zalnerex.fbnotificationsFree.log.FileLogger;

final class FaqItemClickListener implements AdapterView.OnItemClickListener {

	final FaqList	list;

	FaqItemClickListener(final FaqList listCopy) {
		list = listCopy;
	}

	public final void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
		// The row position indexes list.faqItems directly, so that list must stay in the same
		// order as the adapter's rows; a null entry is ignored.
		final FaqEntry selectedEntry = list.faqItems.get(position);

		if (selectedEntry != null) {
			if (!selectedEntry.isExpanded()) {
				FileLogger.getInstance().log(FaqList.logTag, "Reading FAQ item: " + selectedEntry.getQuestion(), true);
			} else {
				FileLogger.getInstance().log(FaqList.logTag, "Read FAQ item: " + selectedEntry.getQuestion(), true);
			}

			selectedEntry.setExpanded(!selectedEntry.isExpanded());
			list.faqAdapter.notifyDataSetChanged();

			list.faqAdapter.setNotifyOnChange(false);
		}
	}
}
