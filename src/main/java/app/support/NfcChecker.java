/*
 * Reports NFC as available only when the device has an adapter and that adapter is switched on.
 */
package app.support;

import android.app.Activity;
import android.nfc.NfcAdapter;

/**
 * Tells whether the device has an NFC adapter that is switched on.
 */
public class NfcChecker {

	private final Activity activity;

	public NfcChecker(Activity activity) {
		this.activity = activity;
	}

	public boolean isNfcAvailable() {
		// getDefaultAdapter returns null on hardware without NFC.
		NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
		return adapter != null && adapter.isEnabled();
	}
}
