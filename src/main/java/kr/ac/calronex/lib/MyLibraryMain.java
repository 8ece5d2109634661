/*
 * Menu screen whose buttons open the folder, loan, reservation, book-request and exchange screens.
 * Button labels and the titles passed on come from the "MylibraryMenu" preferences, with built-in
 * defaults. Every destination first checks, through the helper, whether a user name is stored; if
 * not, Login opens instead. Logout clears the stored user data and returns to ElevenMain.
 */
package kr.ac.calronex.lib;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

public class MyLibraryMain extends Activity implements OnClickListener {
	LibtechActivity helper = new LibtechActivity();

	/**
	 * Labels read in onCreate; each stays "" when unset and is then passed as the destination's
	 * "StrName" extra.
	 */
	private String lendTitle ="";
	private String requestTitle ="";
	private String reservationTitle="";
	private String folderTitle="";
	
	public void ClickHandler(View target) {
		helper.ClickHandler(target);
	}

	public void onClick(View v) {
		// Stays null for any view id not matched below, so such a click starts nothing.
		Intent intent = null;
		
		if (v.getId() == R.id.BtnMyFollder) {		
			if (helper.getUserField(this, "이름").equals("")) {
				intent = new Intent(this, Login.class);
				// CLEAR_TOP with SINGLE_TOP brings an existing Login instance in the task to the
				// front and closes the activities above it, rather than stacking a new Login.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			} else {
				intent = new Intent(this,MyFolder.class );
				intent.putExtra("StrName", folderTitle);
			}
			
		} else if (v.getId() == R.id.BtnLendData) {
			if (helper.getUserField(this, "이름").equals("")) {
				intent = new Intent(this, Login.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			} else {
				intent = new Intent(this,Lend.class );
				intent.putExtra("StrName",lendTitle);
				// Lend and Reservation also receive a "lendpoint" extra that tells the opened
				// screen which list to show.
				intent.putExtra("lendpoint","history");
			}
			
		} else if (v.getId() == R.id.BtnReservation) {
			
			if (helper.getUserField(this, "이름").equals("")) {
				intent = new Intent(this, Login.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			} else {
				intent = new Intent(this,Reservation.class );
				intent.putExtra("StrName",reservationTitle);
				intent.putExtra("lendpoint","reserve");
			}
			
		} else if (v.getId() == R.id.BtnRequestbook) {
			
			if (helper.getUserField(this, "이름").equals("")) {
				intent = new Intent(this, Login.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			} else {
				intent = new Intent(this,Requestbook.class );
				intent.putExtra("StrName", requestTitle);
				intent.putExtra("requestbookpoint","rbooklist");
			}
			
		} else if (v.getId() == R.id.BtnExchangebook) {
			
			if (helper.getUserField(this, "이름").equals("")) {
				intent = new Intent(this, Login.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			} else {
				// The exchange button reuses Reservation, with a fixed title and its own
				// "lendpoint" value.
				intent = new Intent(this,Reservation.class );
				intent.putExtra("StrName", "캠퍼스간 교류도서 신청목록");
				intent.putExtra("lendpoint","exchange");
			}
		} else if (v.getId() == R.id.BtnJoongbuLogout) {
			// Every user field is saved as an empty string, so a later check of the stored name
			// finds it empty and sends the user to Login.
			helper.saveUserPrefs(this, "", "", "", "", "", "", "", "", "", "", "", "", "", "");
			
			intent = new Intent(this, ElevenMain.class);
		}
		
		
		if (intent != null)
		    startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		ElevenMain.activityStack.add(this);
		helper.currentActivity = this;
		helper.activities = ElevenMain.activityStack;
		
		helper.initLayout(this, "My Library", "false");
		
		
		// The four stored labels are keyed "MyLibrary1" to "MyLibrary4" and default to "" when
		// absent.
		SharedPreferences libtechMenu = getSharedPreferences("MylibraryMenu", MODE_PRIVATE);

		lendTitle = libtechMenu.getString("MyLibrary1", "");
		requestTitle = libtechMenu.getString("MyLibrary2", "");
		reservationTitle = libtechMenu.getString("MyLibrary3", "");
		folderTitle = libtechMenu.getString("MyLibrary4", "");
		
		Button BtnMyFollder = (Button) findViewById(R.id.BtnMyFollder);
		Button BtnLendData = (Button) findViewById(R.id.BtnLendData);
		Button BtnReservation = (Button) findViewById(R.id.BtnReservation);
		Button BtnRequestbook = (Button) findViewById(R.id.BtnRequestbook);
		Button BtnExchangebook = (Button) findViewById(R.id.BtnExchangebook);
		
		// A blank stored label falls back to the built-in Korean button text.
		BtnLendData.setText(LibtechActivity.isBlank(lendTitle) ? "대출조회" : lendTitle);
		
		BtnRequestbook.setText(LibtechActivity.isBlank(requestTitle) ? "도서신청" : requestTitle);
		BtnReservation.setText(LibtechActivity.isBlank(reservationTitle) ? "예약현황" : reservationTitle);
		BtnMyFollder.setText(LibtechActivity.isBlank(folderTitle) ? "나의폴더" : folderTitle);
		
		
		// Only these five buttons are wired to onClick here.
		BtnMyFollder.setOnClickListener(this);
		BtnLendData.setOnClickListener(this);
		BtnReservation.setOnClickListener(this);
		BtnRequestbook.setOnClickListener(this);
		BtnExchangebook.setOnClickListener(this);
		
	}
}
