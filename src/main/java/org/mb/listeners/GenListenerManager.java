package org.mb.listeners;

import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.Random;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.Loader;
import javassist.LoaderClassPath;

/**
 * This listener manager uses javassist to dynamically generate an object that
 * implements the listener interface. For this reason, it is able to avoid using
 * Java's reflection methods to fire off each event.
 *
 * <p>
 * Note that there are two modes of operation:
 * </p>
 *
 * <p>
 * In the first mode, duplicate listeners are not allowed. This means that if
 * something has already added as a listener, it will not be added again. If it
 * is in the list once, then it you try to remove it once, all occurrences will
 * be removed.
 * </p>
 *
 * <p>
 * In the second mode, it duplicates are allowed. This means that if something
 * is added once, it can be removed once more. If it was registered to listen to
 * two different events on the same listener, then the listener would still get
 * both events as long as it was only removed once.
 * </p>
 *
 *
 */
public class GenListenerManager<T> implements IListenerManager<T>
{
	private static int s_nCount = 0;
	/**
	 * Each loaded copy of this class has its own counter, so a random start makes equal proxy
	 * names from two copies unlikely. The Integer.MAX_VALUE / 2 bound leaves about a billion
	 * increments before overflow.
	 */
	static
	{
		Random objRand = new Random();
		s_nCount = objRand.nextInt(Integer.MAX_VALUE / 2);
	}

	// Weak references to actual listeners
	private WeakReference<T>[] m_arrListeners;
	// Whether or not duplicates are allowed
	private boolean m_bAllowDuplicates;
	// The proxy dispatcher used for firing off all events.
	private T m_objProxy;
	// The interface
	private Class<T> m_objClass;

	/**
	 * Creates a new listener manager that diallows duplicates.
	 * 
	 * @param objClass
	 */
	@SuppressWarnings("unchecked")
	public GenListenerManager(Class objClass)
			throws CannotCreateListenerProxyException
	{
		// Defaults the proxy's parent loader to the one that loaded this manager.
		this(objClass, GenListenerManager.class.getClassLoader());
	}

	/**
	 * Creates a new listener manager.
	 * 
	 * @param objClass
	 *            The class representing the listener interface; must be an
	 *            interface.
	 * @param bAllowDuplicates
	 *            Whether or not the manager should allow duplicate listeners.
	 *            For more information, see the top-level class definition.
	 */
	@SuppressWarnings("unchecked")
	public GenListenerManager(Class objClass, boolean bAllowDuplicates)
			throws CannotCreateListenerProxyException
	{
		this(objClass, GenListenerManager.class.getClassLoader(),
				bAllowDuplicates);
	}

	/**
	 * Creates a new listener manager that diallows duplicates.
	 * 
	 * @param objClass
	 * @param objLoader
	 *            The class loader for the dispatcher class
	 */
	@SuppressWarnings("unchecked")
	public GenListenerManager(Class objClass, ClassLoader objLoader)
			throws CannotCreateListenerProxyException
	{
		this(objClass, objLoader, false);
	}

	/**
	 * Creates a new listener manager.
	 * 
	 * @param objClass
	 *            The class representing the listener interface; must be an
	 *            interface.
	 * @param bAllowDuplicates
	 *            Whether or not the manager should allow duplicate listeners.
	 *            For more information, see the top-level class definition.
	 * @param objLoader
	 *            The class loader for the dispatcher class
	 */
	@SuppressWarnings("unchecked")
	public GenListenerManager(Class objClass, ClassLoader objLoader,
			boolean bAllowDuplicates) throws CannotCreateListenerProxyException
	{
		// The generated proxy implements objClass, so a class or abstract type cannot be accepted
		// here.
		if (!objClass.isInterface())
		{
			throw new IllegalArgumentException("The listener type " + objClass
					+ " must be an interface");
		}
		m_objClass = objClass;
		m_bAllowDuplicates = bAllowDuplicates;
		// Starts as an empty array and is never null, so the loops need no null check.
		m_arrListeners = new WeakReference[0];
		// Runs last because the proxy keeps this manager and reads the listeners through
		// getListeners on every event.
		createProxy(objClass, objLoader);
	}

