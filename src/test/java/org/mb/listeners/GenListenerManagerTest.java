/*
 * Unit tests for GenListenerManager that drive listeners through the proxy from getProxy(). They
 * check that void events reach every listener in the order added, that a non-void method returns
 * the last listener's answer or throws IllegalStateException when there is none, and how
 * duplicates, removal, clear and garbage-collected listeners are handled. Recorder appends each
 * call to a shared StringBuilder, so the order of calls across listeners is checked by comparing
 * one string.
 */
package org.mb.listeners;

import static org.junit.Assert.*;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import org.junit.Test;

/**
 * Tests of the listener manager that generates its proxy with javassist.
 */
public class GenListenerManagerTest
{
	public static class ShopEvent
	{
		public final String m_strItem;

		public ShopEvent(String strItem)
		{
			m_strItem = strItem;
		}
	}

	public interface ShopListener
	{
		public void sold(ShopEvent objEvent, int nCount, double dPrice);

		public String name();
	}

	public interface SubShopListener extends ShopListener
	{
	}

	public interface StaticListener
	{
		public static void helper()
		{
		}

		public void fired();
	}

	/**
	 * Implements SubShopListener, and through it ShopListener, so one instance can be registered
	 * with managers of either interface.
	 */
	static class Recorder implements SubShopListener
	{
		final String m_strName;
		final StringBuilder m_objLog;

		Recorder(String strName, StringBuilder objLog)
		{
			m_strName = strName;
			m_objLog = objLog;
		}

		public void sold(ShopEvent objEvent, int nCount, double dPrice)
		{
			m_objLog.append(m_strName + ":" + objEvent.m_strItem + "x" + nCount
					+ "@" + dPrice + " ");
		}

		public String name()
		{
			return m_strName;
		}
	}

	@Test
	public void firesVoidEventToEveryListenerOldestFirst()
	{
		StringBuilder objLog = new StringBuilder();
		GenListenerManager<ShopListener> objMgr = new GenListenerManager<ShopListener>(
				ShopListener.class);
		Recorder objA = new Recorder("a", objLog);
		Recorder objB = new Recorder("b", objLog);
		objMgr.addListener(objA);
		objMgr.addListener(objB);
		// One proxy call reaches objA before objB because objA was added first.
		objMgr.getProxy().sold(new ShopEvent("pen"), 3, 1.5);
		assertEquals("a:penx3@1.5 b:penx3@1.5 ", objLog.toString());
		// Methods inherited from a super interface are fired too
		GenListenerManager<SubShopListener> objSubMgr = new GenListenerManager<SubShopListener>(
				SubShopListener.class);
		// The same objLog is reused, so the expected string keeps the two earlier entries and adds
		// only objA's new one.
		objSubMgr.addListener(objA);
		objSubMgr.getProxy().sold(new ShopEvent("ink"), 1, 2.0);
		assertEquals("a:penx3@1.5 b:penx3@1.5 a:inkx1@2.0 ", objLog.toString());
	}

	@Test
	public void nonVoidMethodReturnsLastAnswerOrFailsWithNoListener()
	{
		GenListenerManager<ShopListener> objMgr = new GenListenerManager<ShopListener>(
				ShopListener.class);
		try
		{
			objMgr.getProxy().name();
			fail("no listener, yet a value was returned");
		}
		catch (IllegalStateException e)
		{
		}
		// A null log is fine here because name() never touches it.
		Recorder objA = new Recorder("a", null);
		Recorder objB = new Recorder("b", null);
		objMgr.addListener(objA);
		objMgr.addListener(objB);
		// Both listeners answer, and "b" is expected because objB was added last.
		assertEquals("b", objMgr.getProxy().name());
	}

