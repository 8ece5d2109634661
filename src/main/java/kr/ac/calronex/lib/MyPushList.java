/*
 * Shows the stored push messages in a list, each row holding a date, the message text and its
 * numeric id. Tapping a row reads those three values back from the row's own views and opens a
 * dialog that can delete that one message, delete all messages, or close. Every change to storage
 * goes through a fresh PushListDatabase and then loadPushList, which reads the messages again and
 * installs a new adapter so the list matches storage. On creation the screen joins the shared
 * ElevenMain activity stack and clears notification id 0.
 */
package kr.ac.calronex.lib;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import app.support.PushListDatabase;
import app.support.PushMessage;

import java.util.ArrayList;

public class MyPushList extends ListActivity {

	LibtechActivity libHelper = new LibtechActivity();
	private PushListDatabase pushDb;
	private ArrayList<PushMessage> pushList;
	private ListView listView;
    private AlertDialog dialog;
	
	private void showDeleteDialog(String title, String message ,String id ) {
		
		// The id arrives as the text that getView wrote with Integer.toString, so parsing it gives
		// back the row's stored id; it is final so both button listeners can capture it.
		final int deleteId = Integer.parseInt(id); 
		
		LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		View deleteView = inflater.inflate(R.layout.pushdelete, null);
		
		TextView txtPushDate = (TextView)deleteView.findViewById(R.id.txtPushDate);
		TextView txtPushMessage = (TextView)deleteView.findViewById(R.id.txtPushMessage);
		
		txtPushDate.setText(title);
		txtPushMessage.setText(message);
        
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("선택레코드 삭제")
			   .setNeutralButton("메시지 전체 삭제", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Opens a new helper for the delete, and loadPushList then replaces pushDb
					// again and closes it, so the list is rebuilt from storage after each delete.
					pushDb = new PushListDatabase(MyPushList.this);
					pushDb.deleteAll();
					loadPushList();
					Toast.makeText(MyPushList.this, "전체 메시지가 삭제되었습니다.", Toast.LENGTH_SHORT).show();
				}
			}).setPositiveButton("삭제", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					pushDb = new PushListDatabase(MyPushList.this);
					pushDb.deleteById(deleteId);
					loadPushList();
					Toast.makeText(MyPushList.this, "선택한 메시지가 삭제되었습니다.", Toast.LENGTH_SHORT).show();
				}
			}).setNegativeButton("닫기", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Goes through the field, which create() below has already filled by the time
					// any button can be pressed.
					MyPushList.this.dialog.cancel();
				}
			}).setView(deleteView);
		dialog = builder.create();
		dialog.show();
	}
	
	private void loadPushList() {
		// Reloads every message and sets a new adapter each time instead of changing the old one;
		// the database is closed only after the list has been copied into pushList.
		pushDb = new PushListDatabase(this);
		pushList = pushDb.loadMessages();
		PushListAdapter adapter = new PushListAdapter(this, R.layout.pushlistviews, pushList);
		setListAdapter(adapter);
		pushDb.close();
	}

	public void ClickHandler(View view)
	{
		libHelper.ClickHandler(view);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registers this screen in the shared stack and hands that same stack to libHelper before
		// its layout is set up.
		ElevenMain.activityStack.add(this);
		libHelper.currentActivity = this;
		libHelper.activities = ElevenMain.activityStack;
		String titleStr = getIntent().getStringExtra("StrName");
		libHelper.initLayout(this, titleStr, "false");
		
		listView = (ListView)findViewById(android.R.id.list);
		
		loadPushList();
		
		NotificationManager notiManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Removes the notification with id 0 from this app's NotificationManager when the list is
		// opened.
		notiManager.cancel(0);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // listview with textView
                TextView text_pushtitle = (TextView) view.findViewById(R.id.text_pushtitle);
                TextView text_pushmessage = (TextView) view.findViewById(R.id.text_pushmessage);
                TextView text_pushid = (TextView) view.findViewById(R.id.text_pushid);
                // The row's date, message and id are read from its TextViews rather than from
                // pushList, so they are exactly what getView last bound to that row.
                showDeleteDialog(text_pushtitle.getText().toString(), text_pushmessage.getText().toString(), text_pushid.getText().toString());
            }
		});
	}
	
	@Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes whichever helper was created last, whether by loadPushList or by a dialog button.
        pushDb.close();
	}
	
	private class PushListAdapter extends ArrayAdapter<PushMessage> {

		private ArrayList<PushMessage> items;
		
		public PushListAdapter(Context context, int textViewResourceId, ArrayList<PushMessage> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A recycled row is reused as it is, and pushlistviews is inflated only when the list
			// supplies no view; every field is rebound below either way.
			if(v == null) {
				LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.pushlistviews, null);
			}
			PushMessage p = items.get(position);
			TextView txtDate = (TextView)v.findViewById(R.id.text_pushtitle);
			TextView txtMsg = (TextView)v.findViewById(R.id.text_pushmessage);
			TextView txtId = (TextView)v.findViewById(R.id.text_pushid);
			int pushId = p.getId();

			txtDate.setText(p.getIndate());
			txtMsg.setText(p.getMessage());
			// The id is stored as text here and parsed back in showDeleteDialog.
			txtId.setText(Integer.toString(pushId));
			return v;
		}
	}
}
