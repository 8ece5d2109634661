/*
 * Covers push messaging end to end: registering the device token with the server under the
 * logged-in id and removing it again, turning a delivered message into a notification that opens
 * the message list, and deleting list entries one at a time or all together. Messages are
 * delivered by starting the messaging service with a MESSAGING_EVENT intent that carries title and
 * body extras. Each delivery is expected to be stored so the list can show it later.
 */
package kr.ac.calronex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;

import com.google.firebase.iid.FirebaseInstanceId;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

public class PushTest extends AppTestBase {

	@Test
	public void registrationSendsTheTokenWithTheLoggedInId() throws Exception {
		Login login = login(STUDENT, STUDENT_PASS);
		// The prompt's 취소 in login() posts an unregistration; its answer is awaited so that it
		// cannot reach the server after the registration below.
		waitFor(() -> ShadowLog.getLogsForTag("tag").stream().anyMatch(l -> l.msg.equals("메시지 서비스 등록 성공")));
		ShadowLog.clear();
		// true registers and false unregisters; the server map keyed by user id holds the token
		// only between these two calls.
		login.registerPush(true);
		// The token the app sends must match the one the Firebase instance id reports, so it is
		// read here for the comparison.
		String token = FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken();
		waitFor(() -> token.equals(server.pushRegistrations.get(STUDENT)));
		// The log was cleared above, so this waits for the new registration's answer before the
		// unregistration below is sent.
		waitFor(() -> ShadowLog.getLogsForTag("tag").stream().anyMatch(l -> l.msg.equals("메시지 서비스 등록 성공")));
		login.registerPush(false);
		waitFor(() -> !server.pushRegistrations.containsKey(STUDENT));
	}

	NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	void deliver(String title, String body) {
		Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("title", title).putExtra("body", body);
		// The service is created and given one start command with the event intent, the route by
		// which a message reaches it in these tests.
		Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
	}

	@Test
	public void receivedMessageIsNotifiedAndListed() {
		deliver("도서관 알림", "희망도서가 입수되었습니다.");
		Notification shown = shadowOf(notifications()).getNotification(0);
		assertEquals("도서관 알림", shadowOf(shown).getContentTitle().toString());
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(MyPushList.class.getName(), tap.getComponent().getClassName());
		MyPushList list = open(MyPushList.class, tap);
		ListView lv = list.findViewById(android.R.id.list);
		assertEquals("희망도서가 입수되었습니다.", text(lv.getAdapter().getView(0, null, lv), R.id.text_pushmessage));
		// Opening the list from the notification is expected to clear every shown notification.
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	@Test
	public void listDeletesOneThenAll() {
		deliver("알림", "첫째");
		deliver("알림", "둘째");
		deliver("알림", "셋째");
		MyPushList list = open(MyPushList.class, intent(MyPushList.class, "StrName", "알림메시지"));
		ListView lv = list.findViewById(android.R.id.list);
		assertEquals(3, lv.getAdapter().getCount());
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		// The positive button deletes only the tapped message, so the first row then shows the
		// second delivery.
		clickAlert(DialogInterface.BUTTON_POSITIVE);
		assertEquals("선택한 메시지가 삭제되었습니다.", toast());
		assertEquals(2, lv.getAdapter().getCount());
		assertEquals("둘째", text(lv.getAdapter().getView(0, null, lv), R.id.text_pushmessage));
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		// The neutral button of the same dialog removes every stored message.
		clickAlert(DialogInterface.BUTTON_NEUTRAL);
		assertEquals("전체 메시지가 삭제되었습니다.", toast());
		assertEquals(0, lv.getAdapter().getCount());
	}
}
