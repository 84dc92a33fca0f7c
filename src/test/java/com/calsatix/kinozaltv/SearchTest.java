package com.calsatix.kinozaltv;

import static com.calsatix.kinozaltv.Harness.prefs;
import static com.calsatix.kinozaltv.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Jobs 4, 5 and 6: the search panel and its history, voice search, the top and new lists. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {
    /**
     * Kept so the rotation test can call recreate() on the same activity.
     */
    private org.robolectric.android.controller.ActivityController<MainActivity> controller;
    private MainActivity activity;
    private RecyclerView list;

    @Before
    public void start() throws Exception {
        Harness.startStandIn();
        controller = Harness.startControllerWithMirror();
        activity = controller.get();
        list = activity.findViewById(R.id.recViewTorrentList);
    }

    /**
     * Whatever fragment sits in right_frame_content: SearchFragment on the browse list,
     * SearchFragmentTop or SearchFragmentNew after a list switch, so callers cast it to the type
     * they expect.
     */
    private Fragment panel() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.right_frame_content);
    }

    /**
     * getView() is null until the panel's view exists, so fields can only be read once the panel
     * is shown.
     */
    private <T extends View> T field(int id) {
        return panel().getView().findViewById(id);
    }

    private List<String> rowsAfterLoad(int count) {
        // Looked up again on every call, because after a list switch or a recreate a different
        // view may carry this id.
        RecyclerView shown = activity.findViewById(R.id.recViewTorrentList);
        // The failure message is built once, before waiting, so it reports the count at the moment
        // of the call, not the final count.
        waitFor(count + " rows, not " + shown.getAdapter().getItemCount(), () -> shown.getAdapter().getItemCount() == count);
        return Harness.rows(shown);
    }

    /**
     * Passing false turns off filtering, so no suggestion popup opens; the choice is just the
     * field's text, which the panel reads when it searches.
     */
    private void choose(int listId, String label) {
        ((AutoCompleteTextView) field(listId)).setText(label, false);
    }

    @Test
    public void searchSendsTheFormKeepsHistoryAndBackClearsIt() {
        shadowOf(activity).clickMenuItem(R.id.toggle_search);
        ((TextView) field(R.id.textSearch)).setText("история");
        choose(R.id.searchSort_list, "По сидам");
        choose(R.id.menu_time_list, "За неделю");
        choose(R.id.type_item_list, "Фильмы");
        ((RadioButton) field(R.id.radio_button_1)).setChecked(true);
        field(R.id.buttonBottomSearch).performClick();
        // "история" stands in every description and no title: films of the last week, most seeded first
        List<String> rows = rowsAfterLoad(8);
        // Starting at Integer.MAX_VALUE lets the first row pass; each later row must have no more
        // seeders than the row before it, so 12, 9, 9, 3 passes and 9 then 12 fails.
        int last = Integer.MAX_VALUE;
        for (String row : rows) {
            // The seeder count is the run of digits between "(" and "/", so a row holding "(12/3)"
            // gives 12.
            Matcher seeders = Pattern.compile("\\((\\d+)/").matcher(row);
            // find() must succeed, so a row without that pattern fails, and its text becomes the
            // message.
            assertTrue(row, seeders.find() && Integer.parseInt(seeders.group(1)) <= last);
            last = Integer.parseInt(seeders.group(1));
        }
        // A query that is sent is saved as the history string.
        assertEquals("история", prefs().getString("strHistory", ""));

        ((TextView) field(R.id.textSearch)).setText("маяк");
        field(R.id.buttonBottomSearch).performClick();
        rowsAfterLoad(1);
        // A newer query goes in front, joined to the older ones with ";".
        assertEquals("маяк;история", prefs().getString("strHistory", ""));
        ListView history = field(R.id.right_list_view);
        assertEquals(2, history.getAdapter().getCount());
        // Position 1 is the older "история": picking it runs that search again (8 rows) and moves
        // it to the front instead of adding a duplicate.
        history.performItemClick(null, 1, 0);
        rowsAfterLoad(8);
        assertEquals("история;маяк", prefs().getString("strHistory", ""));

        // Reset puts back the default sort, period and radio button, checked one by one below.
        field(R.id.buttonResetSearch).performClick();
        assertEquals("По дате", ((TextView) field(R.id.searchSort_list)).getText().toString());
        assertEquals("За всё время", ((TextView) field(R.id.menu_time_list)).getText().toString());
        assertTrue(((RadioButton) field(R.id.radio_button_2)).isChecked());
        // Clearing the history empties the list that the panel shows.
        field(R.id.buttonHistoryReset).performClick();
        assertEquals(0, ((ListView) field(R.id.right_list_view)).getAdapter().getCount());

        // Toasts are counted from here: the first Back leaves the search for the plain list of 20
        // rows without a toast, and only a Back on that list asks for a second press.
        ShadowToast.reset();
        activity.onBackPressed();
        rowsAfterLoad(20);
        assertEquals(0, ShadowToast.shownToastCount());
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.pressAgainToExit), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void searchRulesMapLabelsAndSkipAnEmptyQuery() {
        // Label lookups: an empty or unknown label gives 0, and surrounding spaces are ignored, so
        // " По размеру " gives 3.
        SearchFragment search = (SearchFragment) panel();
        assertEquals(0, search.getSortIndex(""));
        assertEquals(0, search.getSortIndex("Нет такой"));
        assertEquals(3, search.getSortIndex(" По размеру "));
        assertEquals(0, search.getTypetIndex("Нет такой"));
        assertEquals(40, search.getTypetIndex("Мультфильмы"));
        assertEquals(4, search.getPeriodIndex("За месяц"));
        assertEquals(0, search.getPeriodIndex(""));

        choose(R.id.type_item_list, "Мультфильмы");
        // An empty query still runs with the chosen type, giving 4 rows that all end in that type,
        // but it adds nothing to the history.
        search.startSearch("");
        assertEquals("", prefs().getString("strHistory", ""));
        for (String row : rowsAfterLoad(4)) {
            assertTrue(row, row.endsWith("| Мультфильмы"));
        }

        SearchFragmentTop top = new SearchFragmentTop();
        String[] labels = {"X", "Y"};
        String[] ids = {"10", "20"};
        // The id paired with the matching label is returned as a number: " Y" is trimmed to "Y" at
        // position 1, so ids[1] "20" gives 20, while an empty label gives 0.
        assertEquals(0, top.getDataIndex("", labels, ids));
        assertEquals(20, top.getDataIndex(" Y", labels, ids));
    }

    @Test
    public void voiceSearchSearchesTheTopAnswerOnTheBrowseList() {
        // With checkActivities(true), Robolectric refuses to start an activity that nothing
        // resolves, so the speech request fails and the error toast shows.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(activity).clickMenuItem(R.id.action_voice_search);
        assertEquals(activity.getString(R.string.error_voice_search), ShadowToast.getTextOfLatestToast());

        // Turning the check off lets the request go through, so its intent can be read back.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
        // Voice search is started from the top list; the result must bring back the browse
        // fragment.
        switchList(1);
        shadowOf(activity).clickMenuItem(R.id.action_voice_search);
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
        Intent answer = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(Arrays.asList("маяк", "майк")));
        // Only the first of the two results is searched, so every row holds the title that matches
        // it.
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, answer);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame) instanceof TorrentViewFragment);
        for (String row : rowsAfterLoad(4)) {
            assertTrue(row, row.contains("Тихий маяк"));
        }
    }

    private Spinner spinner() {
        return find(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first search in child order; it returns the first Spinner or null, which is why
     * switchList first waits for one to exist.
     */
    private static Spinner find(View view) {
        if (view instanceof Spinner) {
            return (Spinner) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Spinner found = find(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Waits in order for the spinner, for the selection to take, and for the activity's menu
     * choice, which is "" for index 0 and the index as text otherwise, for example "2".
     */
    private void switchList(int index) {
        waitFor("the list spinner", () -> spinner() != null);
        spinner().setSelection(index);
        waitFor("the list to switch", () -> spinner().getSelectedItemPosition() == index);
        Harness.waitFor("the switch", () -> activity.getMenuChoice().equals(index == 0 ? "" : "" + index));
    }

    /**
     * Reads the grid of the fragment in content_frame, not the activity's first match, and casts
     * its adapter to the poster adapter used by the top and new lists.
     */
    private List<TorrentItems> posters(int count) {
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        RecyclerView grid = shown.getView().findViewById(R.id.recViewTorrentList);
        waitFor(count + " posters", () -> grid.getAdapter().getItemCount() == count);
        return ((TorrentItemsTopAdapter) grid.getAdapter()).getTorrentLinkArrayList();
    }

    @Test
    public void theSpinnerSwitchesToTheTopAndNewLists() {
        switchList(1);
        TorrentViewTopFragment top = (TorrentViewTopFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // The default top list gives 34 posters, and its request carries "t=0".
        assertEquals(34, posters(34).size());
        assertTrue(top.arrayParam.contains("t=0"));
        // The first poster's image path is joined to the mirror address.
        assertEquals(Harness.MIRROR + "/i/poster/1.png", posters(34).get(0).getCategoryName());
        ListView drawer = activity.findViewById(R.id.list_view_drawer);
        assertEquals(Arrays.asList("Кино", "Сериалы", "Музыка", "-"), Harness.drawer(drawer).subList(0, 4));
        assertTrue(panel() instanceof SearchFragmentTop);
        RecyclerView grid = top.getView().findViewById(R.id.recViewTorrentList);
        // A click needs a laid-out child, so this waits for children rather than for the adapter
        // count.
        waitFor("the posters", () -> grid.getChildCount() > 0);
        grid.getChildAt(0).performClick();
        // Opening a poster starts an activity for a result, with the item under "TorrentLink".
        Intent opened = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals("details.php?id=1", ((TorrentItems) opened.getSerializableExtra("TorrentLink")).getLink());

        // The chosen year and sort are sent together with the defaults: 11 posters, each with " /
        // 2025 / " in its title.
        choose(R.id.year_list, "2025");
        choose(R.id.sort_list, "По рейтингу");
        field(R.id.buttonBottomSearch).performClick();
        for (TorrentItems item : posters(11)) {
            assertTrue(item.getTitle(), item.getTitle().contains(" / 2025 / "));
        }
        assertTrue(top.arrayParam.containsAll(Arrays.asList("d=2025", "k=0", "s=1", "t=0")));

        // quick access on the top list is kept under its own key, and the popup reads that key
        Harness.drawer(activity, true);
        // Row 0 is clicked first; then the select button of row 2 opens the popup, and its item 1
        // adds the entry to quick access.
        drawer.performItemClick(null, 0, 0);
        drawer.getAdapter().getView(2, null, drawer).findViewById(R.id.selectButton).performClick();
        BrowseTest.latestPopup().performItemClick(null, 1, 0);
        assertEquals("!1!", prefs().getString("favorityMenu1", ""));
        // Opening the popup again shows the remove wording, so the popup reads the key that was
        // just written.
        drawer.getAdapter().getView(2, null, drawer).findViewById(R.id.selectButton).performClick();
        assertEquals("Убрать из быстрого доступа",
                ((android.view.MenuItem) BrowseTest.latestPopup().getAdapter().getItem(1)).getTitle());

        // The new list gives 18 posters and its own drawer and panel.
        switchList(2);
        assertEquals(18, posters(18).size());
        assertEquals("Новинки", Harness.drawer(drawer).get(0));
        assertTrue(panel() instanceof SearchFragmentNew);
        Fragment shown = activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // Choosing the list that is already shown keeps the same fragment instance.
        switchList(2);
        assertSame(shown, activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
    }

    @Test
    public void listsLeftByARotationWhileLoadingStillTakeTheirAnswers() throws Exception {
        switchList(1);
        TorrentViewTopFragment top = (TorrentViewTopFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        posters(34);
        RecyclerView.Adapter<?> topPosters = ((RecyclerView) top.getView().findViewById(R.id.recViewTorrentList)).getAdapter();
        switchList(2);
        TorrentViewNewFragment novelties = (TorrentViewNewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        posters(18);
        TorrentItemsTopAdapter newPosters = (TorrentItemsTopAdapter) ((RecyclerView) novelties.getView().findViewById(R.id.recViewTorrentList)).getAdapter();
        // The new list's adapter is emptied, so seeing 18 again proves its answer arrived after
        // the recreate.
        newPosters.setTorrentLinkArrayList(new ArrayList<>());
        // With d=2025 the top answer is 11 posters instead of 34, which tells the new answer from
        // the old one.
        top.setParam("d=", "2025");
        // The loads' threads take the preferences, which the framework hands out under this lock:
        // both wait until the screen has been recreated.
        synchronized (Class.forName("android.app.ContextImpl")) {
            top.loadTorrentItems();
            novelties.loadTorrentItems();
            controller.recreate();
        }
        // These adapters were captured before the recreate, so the waits check that the answers
        // reach the fragments that were left behind.
        waitFor("the top list's answer", () -> topPosters.getItemCount() == 11);
        waitFor("the new list's answer", () -> newPosters.getItemCount() == 18);
    }

    @Test
    public void anEmptyTopAnswerOpensSettingsWithoutCookieElseToasts() {
        switchList(1);
        TorrentViewTopFragment top = (TorrentViewTopFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        posters(34);
        // Year 1999 gets an empty answer; with no cookie stored, that opens the settings sheet.
        top.setParam("d=", "1999");
        top.loadTorrentItems();
        waitFor("the settings sheet", () -> Harness.shown(activity, BottomSheetSettings.class) != null);
        Harness.shown(activity, BottomSheetSettings.class).dismiss();

        // commit() writes at once, so the next load already sees the cookie and shows the toast
        // instead of the sheet.
        prefs().edit().putString("cookiePass", "uid=1; pass=x").commit();
        ShadowToast.reset();
        top.loadTorrentItems();
        waitFor("the toast", () -> ShadowToast.shownToastCount() > 0);
        assertEquals("Нет активных раздач, приносим извинения. Пожалуйста, уточните параметры поиска",
                ShadowToast.getTextOfLatestToast());
        // The cookie connection is kept after an empty answer.
        assertNotNull(top.getCookieConnection());
    }
}
