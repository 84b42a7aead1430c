package org.mb.listeners;

/**
 * An exception that indicates that an underlying error has occurred while
 * creating a listener proxy.
 *
 */
public class CannotCreateListenerProxyException extends RuntimeException
{
	/**
	 * Fixed serial version; the class adds no state of its own beyond what RuntimeException
	 * serializes.
	 */
	private static final long serialVersionUID = -1;

	/**
	 * Unchecked, so constructors can declare it without forcing callers to catch it.
	 */
	public CannotCreateListenerProxyException()
	{
		super();
	}

	public CannotCreateListenerProxyException(String strMessage)
	{
		super(strMessage);
	}

	public CannotCreateListenerProxyException(String strMessage, Throwable cause)
	{
		super(strMessage, cause);
	}

	public CannotCreateListenerProxyException(Throwable cause)
	{
		super(cause);
	}
}
