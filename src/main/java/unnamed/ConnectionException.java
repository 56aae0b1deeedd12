/*
 * A checked exception type carrying no message or cause.
 */
package unnamed;

public class ConnectionException extends Exception
{
	/**
	 * Default constructor
	 */
	public ConnectionException()
	{
		super();
	}
}
