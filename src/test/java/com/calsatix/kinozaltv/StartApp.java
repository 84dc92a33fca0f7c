package com.calsatix.kinozaltv;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches MainActivity as a first-time user would, against the
 * stand-in, and prints what the screen and the open sheet show. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        Harness.startStandIn();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Harness.waitFor("the first loads", () -> Harness.shown(activity, BottomSheetSettings.class) != null
                && !Harness.shown(activity, BottomSheetSettings.class).mirrorName.isEmpty());
        Harness.settle();
        System.out.println("== " + activity.getSupportActionBar().getTitle());
        System.out.println("Drawer: " + String.join(" | ", Harness.drawer(activity.findViewById(R.id.list_view_drawer))));
        System.out.println("List: " + Harness.texts(activity.findViewById(R.id.content_frame)));
        BottomSheetSettings sheet = Harness.shown(activity, BottomSheetSettings.class);
        System.out.println("== Sheet: " + Harness.texts(sheet.getView()));
        System.out.println("Mirror from the mirror list: " + sheet.mirrorName);
    }
}
