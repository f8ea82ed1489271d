package unnamed;

import java.util.regex.Pattern;

/**
 * A product key: six groups of the letters A-Z and the digits 2-7, of 5, 4,
 * 4, 4, 4 and 5 characters. An activation holds the signature that the
 * licence server issued for the key and the robot.
 */
public final class LicenceKey {

	private static final Pattern keyPattern = Pattern.compile("[A-Z2-7]{5}(-[A-Z2-7]{4}){4}-[A-Z2-7]{5}");

	private final String key;

	public LicenceKey(String key) {
		if (key == null || !keyPattern.matcher(key.trim().toUpperCase()).matches())
			throw new IllegalArgumentException("Malformed product key");
		this.key = key.trim().toUpperCase();
	}

	/**
	 * Checks a signature issued by the licence server: Base64 Blowfish text,
	 * under this key, of the product id, model variant, key and user name.
	 */
	public final boolean verify(String signature, String productId, String variant, String username) {
		if (signature == null || productId == null || variant == null) return false;
		String expected = MemoryMap.join("|", productId, variant, key) + (username != null ? "|" + username : "");
		try {
			return expected.equals(BlowfishDecoder.decrypt(signature, key));
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public final String toString() {
		return key;
	}
}
