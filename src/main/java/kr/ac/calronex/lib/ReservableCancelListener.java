/*
 * Handles the close button of the reservable dialog by cancelling the dialog that
 * BookItemClickListener stored on the activity.
 */
package kr.ac.calronex.lib;

import android.content.DialogInterface;

class ReservableCancelListener implements DialogInterface.OnClickListener {
	final BookItemClickListener itemListener;

	ReservableCancelListener(BookItemClickListener itemListener) {
		this.itemListener = itemListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.itemListener.searchDetail.dialog.cancel();
	}
}
