package com.sytaren.alerty;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.app.TabActivity;
import android.widget.TabHost;
import android.content.Intent;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Robolectric's own TabHost stand-in only records the tabs, and it can't launch the activities of a TabActivity's tabs (ActivityThread.startActivityNow needs the system
 * server): this starts each tab's activity with Robolectric, as a child of the tab activity, and hands its window to
 * the TabHost.
 */
@Implements(LocalActivityManager.class)
public class ShadowLocalActivityManager {
	@RealObject
	private LocalActivityManager real;

	private final Map<String, Activity> activities = new HashMap<>();
	private Activity current;

	@Implementation
	@SuppressWarnings("unchecked")
	protected Window startActivity(String id, Intent intent) {
		Activity activity = activities.get(id);
		if (activity == null) {
			try {
				Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
				ActivityController<? extends Activity> controller = Robolectric.buildActivity(c, intent);
				ReflectionHelpers.setField(Activity.class, controller.get(), "mParent", ReflectionHelpers.getField(real, "mParent"));
				// not made visible: the TabHost puts its window's view into the tab content
				controller.create().start().postCreate(null).resume();
				activity = controller.get();
			} catch (ClassNotFoundException e) {
				throw new IllegalArgumentException(e);
			}
			activities.put(id, activity);
		}
		current = activity;
		return activity.getWindow();
	}

	@Implementation
	protected Activity getCurrentActivity() {
		return current;
	}

	@Implementation
	protected Activity getActivity(String id) {
		return activities.get(id);
	}

	/** The real ActivityGroup (its current activity comes from the LocalActivityManager) instead of Robolectric's. */
	@Implements(ActivityGroup.class)
	public static class RealActivityGroup extends org.robolectric.shadows.ShadowActivity {
	}

	/** The real TabActivity (the TabHost of its layout) instead of Robolectric's. */
	@Implements(TabActivity.class)
	public static class RealTabActivity extends RealActivityGroup {
	}

	/** The real TabHost instead of Robolectric's recording one. */
	@Implements(TabHost.class)
	public static class RealTabHost extends org.robolectric.shadows.ShadowViewGroup {
	}

	/** The real TabSpec instead of Robolectric's recording one. */
	@Implements(TabHost.TabSpec.class)
	public static class RealTabSpec {
	}
}
