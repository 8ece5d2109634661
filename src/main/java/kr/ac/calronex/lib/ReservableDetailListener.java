/*
 * Handles the detail button of the reservable dialog by opening the ISBN detail page through the
 * activity held by BookItemClickListener.
 */
package kr.ac.calronex.lib;

import android.content.DialogInterface;

class ReservableDetailListener implements DialogInterface.OnClickListener {
	final BookItemClickListener itemListener;

	ReservableDetailListener(BookItemClickListener itemListener) {
		this.itemListener = itemListener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.itemListener.searchDetail.openIsbnDetail();
	}
}
