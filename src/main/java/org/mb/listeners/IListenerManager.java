package org.mb.listeners;

/**
 * Manages the listeners of one listener interface and fires each event to all
 * of them through a single proxy object.
 *
 * @param <T>
 *            The listener interface.
 */
public interface IListenerManager<T>
{
	/**
	 * Adds the given object as a listener.
	 *
	 * @param objListener
	 *            The new listener to add.
	 */
	public void addListener(T objListener) throws IllegalArgumentException;

	/**
	 * Removes the given object from the list of listeners.
	 *
	 * @param objListener
	 *            The listener to remove.
	 */
	public void removeListener(T objListener) throws IllegalArgumentException;

	/**
	 * Returns an indicator of whether or not the object is a listener.
	 *
	 * @param objListener
	 *            The object to check.
	 */
	public boolean isListener(T objListener);

	/**
	 * Returns the current array of listeners.
	 *
	 * The order of the most-recently added listener is the last item in the
	 * list, and the oldest listener will be the first.
	 */
	public T[] getListeners();

	/**
	 * Gets a reference to the proxy itself. This will dispatch events to all of
	 * the listeners.
	 */
	public T getProxy();

	/**
	 * Removes all of the listeners.
	 */
	public void clear();
}
