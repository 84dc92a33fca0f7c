package com.calsatix.kinozaltv;

import static com.calsatix.kinozaltv.Harness.prefs;
import static com.calsatix.kinozaltv.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

/** Jobs 10 to 13: settings, authorization, info and exit. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Kept so tests can tell a restart by controller.get() no longer returning the first activity.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void standIn() throws Exception {
        Harness.startStandIn();
    }

    private void start() {
        controller = Harness.startControllerWithMirror();
        activity = controller.get();
    }

    /**
     * Counts from the end of the drawer: on a drawer of N rows, fromEnd 6 clicks row N-6
     * (settings), 5 authorization, 3 info, and 1, used further down, exit.
     */
    private void tailRow(int fromEnd) {
        ListView drawer = activity.findViewById(R.id.list_view_drawer);
        drawer.performItemClick(null, drawer.getAdapter().getCount() - fromEnd, 0);
    }

    private <T extends Fragment> T sheet(Class<T> type) {
        // Waits for the view as well as the fragment, because fields are read from it right away.
        waitFor("the sheet", () -> Harness.shown(activity, type) != null && Harness.shown(activity, type).getView() != null);
        return Harness.shown(activity, type);
    }

    @Test
    public void settingsShowSaveAndApply() {
        // Installed before start, so the client list offers the installed client beside the ask
        // entry, two in all.
        Harness.installTorrentClient();
        start();
        // a client chosen before and since removed: the sheet offers "ask"
        prefs().edit().putString("packageName", "org.removed.torrent").commit();
        tailRow(6);
        View view = sheet(BottomSheetSettings.class).getView();
        // The list text size starts at 14, and the label shows it.
        assertEquals("Размер текста списка: 14", ((TextView) view.findViewById(R.id._seekBarList)).getText().toString());
        AutoCompleteTextView client = view.findViewById(R.id.program_list);
        assertEquals("Спрашивать при запуске", client.getText().toString());
        assertEquals(2, client.getAdapter().getCount());

        ((SeekBar) view.findViewById(R.id.seekBarList)).setProgress(20);
        // The label follows the seek bar at once, before OK is pressed.
        assertEquals("Размер текста списка: 20", ((TextView) view.findViewById(R.id._seekBarList)).getText().toString());
        ((SeekBar) view.findViewById(R.id.seekBarInfo)).setProgress(18);
        client.setText("Торрент", false);
        // OK saves both sizes and turns the "Торрент" label into its package name.
        view.findViewById(R.id.buttonOk).performClick();
        assertEquals(20, prefs().getInt("textSizeList", 0));
        assertEquals(18, prefs().getInt("textSizeInfo", 0));
        assertEquals("org.example.torrent", prefs().getString("packageName", ""));
        RecyclerView list = activity.findViewById(R.id.recViewTorrentList);
        // Text size in pixels is the sp value times scaledDensity, so 20 at a scale of 1.0 gives
        // 20 px; the wait covers the rows being bound again.
        waitFor("the larger text", () -> list.getChildCount() > 0
                && ((TextView) list.getChildAt(0).findViewById(R.id.textViewLink)).getTextSize()
                == 20 * activity.getResources().getDisplayMetrics().scaledDensity);

        tailRow(6);
        view = sheet(BottomSheetSettings.class).getView();
        client = view.findViewById(R.id.program_list);
        assertEquals("Торрент", client.getText().toString());
        client.setText("Спрашивать при запуске", false);
        ((Switch) view.findViewById(R.id.switchTheme)).setChecked(true);
        view.findViewById(R.id.buttonOk).performClick();
        // The ask entry is saved as "-".
        assertEquals("-", prefs().getString("packageName", ""));
        // Switching the theme restarts the activity, and the new activity's theme resolves the
        // light dropdown color.
        waitFor("the restart", () -> controller.get() != activity);
        TypedValue background = new TypedValue();
        controller.get().getTheme().resolveAttribute(R.attr.vs6DropDownBackground, background, true);
        assertEquals(activity.getColor(R.color.dropDownLight), background.data);
    }

    @Test
    public void afterSettingsRestartsOnlyForTheThemeAndReloadsOnlyForTheMirror() {
        start();
        TorrentViewFragment browse = (TorrentViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        RecyclerView list = activity.findViewById(R.id.recViewTorrentList);
        // Category 40 gives 4 rows, so a reload to page 0 can be told apart by its 20 rows.
        browse.setParam("c=", "40");
        browse.loadTorrentItems(true);
        waitFor("the cartoons", () -> list.getAdapter().getItemCount() == 4);
        // With nothing changed, afterSettings neither reloads (still 4 rows) nor restarts.
        activity.afterSettings();
        Harness.settle();
        assertEquals(4, list.getAdapter().getItemCount());
        assertTrue(controller.get() == activity);

        // A stored old mirror that differs from the current one makes afterSettings reload;
        // clearParam makes that reload page 0.
        prefs().edit().putString("old_serverLink", "https://kinozal.me").commit();
        browse.clearParam();
        activity.afterSettings();
        waitFor("page 0 again", () -> list.getAdapter().getItemCount() == 20);

        // Changing useLT restarts the activity, and the new value is copied into olduseLT.
        prefs().edit().putBoolean("useLT", true).commit();
        activity.afterSettings();
        assertTrue(prefs().getBoolean("olduseLT", false));
        waitFor("the restart", () -> controller.get() != activity);

        BottomSheetSettings settings = new BottomSheetSettings();
        // An empty or unknown value gives 0, and spaces are trimmed, so " b " gives 1.
        assertEquals(0, settings.getArrayIndex(Arrays.asList("a", "b"), ""));
        assertEquals(1, settings.getArrayIndex(Arrays.asList("a", "b"), " b "));
        assertEquals(0, settings.getArrayIndex(Arrays.asList("a", "b"), "c"));
    }

    @Test
    public void authorizationSignsInOrSaysThePairIsWrong() {
        start();
        // The sheet fills its fields from the saved login and password.
        prefs().edit().putString("loginText", "reader").putString("loginPass", "wrong").commit();
        tailRow(5);
        AuthorizationFragment auth = sheet(AuthorizationFragment.class);
        TextView login = auth.getView().findViewById(R.id.textLogin);
        TextView password = auth.getView().findViewById(R.id.textPassword);
        assertEquals("reader", login.getText().toString());
        assertEquals("wrong", password.getText().toString());
        auth.getView().findViewById(R.id.buttonLog).performClick();
        waitFor("the toast", () -> "Пара логин/пароль не верный...".equals(ShadowToast.getTextOfLatestToast()));
        // A wrong pair shows the toast and keeps the sheet open.
        assertTrue(auth.isAdded());

        password.setText("opensesame");
        auth.getView().findViewById(R.id.buttonLog).performClick();
        // A good pair closes the sheet, saves the password and stores a cookie holding "pass=".
        waitFor("the sheet to close", () -> !auth.isAdded());
        assertEquals("opensesame", prefs().getString("loginPass", ""));
        assertTrue(prefs().getString("cookiePass", "").contains("pass="));

        // the answer to a sheet closed while it was on its way still shows
        tailRow(5);
        AuthorizationFragment closed = sheet(AuthorizationFragment.class);
        ((TextView) closed.getView().findViewById(R.id.textPassword)).setText("wrong");
        ShadowToast.reset();
        closed.getView().findViewById(R.id.buttonLog).performClick();
        // The sheet is removed before its answer comes, yet the toast must still appear.
        closed.dismiss();
        activity.getSupportFragmentManager().executePendingTransactions();
        waitFor("the toast", () -> "Пара логин/пароль не верный...".equals(ShadowToast.getTextOfLatestToast()));

        // With no mirror chosen, opening authorization only shows a toast.
        prefs().edit().putString("mirrorName", "").commit();
        tailRow(5);
        sheet(AuthorizationFragment.class);
        assertEquals("Не выбран сервер кинозала", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void loadDataKeepsTheCookieOfAGoodPairAndNeedsAMirror() throws Exception {
        // Without a chosen mirror, run() throws IOException.
        LoadData noMirror = new LoadData(RuntimeEnvironment.getApplication());
        noMirror.setAccessMethod("browse.php");
        try {
            noMirror.run();
            throw new AssertionError("no IOException");
        } catch (IOException expected) {
            // the callers' empty answer
        }
        Harness.mirrorChosen();
        prefs().edit().putString("loginText", "reader").putString("loginPass", "bad").commit();
        assertFalse(new LoadData(RuntimeEnvironment.getApplication()).runAuthorization());
        // The default "x" shows that a failed sign-in writes an empty cookie rather than leaving
        // the key unset.
        assertEquals("", prefs().getString("cookiePass", "x"));

        prefs().edit().putString("loginPass", "opensesame").commit();
        assertTrue(new LoadData(RuntimeEnvironment.getApplication()).runAuthorization());
        String cookie = prefs().getString("cookiePass", "");
        LoadData magnet = new LoadData(RuntimeEnvironment.getApplication());
        // A request made after a good sign-in uses the stored cookie, and getCookieStr returns
        // that same cookie.
        magnet.setQuery("get_srv_details.php?id=1&action=2");
        assertTrue(magnet.run().contains("Инфо хеш: 3B1612DD272D1371C17149D439536B3216FDAEEB"));
        assertEquals(cookie, magnet.getCookieStr());
    }

    @Test
    public void infoShowsThePageFromTheUpdatesHost() {
        start();
        tailRow(3);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The info screen is built separately from the intent the drawer started.
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        TextView text = info.findViewById(R.id.infoText);
        waitFor("the info page", () -> text.getText().toString().contains("34 раздач"));
        assertEquals("Информация", info.getSupportActionBar().getTitle());
        shadowOf(info).clickMenuItem(android.R.id.home);
        assertTrue(info.isFinishing());
    }

    @Test
    public void exitRowAndTwoBacksCloseTheApp() {
        start();
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.pressAgainToExit), ShadowToast.getTextOfLatestToast());
        // Four idle seconds let the press-again window lapse, so the next Back only shows the
        // toast again and the one after it, inside the window, finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        ShadowToast.reset();
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        MainActivity second = Harness.startWithMirror();
        ListView drawer = second.findViewById(R.id.list_view_drawer);
        // The last drawer row closes the app straight away.
        drawer.performItemClick(null, drawer.getAdapter().getCount() - 1, 0);
        assertTrue(second.isFinishing());
        assertNotSame(activity, second);
    }
}
