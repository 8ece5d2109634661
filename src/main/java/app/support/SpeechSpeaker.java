/*
 * Each speak call starts a fresh TextToSpeech engine on the application context. Only if that
 * engine's init reports SUCCESS does it switch to Korean and queue the text behind anything
 * already queued.
 */
package app.support;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Reads a text aloud through the platform's TextToSpeech engine, once the engine is ready.
 */
public class SpeechSpeaker {

	private TextToSpeech tts;

	public void speak(Context context, final String text) {
		tts = new TextToSpeech(context.getApplicationContext(), new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if (status == TextToSpeech.SUCCESS) {
					tts.setLanguage(Locale.KOREAN);
					tts.speak(text, TextToSpeech.QUEUE_ADD, null, "SpeechSpeaker");
				}
			}
		});
	}
}
