/*
 * Opens a dialog for a tapped holding row. It copies the book fields already shown on the
 * SearchDetail screen into an inflated sub-layout, then uses the row's lend_htmlTemp value to
 * decide whether a reserve button is offered. The built dialog is stored in searchDetail.dialog,
 * so the button listener classes can cancel it or call back into the activity through this
 * listener's fields.
 */
package kr.ac.calronex.lib;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;

class BookItemClickListener implements AdapterView.OnItemClickListener {
	/**
	 * The button listener classes reach the activity, its dialog and the book id only through
	 * these fields.
	 */
	final SearchDetail searchDetail;
	final ListView listView;
	final String bookId;

	BookItemClickListener(SearchDetail searchDetail, ListView listView, String bookId) {
		this.searchDetail = searchDetail;
		this.listView = listView;
		this.bookId = bookId;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		// Items come from the SimpleAdapter built in showDetail, so each one is the
		// HashMap<String, String> filled there for one holding.
		HashMap<String, String> mapData = (HashMap<String, String>) this.listView.getItemAtPosition(position);
		
		LayoutInflater inflater = (LayoutInflater) this.searchDetail.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customView = inflater.inflate(R.layout.lendsubmenu, null);
		
		TextView txtTitle = (TextView) customView.findViewById(R.id.txtTitle_LENDSUB);
		TextView txtView1 = (TextView) customView.findViewById(R.id.txtView1_LENDSUB);
		TextView txtView2 = (TextView) customView.findViewById(R.id.txtView2_LENDSUB);
		TextView txtView3 = (TextView) customView.findViewById(R.id.txtView3_LENDSUB);
		TextView txtView4 = (TextView) customView.findViewById(R.id.txtView4_LENDSUB);
		TextView txtView5 = (TextView) customView.findViewById(R.id.txtView5_LENDSUB);
		
		// These texts already carry their labels, because showDetail prefixed them, so the dialog
		// shows them unchanged.
		txtTitle.setText(this.searchDetail.titleView.getText());
		txtView1.setText(this.searchDetail.authorView.getText());
		txtView2.setText(this.searchDetail.yearView.getText());
		txtView3.setText(this.searchDetail.publisherView.getText());	
		txtView4.setText(this.searchDetail.callNoView.getText());
		
		// 수록지명이 있는 경우에는..
		if( this.searchDetail.seriesView.getVisibility() == View.VISIBLE ) {
			txtView5.setText(this.searchDetail.seriesView.getText());
		} else {// 그렇지 않은 경우에는.. View 치운다.
			txtView5.setVisibility(View.GONE);
		} // if

		// A row is reservable only if lend_htmlTemp is non-empty and contains the reservable
		// marker. showDetail sets that marker whenever the holding's l_lend_html was non-empty,
		// and otherwise stores an empty string.
		Boolean isReservable = false;
		if (!TextUtils.isEmpty(mapData.get("lend_htmlTemp")) && mapData.get("lend_htmlTemp").indexOf("예약가능") > -1) {
			isReservable = true;
		}
		// This is written to the static field before the dialog exists, so ReserveClickListener
		// reads this value when the reserve button is pressed.
		this.searchDetail.reserveType = "Booking"; 
		
		// Both branches have the detail and close buttons. Only the reservable branch adds the
		// reserve button, which gets this row's map so it can send the row's realreg value.
		if( isReservable ) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this.searchDetail);
			builder.setTitle(this.searchDetail.titleView.getText())
				.setNeutralButton("상세보기", new ReservableDetailListener(this))
			   .setPositiveButton("예약하기", new ReserveClickListener(this, mapData))
			   .setNegativeButton("닫기", new ReservableCancelListener(this))
			   .setView(customView);
			this.searchDetail.dialog = builder.create(); 
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.searchDetail);
			builder.setTitle(this.searchDetail.titleView.getText())
				.setNeutralButton("상세보기", new UnavailableDetailListener(this))
			   .setNegativeButton("닫기", new UnavailableCancelListener(this))
			   .setView(customView);
			this.searchDetail.dialog = builder.create(); 
		}
		this.searchDetail.dialog.show();
	} // end method()
	
} // end class
