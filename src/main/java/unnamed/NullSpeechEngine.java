/*
 * Implements every SpeechEngine method without effect: getters return null, zero or false, and
 * setters, speak, skip and release return at once, keeping no state.
 */
package unnamed;

import com.altavan.speech.Voice;

import java.util.List;

public final class NullSpeechEngine implements SpeechEngine {

	public NullSpeechEngine() {
	}

	@Override
	public SpeechOption getAudioOutput() {
		return null;
	}

	@Override
	public Voice getDefaultVoice() {
		return null;
	}

	@Override
	public int getMaxVolume() {
		return 0;
	}

	@Override
	public int getDefaultRate() {
		return 0;
	}

	@Override
	public boolean supportsVolume() {
		return false;
	}

	@Override
	public boolean supportsRate() {
		return false;
	}

	@Override
	public boolean supportsPitch() {
		return false;
	}

	@Override
	public Voice getVoice() {
		return null;
	}

	@Override
	public int getVolume() {
		return 0;
	}

	@Override
	public int getRate() {
		return 0;
	}

	@Override
	public int getPitch() {
		return 0;
	}

	@Override
	public boolean isReady() {
		// Always false, so this engine never reports itself ready.
		return false;
	}

	@Override
	public List<Voice> getVoices() {
		// Null rather than an empty list, as in getAudioOutputs, so callers must check for null
		// before iterating.
		return null;
	}

	@Override
	public List<SpeechOption> getAudioOutputs() {
		return null;
	}

	@Override
	public void setVoice(Voice voice) {
	}

	@Override
	public void setAudioOutput(SpeechOption dev) {
	}

	@Override
	public void setVolume(int level) {
	}

	@Override
	public void setRate(int level) {
	}

	@Override
	public void setPitch(int level) {
	}

	/**
	 * The text is dropped and wait is ignored, so the call returns at once even when wait is true.
	 */
	@Override
	public void speak(String text, boolean wait) {
	}

	@Override
	public void skip() {
	}

	@Override
	public void release() {
	}

}
