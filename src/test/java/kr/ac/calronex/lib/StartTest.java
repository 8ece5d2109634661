package kr.ac.calronex.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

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
}
