/*
 * Speaks one text on run(): starts the synthesiser's output line, then writes to it the bytes
 * synthesised for the voice key.
 */
package unnamed;

import com.altavan.speech.PicoSynthesiser;

public final class PicoSpeakTask implements Runnable {

	private PicoSynthesiser synthesiser;
	private String voiceKey;
	private String text;
	
	public PicoSpeakTask(PicoSynthesiser synthesiser, String voiceKey, String text) {
		this.synthesiser = synthesiser;
		this.voiceKey = voiceKey;
		this.text = text;
	}
	
	public void run() {
		try {
			synthesiser.outputLine.start();
			byte [] speech = synthesiser.speak(voiceKey, text);
			synthesiser.outputLine.write(speech, 0, speech.length);
		} catch (Exception e) {
			// Failures are logged at debug level and not rethrown, so run() ends quietly.
			PicoSynthesiser.appLogger.debug("Problem speaking text", e);
		}
	}
}
