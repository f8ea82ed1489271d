package unnamed;

import com.jacob.activeX.ActiveXComponent;
import com.jacob.com.ComThread;
import com.jacob.com.Dispatch;
import com.jacob.com.Variant;
import com.altavan.speech.Voice;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class SapiSpeechEngine implements SpeechEngine {

	private ActiveXComponent speechComponent;
	private Dispatch voiceDispatch;
	private Dispatch voicesDispatch;
	private Dispatch outputsDispatch;
	private Voice currentVoice;
	private SpeechOption audioOutput;
	private int volume;
	private int rate;
	private int pitch;
	private boolean ready = false;
	private List<Voice> voices = new ArrayList<Voice>();
	private Set<SpeechOption> audioOutputs = new LinkedHashSet<SpeechOption>();

	/**
	 * COM must be initialised on this thread before the SAPI voice object is created; release()
	 * undoes this.
	 */
	public SapiSpeechEngine() {
		ComThread.InitMTA();
		speechComponent = new ActiveXComponent("Sapi.SpVoice");
		voiceDispatch = speechComponent.getObject();
		
		// gather available voice models
		voicesDispatch = Dispatch.call(voiceDispatch, "GetVoices").toDispatch();
	    // Each voice's key is its index as a string, and setVoice parses it back to select the
	    // token.
	    int count = Integer.valueOf(Dispatch.call(voicesDispatch, "Count").toString());
		for (int i = 0; i < count; ++i) {
			Dispatch voiceToken = Dispatch.call(voicesDispatch, "Item", new Object[] {new Variant(i)}).toDispatch();
			Voice voice = new Voice(String.valueOf(i), Dispatch.call(voiceToken, "GetDescription").toString());
			voices.add(voice);
		}
		
		// gather available audio outputs
		outputsDispatch = Dispatch.call(voiceDispatch, "GetAudioOutputs").toDispatch();
		count = Integer.valueOf(Dispatch.call(outputsDispatch, "Count").toString());
		for (int i = 0; i < count; ++i) {
			Dispatch outputDispatch = Dispatch.call(outputsDispatch, "Item", new Object[] {new Variant(i)}).toDispatch();
			SpeechOption output = new SpeechOption(String.valueOf(i), Dispatch.call(outputDispatch, "GetDescription").toString());
			audioOutputs.add(output);
		}
		
		// The engine is ready only with at least one voice and one output. Every setter and speak
		// does nothing until then.
		if ((voices.size() > 0) && (audioOutputs.size() > 0)) {
			ready = true;
		}

	}

	// Speech engine properties
	
	@Override
	public SpeechOption getAudioOutput() {
		return audioOutput;
	}

	@Override
	public Voice getDefaultVoice() {
		// Throws IndexOutOfBoundsException when no voice was found.
		return voices.get(0);
	}

	@Override
	public int getMaxVolume() {
		return 100;
	}

	@Override
	public int getDefaultRate() {
		return 0;
	}

	@Override
	public boolean supportsVolume() {
		return true;
	}

	@Override
	public boolean supportsRate() {
		return true;
	}

	@Override
	public boolean supportsPitch() {
		return true;
	}

	@Override
	public Voice getVoice() {
		return currentVoice;
	}

	@Override
	public int getVolume() {
		return volume;
	}

	@Override
	public int getRate() {
		return rate;
	}

	@Override
	public int getPitch() {
		return pitch;
	}
	
	@Override
	public boolean isReady() {
		return ready;
	}
	
	@Override
	public List<Voice> getVoices() {
		return voices;
	}

	@Override
	public List<SpeechOption> getAudioOutputs() {
		// Returns a copy in discovery order, whereas getVoices returns the live list.
		return new ArrayList<SpeechOption>(audioOutputs);
	}
	
	@Override
	public void setVoice(Voice voice) {
		if (ready) {
			int id = 0;
			try {
				// A key that is not a number falls back to voice 0, as does an index past the end.
				id = Integer.parseInt(voice.getKey());
			} catch (Exception e) {
				// keep the first voice
			}
			int count = Integer.valueOf(Dispatch.call(voicesDispatch, "Count").toString());
			if (count > 0) {
				if (id >= count) {
					id = 0;
				}
				Dispatch voiceToken = Dispatch.call(voicesDispatch, "Item", new Object[] {new Variant(id)}).toDispatch();
				Dispatch.putRef(voiceDispatch, "Voice", voiceToken);
			}
			// Records the voice passed in, even when a fallback index was selected.
			currentVoice = voice;
		}
	}

	@Override
	public void setAudioOutput(SpeechOption audioDevice) {
		if (ready) {
			int id = 0;
			try {
				id = Integer.parseInt(audioDevice.id);
			} catch (Exception e) {
				// keep the first output
			}
			int count = Integer.valueOf(Dispatch.call(outputsDispatch, "Count").toString());
			if (count > 0) {
				if (id >= count) {
					id = 0;
				}
				Dispatch outputDispatch = Dispatch.call(outputsDispatch, "Item", new Object[] {new Variant(id)}).toDispatch();
				Dispatch.putRef(voiceDispatch, "AudioOutput", outputDispatch);
			}
			audioOutput = audioDevice;
		}
	}
	
	@Override
	public void setVolume(int level) {
		if (ready) {
			// SAPI volume runs 0 to 100 and rate -10 to 10. Out-of-range levels are clamped, so
			// 150 becomes 100.
			volume = clamp(level, 0, 100);
			Dispatch.put(voiceDispatch, "Volume", new Variant(volume));
		}
	}

	@Override
	public void setRate(int level) {
		if (ready) {
			rate = clamp(level, -10, 10);
			Dispatch.put(voiceDispatch, "Rate", new Variant(rate));
		}
	}
	
	@Override
	public void setPitch(int level) {
		if (ready) {
			// Pitch has no voice property; it is only kept here and applied in speak.
			pitch = clamp(level, -10, 10);
		}
	}
	
	private static int clamp(int val, int min, int max) {
		if (val < min) {
			val = min;
		} else if (val > max) {
			val = max;
		}
		return val;
	}
	
	@Override
	public void speak(String text, boolean wait) {
		if (ready) {
			if (pitch != 0) {
				// SAPI XML pitch tag. It is left open, so it covers the whole text, and a zero
				// pitch adds no markup.
				text = "<pitch absmiddle=\"" + pitch + "\">" + text;
			}
			// Flag 1 is SAPI's asynchronous flag, so speak returns at once. Flag 2 drops queued
			// speech and blocks until speaking ends.
			if (wait) {
				Dispatch.call(voiceDispatch, "Speak", new Object[] {new Variant(text), new Variant(2)});
			} else {
				Dispatch.call(voiceDispatch, "Speak", new Object[] {new Variant(text), new Variant(1)}); 
			}
		}
	}

	@Override
	public void skip() {
		if (ready) {
			try {
				// Skipping Integer.MAX_VALUE sentences skips everything still queued.
				Dispatch.call(voiceDispatch, "Skip", new Object[] {new Variant("Sentence"), new Variant(Integer.MAX_VALUE)});
			} catch (IllegalStateException e) {
				// a failed skip is ignored
			}
		}
	}
	
	@Override
	public synchronized void release() {
		ComThread.Release();
	}

}
