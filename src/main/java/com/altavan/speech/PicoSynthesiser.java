/*
 * Speaks text through the native Pico engine. The constructor loads the library, initialises the
 * engine once across all instances, reads its voices and opens a 16 kHz mono 16-bit audio line.
 * speak wraps the text in volume, pitch and speed markup from the stored settings. It then either
 * hands the markup to a PicoSpeakTask on a new thread or synthesises PCM bytes and writes them to
 * the line itself. The class object locks engine init, close and speaking. release closes the line
 * and the engine, so the next constructor initialises the engine again.
 */
package com.altavan.speech;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;

import org.apache.log4j.Logger;

import unnamed.NativeLoader;
import unnamed.PicoSpeakTask;
import unnamed.SpeechEngine;
import unnamed.SpeechOption;

/**
 * Pico text to speech synthesiser
 *
 */
public class PicoSynthesiser implements SpeechEngine {

    public final static Logger appLogger = Logger.getLogger("appLogger");
    private final static Logger messageLogger = Logger.getLogger("msgLogger");
    private static boolean libraryLoaded = false;
    /**
     * Static so the missing-package message is logged once per process, however many instances
     * fail.
     */
    private static boolean speechWarned = false;
    /**
     * Set by the first constructor to reach init and cleared by release, both under the class
     * lock.
     */
    private static boolean initialised = false;
    private Voice currentVoice;
    private SpeechOption currentDevice;
    private int volume = 60;
    private int rate = 0;
    private int pitch = -3;
    private boolean available = false;
    private List<Voice> voices = new ArrayList<>();
    private Set<SpeechOption> devices = new LinkedHashSet<>();
    public SourceDataLine outputLine;

    /**
     * Loads the native library and gets the available voices
     */
    public PicoSynthesiser() {
        try {
            try {
                this.loadNativeLibrary();

            } catch (IOException ex) {
                if (!speechWarned) {
                    speechWarned = true;
                    messageLogger.info("Speech not available");
                    appLogger.info("For speech, install the Pico text-to-speech package: libttspico0");
                }
                // Leaves available false, no voices and a null outputLine, which skip and release
                // check before touching the line.
                return;
            }

            synchronized (PicoSynthesiser.class) {
                if (!initialised) {
                    this.init();
                    initialised = true;
                }
            }

            // Voices
            Voice allVoices[] = this.availableVoices();
            for (int i = 0; i < allVoices.length; i++) {
                Voice voice = allVoices[i];
                this.voices.add(voice);
            }

            // Default device
            this.devices.add(new SpeechOption("0", "Default Audio Device"));

            // Output line: 16000 Hz, signed 16-bit PCM, mono, little-endian
            AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
            // Throws if no line supports this format; the catch below logs it and available stays
            // false.
            this.outputLine = (SourceDataLine) AudioSystem.getLine(new DataLine.Info(SourceDataLine.class, format));
            this.outputLine.open(format);

            // Are we ready?
            if (this.voices.size() > 0 && devices.size() > 0) {
                this.available = true;
                // getDefaultVoice takes the first list entry, so it is called only once the list
                // is known to be non-empty.
                this.currentVoice = this.getDefaultVoice();
            }

        } catch (Exception ex) {
            // init may already have run when a later step lands here, so initialised can be true
            // while this instance stays unavailable.
            appLogger.debug("Problem initialising speech synthesiser", ex);
        }
    }

    private native void init();

    private native void close();

    private native Voice[] availableVoices();

    public native byte[] speak(String voiceKey, String text);

    @Override
    public final SpeechOption getAudioOutput() {
        return this.currentDevice;
    }

    @Override
    public final Voice getDefaultVoice() {
        // Throws IndexOutOfBoundsException when no voices were loaded; there is no null fallback.
        return this.voices.get(0);
    }

    @Override
    public final int getMaxVolume() {
        return 60;
    }

    @Override
    public final int getDefaultRate() {
        return -3;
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
        return true;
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
        return this.voices;
    }

    @Override
    public final List<SpeechOption> getAudioOutputs() {
        return new ArrayList<>(this.devices);
    }

    @Override
    public final void setVoice(Voice voice) {
        this.currentVoice = voice;
    }

    @Override
    public final void setAudioOutput(SpeechOption device) {
        this.currentDevice = device;
    }

    @Override
    public final void setVolume(int volume) {
        this.volume = volume;
    }

    @Override
    public final void setRate(int rate) {
        this.rate = rate;
    }

    @Override
    public final void setPitch(int pitch) {
        this.pitch = pitch;
    }

    @Override
    public final void speak(String text, boolean wait) {
        String volume = "<volume level='" + this.volume + "'>" + text + "</volume>";
        // Maps pitch around 125 in steps of 7.5: -3 gives 102.5, which Math.rint rounds half to
        // even, giving 102; 0 gives 125.
        String pitch = "<pitch level='" + (int) Math.rint(125 + this.pitch * 7.5) + "'>" + volume + "</pitch>";
        // Speed is 100 at rate 0 and changes by 10 per step, e.g. -3 gives 70; this tag wraps the
        // pitch and volume tags.
        String speed = "<speed level='" + (this.rate + 10) * 10 + "'>" + pitch + "</speed>";
        // Serialises speaking across all instances; in the waiting branch the lock is held through
        // synthesis and playback.
        synchronized (PicoSynthesiser.class) {
            if (!wait) {
                new Thread(new PicoSpeakTask(this, this.currentVoice.getKey(), speed)).start();
            } else {
                try {
                    this.outputLine.start();
                    byte audioBytes[] = speak(this.currentVoice.getKey(), speed);
                    // SourceDataLine.write blocks until all bytes are queued, which produces the
                    // waiting behaviour.
                    this.outputLine.write(audioBytes, 0, audioBytes.length);
                } catch (Exception ex) {
                    appLogger.debug("Problem speaking text", ex);
                }
            }
        }
    }

    @Override
    public final void skip() {
        if (this.outputLine != null && this.outputLine.isOpen()) {
            // Halts playback while leaving the line open for later speech.
            this.outputLine.stop();
        }
    }

    @Override
    public final void release() {
        if (this.outputLine != null && this.outputLine.isOpen()) {
            this.outputLine.close();
        }
        // Closing the shared engine affects every instance; clearing the flag lets the next
        // constructor call init again.
        synchronized (PicoSynthesiser.class) {
            if (initialised) {
                this.close();
                initialised = false;
            }
        }
    }

    private synchronized void loadNativeLibrary() throws IOException {
        if (!libraryLoaded) {
            String libraryName = "/libspeech.so";
            appLogger.debug("Loading native library " + libraryName);
            NativeLoader.load(libraryName);
            libraryLoaded = true;
        }
    }
}