	@Test
	public void addRemoveIsListenerGetListenersClear()
	{
		IListenerManager<ShopListener> objMgr = new GenListenerManager<ShopListener>(
				ShopListener.class);
		Recorder objA = new Recorder("a", null);
		Recorder objB = new Recorder("b", null);
		objMgr.addListener(objA);
		objMgr.addListener(objB);
		// With the one-argument constructor a second add of objA adds no copy, so the array stays
		// {objA, objB}.
		objMgr.addListener(objA);
		ShopListener[] arrListeners = objMgr.getListeners();
		assertArrayEquals(new ShopListener[] { objA, objB }, arrListeners);
		objMgr.removeListener(objA);
		assertFalse(objMgr.isListener(objA));
		assertTrue(objMgr.isListener(objB));
		objMgr.clear();
		assertEquals(0, objMgr.getListeners().length);
		assertFalse(objMgr.isListener(objB));
	}

	@Test
	public void duplicatesAllowedAreFiredTwiceAndRemovedOneAtATime()
	{
		StringBuilder objLog = new StringBuilder();
		// The extra true argument lets the same listener be registered twice, as the next asserts
		// show.
		GenListenerManager<ShopListener> objMgr = new GenListenerManager<ShopListener>(
				ShopListener.class, true);
		Recorder objA = new Recorder("a", objLog);
		objMgr.addListener(objA);
		objMgr.addListener(objA);
		objMgr.getProxy().sold(new ShopEvent("cup"), 1, 2.0);
		assertEquals("a:cupx1@2.0 a:cupx1@2.0 ", objLog.toString());
		// Only one of the two entries for objA goes, so objA is still a listener once.
		objMgr.removeListener(objA);
		assertArrayEquals(new ShopListener[] { objA }, objMgr.getListeners());
	}

	@Test
	public void listenerReferencedNowhereElseDropsOutAfterGc()
			throws InterruptedException
	{
		GenListenerManager<ShopListener> objMgr = new GenListenerManager<ShopListener>(
				ShopListener.class);
		Recorder objKept = new Recorder("kept", null);
		// Nothing else refers to this Recorder, so the later assert passes only if the manager
		// does not keep it reachable.
		objMgr.addListener(new Recorder("lost", null));
		objMgr.addListener(objKept);
		// System.gc() is a request, not a guarantee, so it is retried up to 50 times with 10 ms
		// pauses and stops as soon as one listener is left.
		for (int i = 0; i < 50 && objMgr.getListeners().length > 1; i++)
		{
			System.gc();
			Thread.sleep(10);
		}
		assertArrayEquals(new ShopListener[] { objKept }, objMgr.getListeners());
		// The answer comes from objKept, showing the dropped listener is no longer called.
		assertEquals("kept", objMgr.getProxy().name());
	}

	@Test
	public void listenerInterfaceFromJavaPackage()
	{
		// Uses the constructor that also takes a class loader, here the test class's own, with an
		// interface from java.beans.
		GenListenerManager<PropertyChangeListener> objMgr = new GenListenerManager<PropertyChangeListener>(
				PropertyChangeListener.class, getClass().getClassLoader());
		final StringBuilder objLog = new StringBuilder();
		objMgr.addListener(new PropertyChangeListener()
		{
			public void propertyChange(PropertyChangeEvent objEvent)
			{
				objLog.append(objEvent.getPropertyName()).append("=")
						.append(objEvent.getNewValue());
			}
		});
		objMgr.getProxy().propertyChange(
				new PropertyChangeEvent(this, "size", 1, 2));
		assertEquals("size=2", objLog.toString());
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Test
	public void errors()
	{
		try
		{
			// Raw types let a class that is not an interface compile, so the check can only happen
			// at run time.
			new GenListenerManager(Recorder.class);
			fail("a class that is no interface was taken");
		}
		catch (IllegalArgumentException e)
		{
		}
		GenListenerManager objMgr = new GenListenerManager(ShopListener.class);
		try
		{
			objMgr.addListener("not a listener");
			fail("a listener of another type was taken");
		}
		catch (IllegalArgumentException e)
		{
		}
		try
		{
			// StaticListener declares a static method, and building a proxy for it must fail with
			// CannotCreateListenerProxyException.
			new GenListenerManager(StaticListener.class);
			fail("a proxy was made for an interface with a static method");
		}
		catch (CannotCreateListenerProxyException e)
		{
		}
	}
}
