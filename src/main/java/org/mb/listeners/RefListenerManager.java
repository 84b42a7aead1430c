package org.mb.listeners;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

/**
 * This listener manager does not use weak references. It also uses reflection
 * to fire events.
 *
 *
 */
public class RefListenerManager<T> implements IListenerManager<T>
{
	// Listeners
	private List<T> m_arrListeners;

	// The proxy dispatcher used for firing off all events.
	private T m_objProxy;

	// The interface
	private Class m_objClass;

	/**
	 * Defaults the proxy's loader to the one that loaded this manager.
	 */
	public RefListenerManager(Class objClass)
	{
		this(objClass, RefListenerManager.class.getClassLoader());
	}

	/**
	 * Creates a new listener manager.
	 *
	 * @param objClass
	 *            The class representing the listener interface; must be an
	 *            interface.
	 * @param objLoader
	 */
	@SuppressWarnings("unchecked")
	public RefListenerManager(Class objClass, ClassLoader objLoader)
	{
		if (!objClass.isInterface())
			throw new IllegalArgumentException("The listener type "
					+ objClass + " must be an interface");
		m_objClass = objClass;
		m_arrListeners = new ArrayList<T>();
		// The interface must be visible from objLoader, or Proxy.newProxyInstance throws
		// IllegalArgumentException.
		m_objProxy = (T) Proxy.newProxyInstance(objLoader,
				new Class[] { m_objClass }, new ListenerInvocationHandler());
	}

	/**
	 * Adds the given object as a listener.
	 *
	 * @param objListener
	 *            The new listener to add.
	 */
	public void addListener(T objListener) throws IllegalArgumentException
	{
		if (!m_objClass.isInstance(objListener))
			throw new IllegalArgumentException("The listener must of type "
					+ m_objClass);
		// Changes lock on the proxy object. Lists are replaced, never modified, so an event being
		// fired keeps iterating its own list.
		synchronized (m_objProxy)
		{
			// Copies the list so that the published list is never altered.
			List<T> arrListeners = new ArrayList<T>(m_arrListeners);
			// Check for duplicates
			if (arrListeners.contains(objListener))
				return;
			arrListeners.add(objListener);
			m_arrListeners = arrListeners;
		}
	}

	/**
	 * Removes the given object from the list of listeners.
	 *
	 * @param objListener
	 *            The listener to remove.
	 */
	public void removeListener(T objListener) throws IllegalArgumentException
	{
		if (!m_objClass.isInstance(objListener))
			throw new IllegalArgumentException("The listener must of type "
					+ m_objClass);
		synchronized (m_objProxy)
		{
			List<T> arrListeners = new ArrayList<T>(m_arrListeners);
			// Removes the first equal element; at most one exists because addListener rejects
			// duplicates.
			arrListeners.remove(objListener);
			m_arrListeners = arrListeners;
		}
	}

	/**
	 * Returns an indicator of whether or not the object is a listener.
	 *
	 * @param objListener
	 *            The object to check.
	 */
	public boolean isListener(T objListener)
	{
		synchronized (m_objProxy)
		{
			return m_arrListeners.contains(objListener);
		}
	}

	/**
	 * Returns the current array of listeners.
	 *
	 * The order of the most-recently added listener is the last item in the
	 * list, and the oldest listener will be the first.
	 */
	public T[] getListeners()
	{
		synchronized (m_objProxy)
		{
			return m_arrListeners.toArray((T[]) Array.newInstance(
					m_objClass, m_arrListeners.size()));
		}
	}

	/**
	 * Gets a reference to the proxy itself. This will dispatch events to all of
	 * the listeners.
	 *
	 */
	public T getProxy()
	{
		return m_objProxy;
	}

	/**
	 * An invocation handler for the listener manager.
	 *
	 *
	 */
	private class ListenerInvocationHandler implements InvocationHandler
	{
		public Object invoke(Object proxy, Method method, Object[] args)
				throws RuntimeException
		{
			List arrListeners;
			// The list read here is never modified after publication, so the iteration needs no
			// further lock.
			synchronized (this)
			{
				// Get a reference to the listeners
				arrListeners = m_arrListeners;
			}
			// Create a place to store the return value
			Object objResult = null;
			// Invoke all of the listeners on the method
			int nSize = arrListeners.size();
			if (nSize > 0)
			{
				try
				{
					for (int i = 0; i < nSize; i++)
					{
						// Get the i-th listener.
						Object objListener = arrListeners.get(i);
						// Only the last listener's result is kept. An exception from any listener
						// stops the remaining ones and is wrapped in a RuntimeException.
						objResult = method.invoke(objListener, args);
					}
				}
				catch (Throwable e)
				{
					// Rethrow as a runtime exception
					throw new RuntimeException(
							"An exception occurred while invoking listeners", e);
				}
			}
			else
			{
				// A void method with no listeners returns null; any other return type throws.
				if (method.getReturnType().equals(void.class) == false)
				{
					throw new IllegalStateException(
							"Cannot return a value -- there are no listeners");
				}
			}
			// Return the last value
			return objResult;
		}
	}

	public void clear()
	{
		synchronized (m_objProxy)
		{
			// Events already being fired keep the list they read.
			m_arrListeners = new ArrayList<T>();
		}
	}
}
