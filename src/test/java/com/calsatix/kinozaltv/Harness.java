/*
 * Shared helpers for the Robolectric tests. startStandIn runs the server under stubs/server as a
 * separate java process once per test JVM, and polls until something accepts connections on port
 * 443 of 127.0.0.1. mirrorChosen and startWithMirror write the app's "kinozalcli" preferences as
 * they are after the first settings sheet. waitFor is the single waiting primitive: it advances
 * the main looper in 50 ms steps, so UI-thread callbacks posted by background loads can run, and
 * it fails after 30 s. rows, texts and drawer turn views and adapters into strings for assertions.
 */
package com.calsatix.kinozaltv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Test helper: starts the stand-in server (stubs/server) once for the test JVM, and waits for the
 * app's background loads while running the main looper.
 */
final class Harness {
    /**
     * The mirror written into the preferences. LoadData builds its request addresses from the
     * "mirrorName" value.
     */
    static final String MIRROR = "https://kinozal.tv";

    private Harness() {
    }

    /**
     * synchronized so that two callers in one JVM cannot launch two servers. If the port already
     * answers, it returns at once.
     */
    static synchronized void startStandIn() throws Exception {
        if (listening()) {
            return;
        }
        // Runs the current JVM's java binary in single-file source mode on StandIn.java, with
        // three arguments. stderr is merged into stdout, and both go to target/standin/server.log,
        // which the failure message points to.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/StandIn.java",
                "stubs/server", "target/standin/standin.p12", "standin")
                .redirectErrorStream(true).redirectOutput(new File("target/standin/server.log")).start();
        // Stops the server process when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Polls every 100 ms for up to 60 s, and fails early if the process has already died.
        long end = System.currentTimeMillis() + 60000;
        while (!listening()) {
            if (System.currentTimeMillis() > end || !server.isAlive()) {
                throw new IllegalStateException("the stand-in did not start: see target/standin/server.log");
            }
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        // A plain TCP connect. Any IOException counts as not listening, and try-with-resources
        // closes the probe socket straight away.
        try (Socket ignored = new Socket("127.0.0.1", 443)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static SharedPreferences prefs() {
        // Same file name and mode as LoadData, so tests read and write the preferences the app
        // uses.
        return RuntimeEnvironment.getApplication().getSharedPreferences("kinozalcli", Context.MODE_PRIVATE);
    }

    /** The state after the first start's settings sheet was confirmed. */
    static void mirrorChosen() {
        // The two server link keys are set to MIRROR as well. commit() writes synchronously, so
        // the values are in place before an activity is built.
        prefs().edit().putString("mirrorName", MIRROR).putString("serverLink", MIRROR)
                .putString("old_serverLink", MIRROR).commit();
    }

    /** MainActivity started with a mirror chosen, once its first page is shown. */
    static MainActivity startWithMirror() {
        return startControllerWithMirror().get();
    }

    static org.robolectric.android.controller.ActivityController<MainActivity> startControllerWithMirror() {
        // The preferences must be written before setup(), because the activity reads them while it
        // is being created.
        mirrorChosen();
        org.robolectric.android.controller.ActivityController<MainActivity> controller =
                org.robolectric.Robolectric.buildActivity(MainActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recViewTorrentList);
        // Waits for all 20 rows of page 0 to be in the adapter and at least one to be laid out.
        // The controller is returned so tests can drive the lifecycle further.
        waitFor("the first page", () -> list.getAdapter().getItemCount() == 20 && list.getChildCount() > 0);
        return controller;
    }

    /** The sheet or other fragment of that type that the activity shows, or null. */
    static <T extends androidx.fragment.app.Fragment> T shown(MainActivity activity, Class<T> type) {
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // isAdded skips fragments that are no longer attached, so a closed sheet counts as not
            // shown.
            if (type.isInstance(fragment) && fragment.isAdded()) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    /** Installs an app named "Торрент" that opens magnet links. */
    static android.content.ComponentName installTorrentClient() {
        android.content.ComponentName client = new android.content.ComponentName("org.example.torrent", "org.example.torrent.AddMagnet");
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = client.getPackageName();
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = client.getPackageName();
        info.applicationInfo.nonLocalizedLabel = "Торрент";
        android.content.pm.PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        // Registers the package together with its label, which is what the app sees as the
        // client's name.
        shadowOf(pm).installPackage(info);
        android.content.IntentFilter magnets = new android.content.IntentFilter(android.content.Intent.ACTION_VIEW);
        magnets.addDataScheme("magnet");
        // CATEGORY_DEFAULT is needed for an implicit ACTION_VIEW intent with the magnet scheme to
        // resolve to this activity.
        magnets.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        shadowOf(pm).addActivityIfNotPresent(client);
        shadowOf(pm).addIntentFilterForActivity(client, magnets);
        return client;
    }

    /**
     * Each round first runs 50 ms of the main looper's clock, then checks the condition, then
     * sleeps 20 ms of real time so background threads can progress. The 30 s limit is wall time,
     * and the AssertionError names what was awaited.
     */
    static void waitFor(String what, BooleanSupplier done) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Opens (or waits for the app to close) the left drawer, running its slide as frames would. */
    static void drawer(MainActivity activity, boolean open) {
        androidx.drawerlayout.widget.DrawerLayout layout = activity.findViewById(R.id.drawer_layout);
        if (open) {
            // Only opening is done here. For false, the call just waits for the app to close the
            // drawer.
            layout.openDrawer(android.view.Gravity.START);
        }
        waitFor("the drawer", () -> {
            // computeScroll advances the drawer's slide, which would otherwise only move on drawn
            // frames.
            layout.computeScroll();
            return layout.isDrawerOpen(android.view.Gravity.START) == open;
        });
    }

    /** Lets the loads already started finish, for checks that nothing more happens. */
    static void settle() {
        long end = System.currentTimeMillis() + 1500;
        // The condition only checks the clock, so this spends about 1.5 s of real time running the
        // looper. It never times out, because waitFor's limit is 30 s.
        waitFor("time", () -> System.currentTimeMillis() > end);
    }

    /** Lays out the list so that its rows are bound, and returns their texts. */
    static List<String> rows(RecyclerView list) {
        // A 480 by 100000 px layout is far taller than a screen, so rows down to that height are
        // bound, not only the first few.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 100000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            texts.add(texts(list.getChildAt(i)));
        }
        return texts;
    }

    /** The texts of a view and its children, joined by " | ". */
    static String texts(View view) {
        if (view instanceof TextView) {
            // A TextView gives its trimmed text. Other views give the non-empty texts of their
            // children, depth-first, joined by " | "; a row with a title view and a category view
            // reads "title | Комедии".
            return ((TextView) view).getText().toString().trim();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                String text = texts(group.getChildAt(i));
                if (!text.isEmpty()) {
                    all.append(all.length() == 0 ? "" : " | ").append(text);
                }
            }
        }
        return all.toString();
    }

    /** The labels of the drawer's rows, as its adapter holds them. */
    static List<String> drawer(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Every adapter item is cast to GroupItems, so this only works for the drawer's
            // adapter.
            names.add(((GroupItems) list.getAdapter().getItem(i)).name);
        }
        return names;
    }
}
