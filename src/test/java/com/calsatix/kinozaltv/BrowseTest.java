/*
 * Robolectric tests of the browse screen in MainActivity: the torrent list, the left drawer with
 * its category groups and quick-access entries, paging by scrolling, reloading, and how
 * TorrentViewFragment builds its query parameters and parses result rows. Each test first makes
 * sure the local server from Harness.startStandIn answers. Most tests start through
 * Harness.startWithMirror, which writes the mirror preferences and waits for the 20-row first
 * page. The first-start and offline tests build the activity bare, as a fresh install would. Loads
 * finish on background threads, so every check on the list goes through Harness.waitFor, which
 * runs the main looper until its condition holds.
 */
package com.calsatix.kinozaltv;

import static com.calsatix.kinozaltv.Harness.prefs;
import static com.calsatix.kinozaltv.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/** Jobs 1, 2, 3 and 14: the browse list, the category drawer, pages and reload, no network. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {
    /**
     * The labels of the drawer rows that follow the four category groups, in order and including
     * the "-" rows. tailRowsCountFromTheEnd relies on this order when it counts positions back
     * from the end of the drawer.
     */
    private static final List<String> TAIL = Arrays.asList("-", "-", "Поиск", "Избранное", "-", "Настройки",
            "Авторизация", "-", "Информация", "-", "Выйти из приложения");
    private MainActivity activity;
    private RecyclerView list;
    private ListView drawer;

    @Before
    public void standIn() throws Exception {
        // Launches the server only once per JVM; later calls return at once because the port
        // already answers.
        Harness.startStandIn();
    }

    /**
     * Sets no preferences, so the activity behaves as on a first start with no mirror chosen, and
     * nothing waits for a load.
     */
    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        list = activity.findViewById(R.id.recViewTorrentList);
        drawer = activity.findViewById(R.id.list_view_drawer);
    }

    /**
     * Unlike start(), this returns only after the first page of 20 rows is bound.
     */
    private void startWithMirror() {
        activity = Harness.startWithMirror();
        list = activity.findViewById(R.id.recViewTorrentList);
        drawer = activity.findViewById(R.id.list_view_drawer);
    }

    @Test
    public void firstStartOpensSettingsAndOkListsTheFirstPage() {
        start();
        assertEquals("Кинозал.ТВ", activity.getSupportActionBar().getTitle());
        List<String> rows = Harness.drawer(drawer);
        assertEquals(Arrays.asList("Фильмы", "Сериалы", "Музыка", "Мультфильмы"), rows.subList(0, 4));
        assertEquals(TAIL, rows.subList(4, rows.size()));

        // Waits for two things: the sheet being added, and its mirrorName field holding MIRROR.
        // Only then is OK pressed.
        waitFor("the settings sheet with the mirror", () -> Harness.shown(activity, BottomSheetSettings.class) != null
                && Harness.shown(activity, BottomSheetSettings.class).mirrorName.equals(Harness.MIRROR));
        Harness.shown(activity, BottomSheetSettings.class).getView().findViewById(R.id.buttonOk).performClick();
        // Pressing OK stores the mirror and loads page 0, which has 20 rows.
        waitFor("the first page", () -> list.getAdapter().getItemCount() == 20);
        assertEquals(Harness.MIRROR, prefs().getString("mirrorName", ""));
        androidx.cardview.widget.CardView row = (androidx.cardview.widget.CardView) list.getChildAt(0);
        // The card radius is 4 dp converted to pixels. At density 1.0 that is 4.0 px, at 2.0 it is
        // 8.0 px, with 0.01 tolerance.
        assertEquals(4 * activity.getResources().getDisplayMetrics().density, row.getRadius(), 0.01);
        // Harness.rows joins the texts of each row's views with " | ", so the title line and the
        // category come out as one string. Printing all rows as the message shows what was
        // actually bound when the check fails.
        assertTrue(Harness.rows(list).toString(), Harness.rows(list).contains("07:05 Тихий маяк / Quiet Lighthouse / 2025 / DVD (178/49) 2.25 ГБ 2 | Комедии"));
    }

    @Test
    public void groupsOpenCategoriesFilterAndQuickAccessLists() {
        startWithMirror();
        Harness.drawer(activity, true);
        // Row 0 opens the "Фильмы" group, which lists "Назад", a "-" row, and then its categories.
        drawer.performItemClick(null, 0, 0);
        assertEquals(Arrays.asList("Назад", "-", "Боевики", "Комедии", "Драмы"), Harness.drawer(drawer).subList(0, 5));
        // Row 0 of an open group is "Назад", which returns to the main menu.
        drawer.performItemClick(null, 0, 0);
        assertEquals("Фильмы", Harness.drawer(drawer).get(0));
        MenuGroupAdapter rows = (MenuGroupAdapter) drawer.getAdapter();
        java.util.ArrayList<GroupItems> fewer = new java.util.ArrayList<>(Arrays.asList(rows.getItem(0), rows.getItem(1)));
        // setItems replaces the adapter's contents, so the drawer shows just the two rows passed
        // in.
        rows.setItems(fewer);
        assertEquals(Arrays.asList("Фильмы", "Сериалы"), Harness.drawer(drawer));
        // Rebuilds the full main menu so the positions used below hold again.
        activity.loadMainMenu();

        drawer.performItemClick(null, 0, 0);
        // Inside the group, position 0 is "Назад", 1 is "-", 2 is "Боевики" and 3 is "Комедии", so
        // this picks the comedies.
        drawer.performItemClick(null, 3, 0);
        // Picking a category closes the drawer by itself; this only waits for that to happen.
        Harness.drawer(activity, false);
        assertEquals("Фильмы", Harness.drawer(drawer).get(0));
        // The comedies category holds 5 releases, and every row must end with that category's
        // name.
        waitFor("the comedies", () -> list.getAdapter().getItemCount() == 5);
        for (String row : Harness.rows(list)) {
            assertTrue(row, row.endsWith("| Комедии"));
        }

        Harness.drawer(activity, true);
        drawer.performItemClick(null, 0, 0);
        // Position 4 in the group is "Драмы". Its selectButton opens a popup menu whose item 1
        // adds or removes the category from quick access.
        drawer.getAdapter().getView(4, null, drawer).findViewById(R.id.selectButton).performClick();
        ListView popup = latestPopup();
        assertEquals("Добавить в быстрый доступ", ((MenuItem) popup.getAdapter().getItem(1)).getTitle());
        popup.performItemClick(null, 1, 0);
        // Quick-access ids are stored between "!" marks, so adding "Драмы" (id 12) to an empty
        // preference gives "!12!".
        assertEquals("!12!", prefs().getString("favorityMenu", ""));
        ((androidx.drawerlayout.widget.DrawerLayout) activity.findViewById(R.id.drawer_layout)).closeDrawers();
        // Waits until the drawer has fully closed, so it reopens on the rebuilt main menu.
        Harness.drawer(activity, false);
        // The quick-access entry now appears at position 5 of the main menu, and clicking it lists
        // the four dramas.
        assertEquals("Драмы", Harness.drawer(drawer).get(5));
        Harness.drawer(activity, true);
        drawer.performItemClick(null, 5, 0);
        waitFor("the dramas", () -> list.getAdapter().getItemCount() == 4);

        drawer.performItemClick(null, 0, 0);
        drawer.getAdapter().getView(4, null, drawer).findViewById(R.id.selectButton).performClick();
        popup = latestPopup();
        // The same popup now offers removal, because the category is already in quick access.
        assertEquals("Убрать из быстрого доступа", ((MenuItem) popup.getAdapter().getItem(1)).getTitle());
        // Item 0 of the popup is clicked, and the list is then expected to show the four dramas.
        popup.performItemClick(null, 0, 0);
        waitFor("the dramas", () -> list.getAdapter().getItemCount() == 4 && Harness.rows(list).get(0).endsWith("| Драмы"));
    }

    static ListView latestPopup() {
        // Robolectric keeps the last shown popup window. Its content view is the menu's ListView,
        // whose adapter yields the MenuItems.
        return (ListView) shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void lastRowLoadsTheNextPageAndReloadStartsAgain() throws Exception {
        startWithMirror();
        List<String> inserted = new java.util.ArrayList<>();
        // Records each insertion as "start+count", to prove the next page arrives as a single
        // appended range.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.add(start + "+" + count);
            }
        });
        // Scrolling to the bottom reaches the last row, which asks for page 1.
        list.scrollBy(0, 100000);
        // more scrolling at the bottom while the page is on its way asks for no other page
        list.scrollBy(0, -50);
        list.scrollBy(0, 50);
        // 20 rows from page 0 plus 14 from page 1 make 34.
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 34);
        // Lets any extra load that the extra scrolling might have started finish, so the checks
        // below would catch it.
        Harness.settle();
        assertEquals(34, list.getAdapter().getItemCount());
        assertTrue(browse().arrayParam.toString(), browse().arrayParam.contains("page=1"));
        assertNull(Harness.shown(activity, BottomSheetSettings.class));
        // Exactly one insertion, of 14 rows at position 20: the list was appended to, not rebuilt,
        // and no page was loaded twice.
        assertEquals(Arrays.asList("20+14"), inserted);

        // The reload menu item drops the added page and shows page 0 again.
        shadowOf(activity).clickMenuItem(R.id.reload);
        waitFor("page 0 again", () -> list.getAdapter().getItemCount() == 20);

        // Scrolling up and then down to the bottom asks for page 1 again after the reload.
        list.scrollBy(0, -100000);
        list.scrollBy(0, 100000);
        waitFor("the second page", () -> list.getAdapter().getItemCount() == 34);
        // The private mListener field of SwipeRefreshLayout is read by reflection and called
        // directly, which has the same effect as a pull-to-refresh gesture.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(activity.findViewById(R.id.swipe_refresh_layout))).onRefresh();
        waitFor("page 0 again", () -> list.getAdapter().getItemCount() == 20);
    }

    @Test
    public void offlineOnlyToastsAndAnEmptyAnswerOpensSettings() {
        ConnectivityManager connectivity = (ConnectivityManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the app sees no connection from its very first load.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        start();
        assertEquals("Отсутствует соединение с интернетом", ShadowToast.getTextOfLatestToast());
        // Waits long enough for a settings sheet to have appeared, so the null check below means
        // it really was never shown.
        Harness.settle();
        assertNull(Harness.shown(activity, BottomSheetSettings.class));
        assertEquals(0, list.getAdapter().getItemCount());
    }

    @Test
    public void aSearchWithNoMatchOpensSettings() {
        startWithMirror();
        TorrentViewFragment browse = (TorrentViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        // A search term that matches nothing; passing true to loadTorrentItems starts again from
        // page 0.
        browse.setParam("s=", "nothing-like-this");
        browse.loadTorrentItems(true);
        // An empty result opens the settings sheet, and the list stays empty.
        waitFor("the settings sheet", () -> Harness.shown(activity, BottomSheetSettings.class) != null);
        assertEquals(0, list.getAdapter().getItemCount());
    }

    private TorrentViewFragment browse() {
        return (TorrentViewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    @Test
    public void parametersOverwriteBlankAndResetThePage() {
        startWithMirror();
        TorrentViewFragment browse = browse();
        browse.clearParam();
        // setParam overwrites a key in its slot. "c=11" then "c=12" leaves a single "c=12" at
        // index 0.
        browse.setParam("c=", "11");
        browse.setParam("s=", "маяк");
        browse.setParam("c=", "12");
        // setParamText adds the raw text "w=4" as a parameter of its own.
        browse.setParamText("w=4");
        browse.setParam("page=", "3");
        assertEquals(Arrays.asList("c=12", "s=маяк", "w=4", "page=3"), browse.arrayParam);
        browse.delParam("s=");
        // delParam blanks the slot to "" instead of removing it, so "w=4" and "page=3" keep their
        // indices.
        assertEquals(Arrays.asList("c=12", "", "w=4", "page=3"), browse.arrayParam);
        browse.loadTorrentItems(true);
        // Reloading from the start puts "page=0" back in the page slot, here at index 3.
        assertEquals("page=0", browse.arrayParam.get(3));
        // dramas of the last 30 days, on page 0
        waitFor("the dramas", () -> list.getAdapter().getItemCount() == 3);
        for (String row : Harness.rows(list)) {
            assertTrue(row, row.endsWith("| Драмы"));
        }
    }

    @Test
    public void parseTorrentTakesTheCategoryFromTheImagePath() {
        startWithMirror();
        // A minimal result row. The placeholders fill in the category image, the release id, a
        // number for the title, and the date cell, in that order.
        String row = "<tr><td><img src=\"%s\"></td><td class=\"nam\"><a href=\"/details.php?id=%d&amp;x=1\" class=\"r0\">T%d</a>"
                + "<td class='s'>0</td><td class='s'>1 ГБ</td><td class='sl_s'>1</td><td class='sl_p'>2</td><td class='s'>%s</td></tr>";
        // Category 21's image maps to the name "Зарубежные сериалы" and the link "21". An unknown
        // id (99) and an image outside the category path both give an empty name.
        String html = "<table class=\"t_peer w100p\">" + String.format(row, "/pic/cat/21.gif", 1, 1, "вчера в 10:00")
                + String.format(row, "/pic/cat/99.gif", 2, 2, "сегодня в 11:30")
                + String.format(row, "/pic/nocat.png", 3, 3, "12.12.2026 в 09:15") + "</table>";
        List<TorrentItems> items = browse().parseTorrent(html);
        assertEquals(3, items.size());
        assertEquals("Зарубежные сериалы", items.get(0).getCategoryName());
        assertEquals("21", items.get(0).getCategoryLink());
        assertEquals("", items.get(1).getCategoryName());
        assertEquals("", items.get(2).getCategoryName());
        // The href loses its leading slash and "&amp;" is decoded to "&".
        assertEquals("details.php?id=1&x=1", items.get(0).getLink());
        // "вчера в" and "сегодня в" keep only the time, for example "10:00". A full date keeps
        // only its date part, without " в " and the time.
        assertEquals(Arrays.asList("10:00", "11:30", "12.12.2026"),
                Arrays.asList(items.get(0).getDate(), items.get(1).getDate(), items.get(2).getDate()));
        // Markup without the result table yields an empty list rather than an error.
        assertTrue(browse().parseTorrent("<html>no table</html>").isEmpty());

        TorrentItems item = new TorrentItems();
        item.setDate("14.12.2026");
        assertEquals("14.12.2026", item.getDate());
        // A percent-encoded full address is decoded and reduced to its path without the host or
        // leading slash, giving the same form as a parsed row.
        item.setLink("https%3A%2F%2Fkinozal.tv%2Fdetails.php%3Fid%3D5");
        assertEquals("details.php?id=5", item.getLink());
    }

    @Test
    public void tailRowsCountFromTheEndAndFavouriteIdsAreDelimited() {
        startWithMirror();
        int size = drawer.getAdapter().getCount();
        // With the TAIL of 11 rows at the end, size - 8 is "Избранное", size - 3 is "Информация",
        // size - 6 is "Настройки", size - 9 is "Поиск" and size - 1 is "Выйти из приложения".
        drawer.performItemClick(null, size - 8, 0);
        assertEquals(Favority.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        drawer.performItemClick(null, size - 3, 0);
        assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        drawer.performItemClick(null, size - 6, 0);
        waitFor("the settings sheet", () -> Harness.shown(activity, BottomSheetSettings.class) != null);
        drawer.performItemClick(null, size - 9, 0);
        androidx.drawerlayout.widget.DrawerLayout layout = activity.findViewById(R.id.drawer_layout);
        // "Поиск" opens the right-hand drawer. computeScroll advances its slide, since no frames
        // are drawn.
        waitFor("the search panel", () -> {
            layout.computeScroll();
            return layout.isDrawerOpen(android.view.Gravity.END);
        });
        assertFalse(activity.isFinishing());
        drawer.performItemClick(null, size - 1, 0);
        assertTrue(activity.isFinishing());

        // Seeds quick access with id 1001, whose digits start with 10.
        prefs().edit().putString("favorityMenu", "!1001!").commit();
        activity.loadMainMenu();
        drawer.performItemClick(null, 0, 0);
        // Position 2 of the open "Фильмы" group is "Боевики", id 10. It is appended as "!10!".
        activity.setFavorites(2); // Боевики, id 10
        assertEquals("!1001!!10!", prefs().getString("favorityMenu", ""));
        activity.setFavorites(2);
        // The second call removes only "!10!". The "!" marks keep id 10 from matching inside
        // "!1001!", which stays.
        assertEquals("!1001!", prefs().getString("favorityMenu", ""));
    }
}
