package unnamed;

/**
 * Messages for the error codes that the licence server answers with.
 */
public final class ErrorCodes {

	public static String describe(int code) {
		switch (code) {
			case 1: return "Unknown product key";
			case 2: return "Product key already activated with another robot";
			case 3: return "Product key has expired";
			case 4: return "Product key not valid for this software";
			case 5: return "Activation refused by the licence server";
			default: return "Licence server error " + code;
		}
	}
}
