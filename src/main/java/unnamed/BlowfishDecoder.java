package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;

/**
 * Decodes Base64 text that was ciphered with Blowfish.
 *
 */
public final class BlowfishDecoder {

	private static final Base64 base64 = new Base64();
	
	/**
	 * Decodes a character string previously passed through a
	 * Blowfish cipher that has since been Base64 encoded.
	 * @param crypted Ciphered UTF-8 text.
	 * @param pass Passphrase used as the key.
	 * @return Deciphered UTF-8 text.
	 */
	public static String decrypt(String crypted, String pass) {
		// Checked exceptions from decoding and deciphering reach the caller unwrapped through
		// sneakyThrow, although this method declares none.
		try {
			byte b[] = base64.decode(crypted.getBytes("UTF-8"));
			return new String(decryptBlowfish(b, pass), "UTF-8");
		} catch (Throwable t) {
			// The throw keyword here never runs; it only lets the compiler see that the method
			// ends.
			throw BlowfishDecoder.<RuntimeException>sneakyThrow(t);
		}
	}
	
	/**
	 * Deciphers a byte array that had been passed through a Blowfish cipher.
	 * @param crypted Ciphered UTF-8 text.
	 * @param pass Passphrase used as the key.
	 * @return Deciphered UTF-8 text.
	 */
	private static byte[] decryptBlowfish(byte crypted[], String pass)
			throws IOException, InvalidKeyException,
			NoSuchAlgorithmException, NoSuchPaddingException {
	    
	    KeyGenerator kgen = KeyGenerator.getInstance("Blowfish");
	    kgen.init(448);
	    kgen.generateKey();
	    

	    // The passphrase's UTF-8 bytes are the key itself. Blowfish keys run from 4 to 56 bytes,
	    // so any other length fails at init.
	    byte[] raw = pass.getBytes("UTF-8");
	    SecretKeySpec skeySpec = new SecretKeySpec(raw, "Blowfish");
	    Cipher cipher = Cipher.getInstance("Blowfish/ECB/PKCS5Padding");
	    cipher.init(Cipher.DECRYPT_MODE, skeySpec);
	    
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    ByteArrayInputStream bais = new ByteArrayInputStream(crypted);
	    CipherOutputStream cos = new CipherOutputStream(baos, cipher);

	    byte[] block = new byte[8192];
	    int i;
	    while ((i = bais.read(block)) != -1) {
	        cos.write(block, 0, i);
	    }
	
	    bais.close();
	    // Closing the cipher stream finishes the last block and drops the PKCS5 padding, so the
	    // output is complete only after this.
	    cos.close();
	
	    return baos.toByteArray();
	}

	/** Rethrows any throwable without wrapping or declaring it. */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
