/*
 * Sends integer event codes, with an optional argument, to registered listeners that each carry a
 * priority. Registration, removal and dispatch all lock the same synchronized list. Before each
 * dispatch the list is sorted so higher priorities run first. A listener is held at most once,
 * matched by identity, so registering it again replaces its priority. DEBUG and USES_BITFLAGS only
 * change logging.
 */
package com.peldevo.library.syseventmsg;

import com.peldevo.library.utils.YWLog;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

/*
 * The SysEventMgr dispatches event messages to registered listeners,
 * in a publish-subscriber schema.
 */
public class SysEventMgr {

	public static final String LOG_TAG 		= "com.peldevo.library.syseventmsg.SysEventMgr";

	public static boolean DEBUG 			= false;
	public static boolean USES_BITFLAGS 	= false;

	public interface OnEventListener {
		public void onEvent(int what, Object arg);
	}
	
	/**
	 * compareTo returns -1 when this priority is higher, so an ascending sort orders 5, then 0,
	 * then -2. Equal priorities compare as 0.
	 */
	private class SysEventListener implements Comparable<SysEventListener> {
		private OnEventListener evListener;
		private int pri;

		public void setPri(int p) { pri = p; }
		
		public OnEventListener getEvListener() {
			return evListener;
		}
		public void setEvListener(OnEventListener evListener) {
			this.evListener = evListener;
		}
		@Override
		public int compareTo(SysEventListener arg0) {
			int tr = 0;
			if (pri == arg0.pri) tr = 0;
			else tr = pri > arg0.pri? -1 : 1;
			return tr;
		}	
	}

	// Control & state variables.
	private List<SysEventListener> listeners 	= null;
	/**
	 * Priority used by the one-argument addListener, so positive priorities run before those
	 * listeners and negative ones after.
	 */
	private final int defaultPriorityLevel 		= 0;

	protected SysEventMgr() {
		// The synchronized(listeners) blocks lock the same object that the wrapper's own methods
		// lock, so multi-step blocks and single calls exclude each other.
		listeners = Collections.synchronizedList(new Vector<SysEventListener>());
	}

	public boolean addListener(OnEventListener listener) {
		// Removing the listener first keeps it from appearing twice. A re-added listener goes to
		// the end of the list with its new priority.
		delListener(listener);
		synchronized(listeners) {
			SysEventListener newListener = new SysEventListener();
			newListener.setPri(defaultPriorityLevel);
			newListener.setEvListener(listener);

			if (DEBUG) YWLog.log(LOG_TAG, "Registering callEventListener " + listener.hashCode());
			return listeners.add(newListener);
		}
	}

	public boolean addListener(OnEventListener listener, int priorityLevel) {
		delListener(listener);
		synchronized(listeners) {
			SysEventListener newListener = new SysEventListener();
			newListener.setPri(priorityLevel);
			newListener.setEvListener(listener);

			if (DEBUG) {
				YWLog.log(LOG_TAG, "Registering callEventListener " + listener.hashCode() + " with priority " + priorityLevel);
				YWLog.log(LOG_TAG, "Now listener count at " + (listeners.size() + 1));
			}

			return listeners.add(newListener);
		}
	}

	/**
	 * Collections.sort is stable, so listeners with equal priority are called in the order they
	 * were added. Callbacks run on the sender's thread while the lock is held, so onEvent must not
	 * add or remove listeners during the loop.
	 */
	private void doNotifyListeners(int what, Object arg) {
		synchronized(listeners) {
			// Re-sort the listeners.
			Collections.sort(listeners);

			// This line logs whether or not DEBUG is set.
			YWLog.log(LOG_TAG, "size of listeners is now :" + listeners.size());
			// Cycle through & notify all the eventListeners.
			for (SysEventListener item : listeners) {
				if (item != null) {
					if (DEBUG) YWLog.log(LOG_TAG, "notifying listener " + item.getEvListener().hashCode());
					item.getEvListener().onEvent(what, arg);
				}
			}
		}

	}

	public void delAllListeners() {
		if (DEBUG) YWLog.log(LOG_TAG, "Removing all listeners.");
		synchronized(listeners) {
			listeners.clear();
		}
	}

	public void delListener(OnEventListener listener) {
		if (DEBUG) YWLog.log(LOG_TAG, "Removing listener " + listener.hashCode());

		// Find the wrapper of this listener and remove it.
		synchronized(listeners) {
			SysEventListener obj = getSysEventListenerByOnEventListener(listener);
			if (obj != null) {
				listeners.remove(obj);
			}
		}
	}

	/**
	 * Matches by reference, not equals. It takes no lock itself, so callers must hold the
	 * listeners lock, as delListener does.
	 */
	private SysEventListener getSysEventListenerByOnEventListener(OnEventListener listener) {
		for (SysEventListener i : listeners) {
			if (i.getEvListener() == listener) return i;
		}
		return null;
	}

	public void sendMsg(int what) {
		// If debug mode is enabled, write something.
		if (DEBUG) {
			int tmp = what;
			if (USES_BITFLAGS) tmp = SysEventMgr.getStateInt(tmp, 2);
			YWLog.log(LOG_TAG, "Sending msg number : " + tmp);
		}

		// With no listeners, sorting and logging are skipped.
		if (listeners.size() > 0)
			doNotifyListeners(what, null);
	}

	public void sendMsg(int what, Object arg) {
		// If debug mode is enabled, write something.
		if (DEBUG) {
			int tmp = what;
			if (USES_BITFLAGS) tmp = SysEventMgr.getStateInt(tmp, 2);
			YWLog.log(LOG_TAG, "Sending msg number : " + tmp);
		}
		if (listeners.size() > 0)
			doNotifyListeners(what, arg);
	}

	/**
	 * Truncated logarithm in the given base: state 8 with base 2 gives 3, and state 1 gives 0. For
	 * state 0 the logarithm is negative infinity, and the cast gives Integer.MIN_VALUE.
	 */
	public static int getStateInt(int state, int base) {
		return (int) (Math.log(state) / Math.log(base));
	}
	
}