	/**
	 * Adds the given object as a listener.
	 * 
	 * If the listener manager does not allow duplicates and the object is
	 * already a listener, then the object is not added.
	 *
	 * @param objListener
	 *            The new listener to add.
	 */
	public synchronized void addListener(T objListener)
			throws IllegalArgumentException
	{
		// A null listener fails isInstance and is rejected here as well.
		if (!m_objClass.isInstance(objListener))
			throw new IllegalArgumentException("The listener must of type "
					+ m_objClass);
		// Dropping cleared references first keeps dead entries out of the duplicate check and the
		// copy.
		cleanListenerArray();
		WeakReference<T>[] arrListeners = m_arrListeners;
		// Check for a duplicate
		if (!m_bAllowDuplicates)
			for (int i = 0; i < arrListeners.length; i++)
			{
				Object objExisting = arrListeners[i].get();
				// Duplicates are judged by equals, not identity.
				if (objListener.equals(objExisting))
				{
					// Found a duplicate, so don't add.
					return;
				}
			}
		// Add the new listener at the end
		int nPreviousSize = arrListeners.length;
		// A published array is never modified, only replaced. An array already returned by
		// getListeners therefore stays fixed while events are fired.
		WeakReference<T>[] arrNewListeners = new WeakReference[nPreviousSize + 1];
		System.arraycopy(arrListeners, 0, arrNewListeners, 0, nPreviousSize);
		arrNewListeners[nPreviousSize] = new WeakReference<T>(objListener);
		// Update the member
		m_arrListeners = arrNewListeners;
	}

	/**
	 * Cleans the listener array
	 *
	 */
	private synchronized void cleanListenerArray()
	{
		// For [A, cleared, B], indexes becomes [0, 2] and j becomes 2, giving the new array [A,
		// B].
		int[] indexes = new int[m_arrListeners.length];
		int j = 0;
		WeakReference<T>[] arrListeners = m_arrListeners;
		for (int i = 0; i < arrListeners.length; i++)
			if (arrListeners[i].get() != null)
				indexes[j++] = i;

		// When nothing was cleared, the existing array is kept and no copy is made.
		if (j != arrListeners.length)
		{
			arrListeners = new WeakReference[j];
			for (int i = 0; i < arrListeners.length; i++)
			{
				arrListeners[i] = m_arrListeners[indexes[i]];
			}
		}
		m_arrListeners = arrListeners;
	}

	/**
	 * Removes the given object from the list of listeners.
	 *
	 * If the listener manager allows duplicates, then only the most recently
	 * added occurrence of the object is removed.
	 *
	 * @param objListener
	 *            The listener to remove.
	 */
	public synchronized void removeListener(T objListener)
			throws IllegalArgumentException
	{
		if (!m_objClass.isInstance(objListener))
			throw new IllegalArgumentException("The listener must of type "
					+ m_objClass);
		cleanListenerArray();

		// Searching from the end finds the most recently added occurrence.
		int nPos = findListenerIndex(objListener);
		if (nPos < 0)
			return; // did not find a reference to the listener.
		WeakReference<T>[] arrListeners = m_arrListeners;
		// Remove occurrence from the end
		int nPreviousLength = arrListeners.length;
		// For a length of 4 and nPos 1, element 0 is copied, then the 2 elements from index 2 move
		// to index 1.
		WeakReference<T>[] arrNewListeners = new WeakReference[nPreviousLength - 1];
		System.arraycopy(arrListeners, 0, arrNewListeners, 0, nPos);
		System.arraycopy(arrListeners, nPos + 1, arrNewListeners, nPos,
				nPreviousLength - nPos - 1);

		// Update the member
		m_arrListeners = arrNewListeners;
	}

	/**
	 * Returns an indicator of whether or not the object is a listener.
	 * 
	 * @param objListener
	 *            The object to check.
	 */
	public synchronized boolean isListener(T objListener)
	{
		return findListenerIndex(objListener) >= 0;
	}

	/**
	 * Finds the given listener in the underlying listener array.
	 * 
	 * @param objListener
	 *            The listener to find
	 * 
	 * @return The index of the listener, or -1 if could not be found.
	 */
	protected int findListenerIndex(T objListener)
	{
		// Reads the field once, so the whole search sees one array. Callers in this class hold the
		// manager lock.
		WeakReference<T>[] arrListeners = m_arrListeners;
		int nLength = arrListeners.length;
		// Search from the end to the start to deal with tail removals.
		for (int i = nLength - 1; i >= 0; i--)
		{
			Object objExisting = arrListeners[i].get();
			if (objListener.equals(objExisting))
				return i;
		}
		return -1;
	}

