package unnamed;

import com.altavan.speech.PicoSynthesiser;

public final class SpeakTask2 implements Runnable {

	private PicoSynthesiser synthesiser;
	private String text;
	private String voice;
	
	public SpeakTask2(PicoSynthesiser synthesiser, String text, String voice) {
		this.synthesiser = synthesiser;
		this.text = text;
		this.voice = voice;
	}
	
	public void run() {
		try {
			synthesiser.outputLine.start();
			byte [] speech = synthesiser.speak(text, voice);
			synthesiser.outputLine.write(speech, 0, speech.length);
		} catch (Exception e) {
			PicoSynthesiser.appLogger.debug("Problem speaking text", e);
		}
	}
}
