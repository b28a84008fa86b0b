/*
 * Launches the app from its launcher entry under Robolectric with AppServers running, then follows
 * up to five activities that each screen starts inside this package. It prints the view tree of
 * the last one, optionally clicks a view named by the "click" system property and prints again,
 * and saves a PNG of its window. settle runs after every launch and click so background replies
 * and posted work land. nextOwnActivity drains the started-activity queue, dump recurses over
 * visible views, and writePng lays out and draws the decor view.
 */
package com.sytaren.alerty;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.test.core.app.ApplicationProvider;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * Not a test by name (surefire skips it): RunApp runs it to start the app with Robolectric as the host. It launches
 * the manifest's launcher activity, follows the activities of this app that it starts (the one on top is what a
 * person sees), prints the visible views of the top one and writes its window to target/screen.png.
 */
@RunWith(AppHost.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScreenDump {
    @Test
    public void launch() throws Exception {
        System.out.println("Backend stand-in on " + AppServers.start().url() + ", map data on " + AppServers.maps.url()
                + ", positioning on " + AppServers.positioning.url());
        Context ctx = ApplicationProvider.getApplicationContext();
        // Restricting the query to this package finds only the app's own launcher activity; the
        // first match is used if there are several.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.getPackageName());
        List<ResolveInfo> found = ctx.getPackageManager().queryIntentActivities(main, 0);
        if (found.isEmpty()) throw new AssertionError("no launcher activity in the manifest");
        Intent intent = main.setClassName(ctx, found.get(0).activityInfo.name);
        Activity top = null;
        // At most five hops, so screens that keep starting one another cannot loop forever; the
        // walk also stops when a screen starts no activity of this app.
        for (int i = 0; i < 5 && intent != null; i++) {
            System.out.println("Launching " + intent.getComponent().getClassName());
            @SuppressWarnings("unchecked")
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            top = Robolectric.buildActivity(c, intent).setup().get();
            settle();
            intent = nextOwnActivity(top, ctx);
        }
        System.out.println("title: " + top.getTitle());
        dump(top.getWindow().getDecorView(), 0);
        // Given as -Dclick=<view id name>; the name is resolved among the app package's id
        // resources.
        String click = System.getProperty("click");
        if (click != null) {
            View v = top.findViewById(top.getResources().getIdentifier(click, "id", ctx.getPackageName()));
            System.out.println("-- click " + click);
            v.performClick();
            settle();
            dump(top.getWindow().getDecorView(), 0);
        }
        writePng(top.getWindow().getDecorView(), "target/screen.png");
    }

    /** Lets the app's background threads answer (the backend stand-in) and runs what they post, for about 2 s. */
    static void settle() throws InterruptedException {
        // Twenty rounds advance the looper clock 100 ms and sleep 100 ms of wall time, about 2 s
        // of each in total.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** The next activity of this app that the given one started, or null. */
    static Intent nextOwnActivity(Activity activity, Context ctx) {
        Intent next;
        // Drains the queue: intents of other packages or ones that resolve to nothing are dropped.
        // An implicit intent of this app is returned with its resolved component filled in.
        while ((next = shadowOf(activity).getNextStartedActivity()) != null) {
            ComponentName component = next.getComponent();
            if (component == null) component = next.resolveActivity(ctx.getPackageManager());
            if (component != null && component.getPackageName().equals(ctx.getPackageName())) return next.setComponent(component);
        }
        return null;
    }

    static void dump(View v, int depth) {
        // Views that are invisible or gone are skipped together with their whole subtree.
        if (v.getVisibility() != View.VISIBLE) return;
        StringBuilder sb = new StringBuilder("  ".repeat(depth)).append(v.getClass().getSimpleName());
        if (v.getId() != View.NO_ID) {
            // Ids that have no resource entry make getResourceEntryName throw; the name is then
            // left out.
            try { sb.append(" #").append(v.getResources().getResourceEntryName(v.getId())); } catch (Exception ignored) { }
        }
        if (v instanceof TextView) sb.append(" \"").append(((TextView) v).getText()).append('"');
        System.out.println(sb);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) dump(g.getChildAt(i), depth + 1);
        }
    }

    static void writePng(View root, String path) throws Exception {
        // A window not laid out yet has zero size and cannot become a bitmap, so it is measured
        // and laid out to the display's pixel size first.
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            android.util.DisplayMetrics dm = root.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, dm.widthPixels, dm.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + path + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