	/**
	 * Returns the current array of listeners with all deleted references
	 * removed from the list.
	 * 
	 * The order of the most-recently added listener is the last item in the
	 * list, and the oldest listener will be the first.
	 */
	public synchronized T[] getListeners()
	{
		cleanListenerArray();

		// Array.newInstance gives the result the interface as its runtime element type. An entry
		// can still be null if its referent is collected after cleaning.
		T[] arrListeners = (T[]) Array.newInstance(m_objClass,
				m_arrListeners.length);
		for (int i = 0; i < m_arrListeners.length; i++)
		{
			arrListeners[i] = m_arrListeners[i].get();
		}
		return arrListeners;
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
	 * Creates a dynamic proxy for the event interface.
	 * 
	 */
	private void createProxy(Class<T> objClass, ClassLoader objLoader)
			throws CannotCreateListenerProxyException
	{
		// Variables to hold common objects
		ClassPool objProxyClassPool, objThisClassPool, objInterfaceClassPool;

		// The class loader for the interface
		ClassLoader objInterfaceLoader = objClass.getClassLoader();

		// Get a reference to the interface class pool
		if (objInterfaceLoader == null)
			objInterfaceClassPool = ClassPool.getDefault();
		else
		{
			// A pool with no parent sees only the classes reachable through this loader. Pools are
			// shared whenever two loaders are the same, and a null (bootstrap) loader uses the
			// default pool.
			objInterfaceClassPool = new ClassPool(null);
			objInterfaceClassPool.insertClassPath(new LoaderClassPath(
					objInterfaceLoader));
		}

		// The class loader for THIS object
		ClassLoader objThisLoader = this.getClass().getClassLoader();
		// Get a reference to the "THIS" class pool
		if (objThisLoader == objInterfaceLoader)
			objThisClassPool = objInterfaceClassPool;
		else if (objThisLoader == null)
			objThisClassPool = ClassPool.getDefault();
		else
		{
			objThisClassPool = new ClassPool(null);
			objThisClassPool.insertClassPath(new LoaderClassPath(objThisLoader));
		}

		// Get a reference to the proxy class pool
		if (objLoader == objInterfaceLoader)
			objProxyClassPool = objInterfaceClassPool;
		else if (objLoader == null)
			objProxyClassPool = ClassPool.getDefault();
		else
		{
			objProxyClassPool = new ClassPool(null);
			objProxyClassPool.insertClassPath(new LoaderClassPath(objLoader));
		}

		String strInterfaceClass = objClass.getName();
		// The name is unique for each manager instance, so every manager defines its own proxy
		// class.
		String strProxyClass = generateProxyName(strInterfaceClass);
		// Create a new class
		CtClass objProxyClass = objProxyClassPool.makeClass(strProxyClass);
		try
		{
			// Add the base interface
			CtClass objInterfaceClass = objInterfaceClassPool
					.get(strInterfaceClass);
			objProxyClass.addInterface(objInterfaceClass);
			// Add a reference to the instance of the listener manager.
			// This lets us call _mgr.getListeners()
			CtClass objThisClass = objThisClassPool
					.get(this.getClass().getName());
			// The field holds the manager; the generated bodies call its public getListeners
			// method.
			CtField objField = new CtField(objThisClass, "_mgr", objProxyClass);
			objProxyClass.addField(objField);
			// Add a constructor so that we can store a ref to the object
			String strConstructorBody = "{\n" + "  _mgr = $1;}\n";

			// The single constructor stores its first argument ($1) in _mgr.
			CtConstructor objConstructor = CtNewConstructor.make(
					new CtClass[] { objThisClass }, null, strConstructorBody,
					objProxyClass);
			objProxyClass.addConstructor(objConstructor);

			// Add the methods, those of the super interfaces included
			CtMethod[] arrMethods = objInterfaceClass.getMethods();
			for (int i = 0; i < arrMethods.length; i++)
			{
				String strBody;
				CtMethod objMethod = arrMethods[i];
				// Leave the methods of java.lang.Object to the proxy's superclass
				if (!objMethod.getDeclaringClass().isInterface())
					continue;
				// Create the method using the signature
				CtMethod objNewMethod = CtNewMethod.copy(objMethod,
						objProxyClass, null);
				// Null means no extra exceptions.
				// Determine return type

				CtClass objReturnType = objNewMethod.getReturnType();
				// $$ passes all of the proxy method's arguments on. The null check skips listeners
				// collected after getListeners built its array.
				if (objReturnType == CtClass.voidType)
				{
					// Write a void return
					strBody = "{ \n"
							+ "  java.lang.Object[] listeners = _mgr.getListeners();  "
							+ "int size = listeners.length;\n"
							+ "  for (int i = 0; i < size; i++) {\n"
							+ "    "
							+ strInterfaceClass
							+ " listener = ("
							+ strInterfaceClass
							+ ") listeners[i];\n"
							+ "    if (listener != null) { \n"
							+ "      listener."
							+ objNewMethod.getName()
							+ "($$);\n" + "    }\n" + "  }\n" + "}";
				}
				else
				{
					// Write a non-void return
					strBody = "{ \n"
							+ "  java.lang.Object[] listeners = _mgr.getListeners();  "
							+ "int size = listeners.length;\n"
							+ "  for (int i = 0; i < size; i++) {\n"
							+ "    "
							+ strInterfaceClass
							+ " listener = ("
							+ strInterfaceClass
							+ ") listeners[i];\n"
							+ "    if (listener != null) { \n"
							+ "      "
							+ objReturnType.getName()
							+ " ret = listener."
							+ objNewMethod.getName()
							+ "($$);\n"
							+ "      if (i+1 == size) return ret;\n"
							+ "    }\n"
							+ "  }\n"
							+ "  throw new java.lang.IllegalStateException(\"Cannot return a value -- there are no listeners\");\n"
							+ "}";
				}

				// In the non-void body, only the last listener's result is returned. With no
				// listeners, or with a null last entry, the method throws IllegalStateException.
				objNewMethod.setBody(strBody);
				objProxyClass.addMethod(objNewMethod);
			}

			// Use a wrapper class loader so that we can use the custom
			// objLoader passed in as the parent.
			Loader objCtLoader = new Loader(objLoader, objProxyClassPool);
			// Delegated classes load from objLoader instead of being redefined by this Loader.
			// Without this the proxy's interface would be a different Class, and the cast below
			// would fail.
			objCtLoader.delegateLoadingOf(objInterfaceClass.getName());
			for (int i = 0; i < arrMethods.length; i++)
				objCtLoader.delegateLoadingOf(arrMethods[i].getDeclaringClass()
						.getName());
			objCtLoader.delegateLoadingOf(this.getClass().getName());

			// Create an instance
			Class objRealProxyClass = objCtLoader.loadClass(strProxyClass);
			// The constructor added above is the only one, so index 0 is that constructor.
			Constructor objConstruct = objRealProxyClass.getConstructors()[0];
			m_objProxy = (T) objConstruct.newInstance(this);
		}
		catch (Exception e)
		{
			// Javassist and reflection failures all surface as this one unchecked exception.
			throw new CannotCreateListenerProxyException(e);
		}
	}

	/**
	 * Generates a new name for the proxy.
	 * 
	 * @param strBase
	 *            The base name of the listener interface.
	 */
	private String generateProxyName(String strBase)
	{
		// Synchronize
		int nCount;
		// The counter is static, so it is locked on the class and not on an instance.
		synchronized (GenListenerManager.class)
		{
			nCount = s_nCount++;
		}
		// For example, "java.util.EventListener" with count 5 becomes
		// "listenerProxy.java.util.EventListener$listenerProxy5". User class loaders cannot define
		// classes in java.* packages.
		String strName = strBase + "$listenerProxy" + nCount;

		// For java packages, use a different name so that we can reference the
		// class.
		if (strName.startsWith("java"))
			strName = "listenerProxy." + strName;
		return strName;
	}

	public synchronized void clear()
	{
		// Events already being fired keep the array they read.
		m_arrListeners = new WeakReference[0];
	}
}
