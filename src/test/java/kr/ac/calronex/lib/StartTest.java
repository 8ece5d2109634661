/*
 * Checks the start activity. On a normal device it reports one app start to the server, opens the
 * main menu and finishes. On a device with an su binary it shows a blocking dialog, reports
 * nothing, opens nothing, and finishes only when its button is pressed.
 */
package kr.ac.calronex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

	@Test
	public void startReportsToServerAndOpensMain() {
		StartBg start = Robolectric.buildActivity(StartBg.class).setup().get();
		assertEquals(1, server.appStarts);
		assertEquals(ElevenMain.class.getName(), nextStarted().getComponent().getClassName());
		assertTrue(start.isFinishing());
	}

	/** A rooted device: the test plants an su binary where such devices have one, then removes it. */
	@Test
	public void blockedDeviceShowsTheDialogAndOpensNothing() throws Exception {
		File su = new File("/su/bin/su");
		// Both calls must return true, so a path left over from an earlier run fails here instead
		// of passing by accident.
		assertTrue(su.getParentFile().mkdirs() && su.createNewFile());
		try {
			StartBg start = Robolectric.buildActivity(StartBg.class).setup().get();
			assertEquals("해당 기기에서는 앱을 실행할 수 없습니다.", text(latestDialog().getWindow().getDecorView(), R.id.sb_dialog_title_text));
			assertNull(nextStarted());
			assertEquals(0, server.appStarts);
			clickCustom(R.id.sb_dialog_button1);
			assertTrue(start.isFinishing());
		} finally {
			// The file goes first, then /su/bin, then /su, since each directory must be empty
			// before it can be deleted.
			su.delete();
			su.getParentFile().delete();
			su.getParentFile().getParentFile().delete();
		}
	}
}
