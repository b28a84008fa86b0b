/*
 * Checks that SysEventMgr calls each listener once per message, the one added with priority 5
 * first, and stops calling a listener once it is removed.
 */
package com.peldevo.library.syseventmsg;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class SysEventMgrTest {

	@Test
	public void dispatchesToListenersByPriorityOnceEach() {
		SysEventMgr mgr = new SysEventMgr() { };
		final List<String> seen = new ArrayList<>();
		SysEventMgr.OnEventListener low = (what, arg) -> seen.add("low " + what + " " + arg);
		SysEventMgr.OnEventListener high = (what, arg) -> seen.add("high " + what + " " + arg);

		mgr.addListener(low);
		mgr.addListener(high, 5);
		mgr.addListener(low);   // registering again keeps one entry
		mgr.sendMsg(3, "alert");
		mgr.delListener(high);
		mgr.sendMsg(4);

		// sendMsg(4) passes no argument, so low sees null; high was removed before it.
		assertEquals("[high 3 alert, low 3 alert, low 4 null]", seen.toString());
	}
}
