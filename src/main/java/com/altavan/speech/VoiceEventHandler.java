/*
 * Callback passed to MacSynthesiser's native create, receiving a word per call.
 */
package com.altavan.speech;

public interface VoiceEventHandler {

    public void handleWord(String word);
}
