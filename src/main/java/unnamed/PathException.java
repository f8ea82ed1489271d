package unnamed;

/**
 * Checked exception for a request path without the needed segment; Request.segment and setSegment
 * throw it undeclared.
 */
public final class PathException

	extends Exception

{
	/**
	 * Creates a new instance.
	 *
	 * @param message   message describing the exception
	 */

	public PathException(String message)
	{
		super(message);
	}

	/**
	 * Creates a new instance.
	 *
	 * @param   message message describing the exception
	 * @param   cause   underlying cause of the exception
	 */

	public PathException(String message, Throwable cause)
	{
		super(message, cause);
	}
}
