/*
 * Four empty shadows, Host, Spec, Group and Tabs, register for TabHost, TabSpec, ActivityGroup and
 * TabActivity so Robolectric's built-in versions of those are not used, and Local replaces
 * LocalActivityManager. Local keeps one ActivityController per tab id, built on the first
 * startActivity for that id and reused after. It also tracks the current id and whether the group
 * is resumed, so the group's dispatch calls can pause the old tab and resume the new one.
 */
package com.sytaren.alerty;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.TabHost;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Robolectric's own shadows of TabActivity, ActivityGroup, TabHost and its TabSpec keep the tabs in a list of their own and start
 * no tab content; these take their place and let the platform's code run, so Tab hosts its tab activities as on a
 * device. The platform's LocalActivityManager launches through the system's ActivityThread, which Robolectric doesn't
 * run; its stand-in (Local) starts the tab activities with Robolectric's controllers as children of the group.
 */
public final class TabShadows {
	private TabShadows() {
	}

	/**
	 * Adds nothing to ShadowViewGroup, so TabHost's own platform code runs.
	 */
	@Implements(TabHost.class)
	public static class Host extends ShadowViewGroup {
	}

	@Implements(TabHost.TabSpec.class)
	public static class Spec {
	}

	@Implements(ActivityGroup.class)
	public static class Group extends ShadowActivity {
	}

	@Implements(TabActivity.class)
	public static class Tabs extends Group {
	}

	@Implements(LocalActivityManager.class)
	public static class Local {
		@RealObject
		private LocalActivityManager real;
		/**
		 * Insertion order is kept, so stop and destroy reach the tabs in the order they were first
		 * started.
		 */
		private final Map<String, ActivityController<? extends Activity>> started = new LinkedHashMap<>();
		private String current;
		/**
		 * Mirrors the group's resume state; a tab is resumed only while this is true.
		 */
		private boolean resumed;

		@Implementation
		protected Window startActivity(String id, Intent intent) {
			ActivityController<? extends Activity> controller = started.get(id);
			if (controller == null) {
				// The group activity is read from the real manager and set on the child as both
				// its mParent field and its shadow's parent, so the tab's getParent() returns the
				// group. The child's mEmbeddedID is set to the tab id.
				Activity parent = ReflectionHelpers.getField(real, "mParent");
				controller = Robolectric.buildActivity(activityClass(intent), intent);
				ReflectionHelpers.setField(Activity.class, controller.get(), "mParent", parent);
				Shadows.shadowOf(controller.get()).setParent(parent);
				ReflectionHelpers.setField(Activity.class, controller.get(), "mEmbeddedID", id);
				// Only created, started and post-created here; resume waits until the group itself
				// is resumed.
				controller.create().start().postCreate(null);
				started.put(id, controller);
			}
			// Switching tabs while resumed pauses the old tab before the new one resumes, for
			// example tab "a" then "b" gives a.pause, then b.resume.
			if (current != null && !current.equals(id) && resumed) started.get(current).pause();
			current = id;
			if (resumed) controller.resume();
			return controller.get().getWindow();
		}

		@SuppressWarnings("unchecked")
		private static Class<? extends Activity> activityClass(Intent intent) {
			try {
				// The intent must name an explicit component; its class is loaded by name.
				return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}

		@Implementation
		protected Activity getActivity(String id) {
			ActivityController<? extends Activity> controller = started.get(id);
			return controller == null ? null : controller.get();
		}

		@Implementation
		protected Activity getCurrentActivity() {
			return current == null ? null : getActivity(current);
		}

		@Implementation
		protected String getCurrentId() {
			return current;
		}

		/**
		 * No-op, and saveInstanceState returns null, so no tab state is saved or restored.
		 */
		@Implementation
		protected void dispatchCreate(Bundle state) {
		}

		@Implementation
		protected Bundle saveInstanceState() {
			return null;
		}

		@Implementation
		protected void dispatchResume() {
			resumed = true;
			if (current != null) started.get(current).resume();
		}

		@Implementation
		protected void dispatchPause(boolean finishing) {
			resumed = false;
			if (current != null) started.get(current).pause();
		}

		@Implementation
		protected void dispatchStop() {
			// Every tab ever started is stopped, not only the current one.
			for (ActivityController<? extends Activity> controller : started.values()) controller.stop();
		}

		@Implementation
		protected void dispatchDestroy(boolean finishing) {
			for (ActivityController<? extends Activity> controller : started.values()) controller.destroy();
			// Cleared, so a later startActivity with a known id builds a fresh controller.
			started.clear();
		}
	}
}
