package com.sytaren.alerty;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The app's host here (Robolectric), for the start (ScreenDump) and the app's tests, doing what Android does when the
 * app's process starts. Before the application is created, the app's servers start (AppServers) and the libraries'
 * per-process state is new. The manifest's
 * content providers (androidx.startup: WorkManager, the process lifecycle) are installed before the application's
 * onCreate, which Robolectric does only when told. Retrofit takes its Android platform, which calls back on the main
 * looper (Retrofit picks it by the VM's name). The app's tests and the start (the package's robolectric.properties) run
 * Tab's tab screens as its children (TabShadows) and replace Google's push service (ShadowFirebaseMessaging).
 */
public class AppHost extends RobolectricTestRunner {
	public AppHost(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
		// Runs through the sandbox's class loader, before the application is created, so the
		// servers and their system properties exist when the app's classes read them.
		sandbox.bootstrappedClass(AppServers.class).getMethod("start").invoke(null);
		// Cleared before the content providers run, so they initialise WorkManager and the
		// lifecycle for this test's application.
		newProcess(sandbox.getRobolectricClassLoader());
		// Robolectric installs the manifest's content providers only with this flag, and it must
		// be set before super.beforeTest creates the application.
		ReflectionHelpers.callInstanceMethod(((AndroidSandbox) sandbox).getTestEnvironment(), "setInstallContentProviders",
				ClassParameter.from(boolean.class, true));
		super.beforeTest(sandbox, method, bootstrappedMethod);
		String vm = System.getProperty("java.vm.name");
		// Retrofit picks its Android platform on this VM name. The name is set after
		// super.beforeTest so the main looper exists, and restored in finally for everything else.
		System.setProperty("java.vm.name", "Dalvik");   // once the main looper is there
		try {
			// Initialising the class now makes its platform lookup run while the property still
			// says Dalvik.
			Class.forName("retrofit2.Platform", true, sandbox.getRobolectricClassLoader());
		} finally {
			System.setProperty("java.vm.name", vm);
		}
	}

	/**
	 * The libraries' per-process state, which the tests of one sandbox share while each gets a new application: the
	 * startup provider initialises WorkManager and the process lifecycle anew for it, as in a new process.
	 */
	private static void newProcess(ClassLoader loader) throws ReflectiveOperationException {
		Class<?> startup = loader.loadClass("androidx.startup.AppInitializer");
		ReflectionHelpers.setStaticField(startup, "sInstance", null);
		Class<?> work = loader.loadClass("androidx.work.impl.WorkManagerImpl");
		ReflectionHelpers.setStaticField(work, "sDefaultInstance", null);
		ReflectionHelpers.setStaticField(work, "sDelegatedInstance", null);
		AtomicBoolean dispatcher = ReflectionHelpers.getStaticField(loader.loadClass("androidx.lifecycle.LifecycleDispatcher"), "initialized");
		// False lets the dispatcher register on the new application.
		dispatcher.set(false);
		Object lifecycle = ReflectionHelpers.getStaticField(loader.loadClass("androidx.lifecycle.ProcessLifecycleOwner"), "newInstance");
		// Zero counters and both flags sent make the process lifecycle start as not started, so
		// the first activity start reports ON_START again.
		ReflectionHelpers.setField(lifecycle, "startedCounter", 0);
		ReflectionHelpers.setField(lifecycle, "resumedCounter", 0);
		ReflectionHelpers.setField(lifecycle, "pauseSent", true);
		ReflectionHelpers.setField(lifecycle, "stopSent", true);
	}
}
