/*
 * Wraps a Context to test whether the KakaoTalk package is installed and to send it plain text
 * through an ACTION_SEND intent aimed at that package only.
 */
package app.support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

/**
 * Shares text to KakaoTalk, when it is installed.
 */
public class KakaoLinkSender {

	static final String KAKAOTALK_PACKAGE = "com.kakao.talk";

	private final Context context;

	private KakaoLinkSender(Context context) {
		this.context = context;
	}

	public static KakaoLinkSender getInstance(Context context) {
		return new KakaoLinkSender(context);
	}

	public boolean isInstalled() {
		try {
			context.getPackageManager().getPackageInfo(KAKAOTALK_PACKAGE, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Hands the text to KakaoTalk's share screen. */
	public void sendText(String text) {
		// The intent names the package, so startActivity throws ActivityNotFoundException when
		// KakaoTalk is absent; isInstalled must be checked first.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.setPackage(KAKAOTALK_PACKAGE);
		intent.putExtra(Intent.EXTRA_TEXT, text);
		// FLAG_ACTIVITY_NEW_TASK lets the start succeed from a context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
