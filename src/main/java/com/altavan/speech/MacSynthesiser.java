/*
 * Bridges Java to a native Mac speech library. The constructor loads the library once per process,
 * collects and sorts the native voices, adds one default output device and creates a native
 * synthesiser. Every later native call passes that synthesiser's handle back in. Setters and
 * speaking act only while the engine is available and the handle is non-zero. Volume and rate are
 * converted to the floats the native side takes. release clears the handle, so any call after it
 * does nothing.
 */
package com.altavan.speech;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

import unnamed.NativeLoader;
import unnamed.SpeechEngine;
import unnamed.SpeechOption;

/**
 * Mac text to speech synthesiser
 *
 */
public class MacSynthesiser implements SpeechEngine {

    private final static Logger LOG = Logger.getLogger("appLogger");

    /**
     * Static, so the library loads at most once per process; it stays false if loading throws,
     * letting a later constructor retry.
     */
    private static boolean libraryLoaded = false;

    private Voice currentVoice;

    private SpeechOption currentDevice;

    private int volume;

    private int rate;

    private int pitch;

    private boolean available = false;

    private List<Voice> voices = new ArrayList<>();

    private Set<SpeechOption> devices = new LinkedHashSet<>();

    /**
     * Set only when the native list has the key matched in the constructor; otherwise the first
     * sorted voice is the default.
     */
    private Voice preferredVoice;

    /**
     * Zero means no native synthesiser: before create has run, or after release.
     */
    private long nativeHandle = 0;

    /**
     * Loads the native library and gets the available voices
     */
    public MacSynthesiser(VoiceEventHandler eventHandler) {

        try {

            this.loadNativeLibrary();

            // Voices
            Voice allVoices[] = this.availableVoices();
            for (int i = 0; i < allVoices.length; i++) {
                Voice voice = allVoices[i];
                this.voices.add(voice);
                if (voice.getKey().equals("com.apple.speech.synthesis.voice.daniel.premium")) {
                    this.preferredVoice = voice;
                }
            }

            // Orders by each voice's sort field; voices lacking one compare equal, and the stable
            // sort keeps their native order.
            Collections.sort(this.voices);

            // Default device
            this.devices.add(new SpeechOption("0", "Default Audio Device"));

            // Are we ready?
            if (this.voices.size() > 0 && devices.size() > 0) {
                // The device set always holds the default entry, so readiness depends on at least
                // one voice.
                this.available = true;
            }

            this.nativeHandle = this.create(eventHandler);

        } catch (IOException ex) {
            // Only loadNativeLibrary declares IOException here; on failure available stays false
            // and the handle 0, so every guarded method does nothing.
            LOG.debug("Problem initialising speech synthesiser", ex);
        }
    }

    private native Voice[] availableVoices();

    private native long create(VoiceEventHandler eventHandler);

    private native void setvoice(long handle, String voiceKey);

    private native void setvolume(long handle, float volume);

    private native void setrate(long handle, float rate);

    private native void speak(long handle, String text);

    private native void speakandwait(long handle, String text);

    private native void stop(long handle);

    private native void destroy(long handle);

    @Override
    public final SpeechOption getAudioOutput() {
        return this.currentDevice;
    }

    @Override
    public final Voice getDefaultVoice() {
        // Null when unavailable; when available the list is non-empty, so get(0) cannot fail.
        return this.available ? (this.preferredVoice != null ? this.preferredVoice : this.voices.get(0)) : null;
    }

    @Override
    public final int getMaxVolume() {
        return 100;
    }

    @Override
    public final int getDefaultRate() {
        return 0;
    }

    @Override
    public final boolean supportsVolume() {
        return true;
    }

    @Override
    public final boolean supportsRate() {
        return true;
    }

    @Override
    public final boolean supportsPitch() {
        return false;
    }

    @Override
    public final Voice getVoice() {
        return this.currentVoice;
    }

    @Override
    public final int getVolume() {
        return this.volume;
    }

    @Override
    public final int getRate() {
        return this.rate;
    }

    @Override
    public final int getPitch() {
        return this.pitch;
    }

    @Override
    public final boolean isReady() {
        return this.available;
    }

    @Override
    public final List<Voice> getVoices() {
        // Returns the internal list itself, not a copy, so caller changes alter this engine's
        // voices.
        return this.voices;
    }

    @Override
    public final List<SpeechOption> getAudioOutputs() {
        return new ArrayList<>(this.devices);
    }

    @Override
    public final void setVoice(Voice voice) {
        if (this.available && this.nativeHandle != 0) {
            this.setvoice(this.nativeHandle, voice.getKey());
            this.currentVoice = voice;
        }
    }

    @Override
    public final void setAudioOutput(SpeechOption device) {
        if (this.available && this.nativeHandle != 0) {
            this.currentDevice = device;
        }
    }

    @Override
    public final void setVolume(int volume) {
        if (this.available && this.nativeHandle != 0) {
            // Maps 0..100 to 0.0..1.0, e.g. 60 becomes 0.6; dividing by 100.0 avoids integer
            // division truncating to 0.
            this.setvolume(this.nativeHandle, (float) (volume / 100.0));
            this.volume = volume;
        }
    }

    @Override
    public final void setRate(int rate) {
        if (this.available && this.nativeHandle != 0) {
            // Linear mapping: rate 0 gives 200, -10 gives 100 and 10 gives 300, each step adding
            // 10.
            this.setrate(this.nativeHandle, (float) (100 + 10 * (rate + 10.0)));
            this.rate = rate;
        }
    }

    @Override
    public final void setPitch(int pitch) {
        if (this.available && this.nativeHandle != 0) {
            // Stored only; no native pitch call exists, consistent with supportsPitch returning
            // false.
            this.pitch = pitch;
        }
    }

    @Override
    public final void speak(String text, boolean wait) {
        if (this.available && this.nativeHandle != 0) {
            if (wait) {
                this.speakandwait(this.nativeHandle, text);
            } else {
                this.speak(this.nativeHandle, text);
            }
        }
    }

    @Override
    public final void skip() {
        if (this.available && this.nativeHandle != 0) {
            this.stop(this.nativeHandle);
        }
    }

    @Override
    public final void release() {
        if (this.available) {
            long handle = this.nativeHandle;
            // Cleared before destroy so any later call sees 0 and skips the native side instead of
            // passing the destroyed handle.
            this.nativeHandle = 0;
            this.destroy(handle);
        }
    }

    private synchronized void loadNativeLibrary() throws IOException {
        if (!libraryLoaded) {
            String libraryName = "/libspeech.jnilib";
            LOG.debug("Loading native library " + libraryName);
            NativeLoader.load(libraryName);
            libraryLoaded = true;
        }
    }
}
