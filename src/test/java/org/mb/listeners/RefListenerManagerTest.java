/*
 * Unit tests for RefListenerManager that check the order in which the proxy fires events and that
 * a non-void method returns the last listener's answer. They also check that a call fails with
 * IllegalStateException when there is no listener and that a listener's exception reaches the
 * caller wrapped. The add, remove, isListener and clear operations and the argument errors are
 * covered too. Counter keeps a running total and logs it after each call.
 */
package org.mb.listeners;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Tests of the listener manager that fires events through
 * java.lang.reflect.Proxy.
 */
public class RefListenerManagerTest
{
	public interface CountListener
	{
		public void counted(int nCount);

		public int total();
	}

	static class Counter implements CountListener
	{
		final StringBuilder m_objLog;
		int m_nTotal;

		Counter(StringBuilder objLog)
		{
			m_objLog = objLog;
		}

		public void counted(int nCount)
		{
			if (nCount < 0)
				throw new IllegalArgumentException("negative");
			m_nTotal += nCount;
			m_objLog.append(m_nTotal).append(" ");
		}

		public int total()
		{
			return m_nTotal;
		}
	}

	@Test
	public void firesEventsInOrderAndReturnsLastAnswer()
	{
		StringBuilder objLog = new StringBuilder();
		RefListenerManager<CountListener> objMgr = new RefListenerManager<CountListener>(
				CountListener.class);
		try
		{
			objMgr.getProxy().total();
			fail("no listener, yet a value was returned");
		}
		catch (IllegalStateException e)
		{
		}
		Counter objA = new Counter(objLog);
		Counter objB = new Counter(objLog);
		// With objB starting at 10, counted(2) logs "2" from objA and then "12" from objB, and
		// total() returns 12 from objB, the last listener.
		objB.m_nTotal = 10;
		objMgr.addListener(objA);
		objMgr.addListener(objB);
		objMgr.getProxy().counted(2);
		assertEquals("2 12 ", objLog.toString());
		assertEquals(12, objMgr.getProxy().total());
		try
		{
			objMgr.getProxy().counted(-1);
			fail("the listener's exception was lost");
		}
		catch (RuntimeException e)
		{
			// The listener's IllegalArgumentException arrives two levels of cause deep inside the
			// RuntimeException that is caught.
			assertEquals("negative", e.getCause().getCause().getMessage());
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Test
	public void addRemoveIsListenerGetListenersClearAndErrors()
	{
		IListenerManager<CountListener> objMgr = new RefListenerManager<CountListener>(
				CountListener.class);
		Counter objA = new Counter(null);
		Counter objB = new Counter(null);
		objMgr.addListener(objA);
		objMgr.addListener(objB);
		// Adding objA a second time adds no copy, so only two entries remain.
		objMgr.addListener(objA);
		CountListener[] arrListeners = objMgr.getListeners();
		assertArrayEquals(new CountListener[] { objA, objB }, arrListeners);
		objMgr.removeListener(objA);
		assertFalse(objMgr.isListener(objA));
		assertTrue(objMgr.isListener(objB));
		objMgr.clear();
		assertFalse(objMgr.isListener(objB));
		try
		{
			// The raw type is needed so that a non-interface class compiles and is rejected at run
			// time.
			new RefListenerManager(Counter.class);
			fail("a class that is no interface was taken");
		}
		catch (IllegalArgumentException e)
		{
		}
		try
		{
			((IListenerManager) objMgr).addListener("not a listener");
			fail("a listener of another type was taken");
		}
		catch (IllegalArgumentException e)
		{
		}
	}
}
