/*
 * Handles the reserve button by passing the clicked book id, the row's realreg value and the
 * static reserve type to SearchDetail.reserveBook, which builds the request and submits it.
 */
package kr.ac.calronex.lib;

import android.content.DialogInterface;

import java.util.HashMap;

class ReserveClickListener implements DialogInterface.OnClickListener {
	final BookItemClickListener itemListener;
	final HashMap mapData;

	ReserveClickListener(BookItemClickListener itemListener, HashMap mapData) {
		this.itemListener = itemListener;
		this.mapData = mapData;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.itemListener.searchDetail.reserveBook(this.itemListener.bookId,
				(String) this.mapData.get("realreg"), SearchDetail.reserveType);
	}
}
