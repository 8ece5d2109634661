/*
 * Handles the close button of the non-reservable dialog by cancelling the dialog stored on the
 * activity by BookItemClickListener.
 */
package kr.ac.calronex.lib;

import android.content.DialogInterface;

class UnavailableCancelListener implements DialogInterface.OnClickListener {
	final BookItemClickListener itemListener;

	UnavailableCancelListener(BookItemClickListener itemListener) {
		this.itemListener = itemListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.itemListener.searchDetail.dialog.cancel();
	}
}
