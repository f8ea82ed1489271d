/*
 * Checked exception that readResponse throws when no data arrives in time.
 */
package unnamed;

public final class ReadTimeoutException extends Exception {
	
	public ReadTimeoutException(String message) {
		super(message);
	}

}
