/*
 * Holds 139 bytes of robot memory starting at address 0x56 and reads and writes them by address.
 * The class also carries static helpers: conversion between colon-separated hex addresses and
 * 48-bit numbers, choice of a speech engine by operating system, string joining, and two kinds of
 * URL encoding.
 */
package unnamed;

import com.altavan.speech.MacSynthesiser;
import com.altavan.speech.PicoSynthesiser;
import com.altavan.speech.VoiceEventHandler;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.StringJoiner;

import org.apache.commons.lang3.SystemUtils;

/**
 * Represents a chunk of robot memory.
 */

public final class MemoryMap {
	
	/**
	 * Addresses map to data offsets by subtracting this, so address 0x60 is offset 10.
	 */
	public int baseAddress = 0x56;
	public int length      = 139;
	public byte[] data     = new byte[139];
	
    //---------------------------------------------------------------------------
    
	/**
	 * Parses an address in form xx:xx:xx:xx:xx:xx to a 48 bit long integer
	 * value. 
	 */
	public static long parseAddress(String address) {
		// Strips the colons and parses base 16, e.g. "00:1a:2b:3c:4d:5e" gives 0x001a2b3c4d5e;
		// text that will not parse becomes an IllegalArgumentException.
		String hex = address.replaceAll(":", "");
		try {
			return Long.parseLong(hex, 16);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Illegal address " + hex);
		}
	}
	
    public static String formatAddress(long n) {
    	// Pads to twelve lowercase hex digits and groups them in pairs, so 0x1a2b becomes
    	// "00:00:00:00:1a:2b".
    	String hex = String.format("%012x", n);
    	StringJoiner sj = new StringJoiner(":");
    	for (int i = 0; i < hex.length(); i += 2) {
    		sj.add(hex.subSequence(i, i + 2));
    	}
        return sj.toString();
    }
    
    //--------------------------------------------------------------------------
    
	public final byte[] read(int address, int count) {
		int offs = address - baseAddress;
		// copyOfRange pads with zeros past the end, so reading four bytes from offset 137 gives
		// two data bytes then two zeros; an address below the base throws.
		return Arrays.copyOfRange(data, offs, offs + count);
	}
	
	public final void write(int address, int value) {
		// Keeps only the low eight bits, so 0x1FF is stored as 0xFF; an address outside the buffer
		// throws.
		data[address - baseAddress] = (byte) value;
	}

    @Override
    public final String toString() { 
        if (data == null) {
            return "null";
        } else {
            return ProtocolFormat.formatBytes(data);
        }
    }
	
    //--------------------------------------------------------------------------
    
    public static SpeechEngine createSynthesiser(VoiceEventHandler handler) {
        // Windows uses SAPI, macOS and Linux their own synthesisers, and any other system an
        // engine with no speech.
        if (SystemUtils.IS_OS_WINDOWS) {
            return new SapiSpeechEngine();
        } else if (SystemUtils.IS_OS_MAC) {
            return new MacSynthesiser(handler);
        } else if (SystemUtils.IS_OS_LINUX) {
            return new PicoSynthesiser();
        } else {
            return new NullSpeechEngine(); // No TTS for this OS
        }
    }
    
    //--------------------------------------------------------------------------
    
    public static String join(CharSequence delimiter, Iterable<? extends CharSequence> elements) {
        StringJoiner sj = new StringJoiner(delimiter);
        for (CharSequence e : elements) sj.add(e);
        return sj.toString();
    }
    
    public static String join(CharSequence delimiter, CharSequence... elements) {
        StringJoiner sj = new StringJoiner(delimiter);
        for (CharSequence e : elements) sj.add(e);
        return sj.toString();
    }
    
    /**
     * Encodes a single path segment using URI path rules. Slashes are encoded
     * as "%2F". Returns the segment unchanged if it cannot be encoded.
     */
    
    public static String encodePathSegment(String segment) {
        try {
            // With no scheme or host, the path constructor percent-encodes illegal characters, so
            // "a b/c" gives raw path "a%20b/c" and then "a%20b%2Fc".
            URI uri = new URI(null, null, segment, null);
            String encoded = uri.getRawPath().replaceAll("/", "%2F");
            return encoded;
        } catch (URISyntaxException e) {
            return segment;
        }
    }
    
    public static String urlEncode(String segment) {
        try {
            // Form encoding turns spaces into "+", whereas encodePathSegment gives "%20".
            String encoded = URLEncoder.encode(segment, "UTF-8");
            return encoded;
        } catch (UnsupportedEncodingException e) {
            return segment;
        }
    }
}
