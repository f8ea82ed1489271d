package unnamed;

import com.altavan.speech.Voice;

import java.util.List;

/**
 * Abstraction of a TTS engine. Allows for different
 * argument types and defaults for different engines.
 * Decouples UI conventions from engine implementations.
 */
public interface SpeechEngine {
	
	// Speech engine properties
	SpeechOption getAudioOutput();
	Voice getDefaultVoice();
	int getMaxVolume();
	int getDefaultRate();
	boolean supportsVolume();
	boolean supportsRate();
	boolean supportsPitch();

	// Speech voice properties
	Voice getVoice();
	int getVolume();
	int getRate();
	int getPitch();
	/**
	 * SapiSpeechEngine ignores setters and speak while this is false.
	 */
	boolean isReady();
	
	List<Voice> getVoices();
	List<SpeechOption> getAudioOutputs();

	// Speech engine actions
	void setVoice(Voice voice);
	void setAudioOutput(SpeechOption dev);
	void setVolume(int level);
	void setRate(int level);
	void setPitch(int level);
	/**
	 * In SapiSpeechEngine, wait true blocks until the text is spoken, and false returns at once.
	 */
	void speak(String text, boolean wait);
	void skip();
	
	// Resources
	void release();
}
