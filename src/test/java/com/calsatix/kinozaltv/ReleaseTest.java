/*
 * Robolectric tests of the release page, ViewTorrentLink: its four tabs, copying and handing over
 * the magnet link, signing in, and favourites together with the Favority list. The @Before step
 * makes sure the server answers and writes the mirror preferences, so each test can open
 * ViewTorrentLink straight from an Intent whose "TorrentLink" extra is a TorrentItems. Tab views
 * are found through the fragment tags that ViewPager's fragment adapter gives each page, and every
 * wait on background loads uses Harness.waitFor. A cached poster's file name is worked out as
 * LoadData.run does it, to check that binary answers were saved.
 */
package com.calsatix.kinozaltv;

import static com.calsatix.kinozaltv.Harness.prefs;
import static com.calsatix.kinozaltv.Harness.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

/** Jobs 7, 8 and 9: a release's details, its magnet link, favourites. */
@RunWith(RobolectricTestRunner.class)
public class ReleaseTest {
    /**
     * The most recently opened release page. Each open() replaces it, together with pager.
     */
    private ViewTorrentLink details;
    private ViewPager pager;

    @Before
    public void standIn() throws Exception {
        Harness.startStandIn();
        Harness.mirrorChosen();
    }

    private static TorrentItems release(String id, String title) {
        TorrentItems item = new TorrentItems();
        // A leading slash, as in the href of a parsed row.
        item.setLink("/details.php?id=" + id);
        item.setTitle(title);
        return item;
    }

    private void open(Intent intent) {
        details = Robolectric.buildActivity(ViewTorrentLink.class, intent).setup().get();
        pager = details.findViewById(R.id.viewpager);
        // An adapter on the pager is taken as the sign that the release page has loaded.
        waitFor("the details", () -> pager.getAdapter() != null);
    }

    private void open(TorrentItems item) {
        open(new Intent(RuntimeEnvironment.getApplication(), ViewTorrentLink.class).putExtra("TorrentLink", item));
    }

    /** The view of tab i, once the pager has made it. */
    private View tab(int i) {
        pager.setCurrentItem(i);
        // The tag the fragment pager adapter gives the fragment at a position. A tab's fragment
        // and view exist only once the pager has moved to it and the looper has run.
        String tag = "android:switcher:" + pager.getId() + ":" + i;
        waitFor("tab " + i, () -> details.getSupportFragmentManager().findFragmentByTag(tag) != null
                && details.getSupportFragmentManager().findFragmentByTag(tag).getView() != null);
        return details.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** Where LoadData keeps a binary answer from that address. */
    private File cached(String url) {
        // The same name LoadData.run gives a binary answer: "data" plus the hex of the address's
        // hashCode, in the cache directory.
        return new File(details.getCacheDir(), "data" + Integer.toHexString(url.hashCode()));
    }

    private String copiedLink() {
        ClipboardManager clipboard = (ClipboardManager) details.getSystemService(Context.CLIPBOARD_SERVICE);
        // Clicks the copy menu item again in every round until the clipboard holds non-empty text,
        // because the magnet link loads in the background.
        waitFor("the magnet link", () -> {
            shadowOf(details).clickMenuItem(R.id.action_clipboard);
            return clipboard.getPrimaryClip().getItemAt(0).getText().length() > 0;
        });
        return clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    }

    @Test
    public void aBrowseRowOpensTheDetailsWithItsFourTabs() {
        MainActivity main = Harness.startWithMirror();
        RecyclerView list = main.findViewById(R.id.recViewTorrentList);
        // Finds the row by its text, so the check does not depend on row order.
        int row = Harness.rows(list).indexOf("07:05 Тихий маяк / Quiet Lighthouse / 2025 / DVD (178/49) 2.25 ГБ 2 | Комедии");
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        // The row starts ViewTorrentLink for a result. The test builds that activity itself from
        // the recorded intent.
        open(shadowOf(main).getNextStartedActivityForResult().intent);

        assertEquals("Тихий маяк / Quiet Lighthouse / 2025 / DVD", details.getTitle().toString());
        TabLayout tabs = details.findViewById(R.id.sliding_tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Похожие", tabs.getTabAt(3).getText().toString());

        View description = tab(0);
        // The page's two name lines are joined with a newline.
        assertEquals("Тихий маяк\nQuiet Lighthouse", text(description, R.id.textViewMovie));
        String info = text(description, R.id.infoPoster) + "\n" + text(description, R.id.infoFilm);
        assertTrue(info, info.contains("Рейтинг"));
        assertTrue(info, info.contains("Кинопоиск: 7.3 (52253)"));
        assertTrue(info, info.contains("IMDB: 7.1 (51342)"));
        assertTrue(info, info.contains("Жанр: комедия"));
        assertTrue(info, info.contains("история о людях"));
        assertTrue(info, info.contains("Качество: DVD"));
        // The poster address is the mirror plus the poster path, so its cache file can be
        // predicted.
        File poster = cached(Harness.MIRROR + "/i/poster/2.png");
        waitFor("the poster in the cache", poster::exists);

        View gallery = tab(1);
        LinearLayout thumbnails = gallery.findViewById(R.id.container);
        // This release has one screenshot, and clicking its thumbnail shows page 0.
        assertEquals(1, thumbnails.getChildCount());
        thumbnails.getChildAt(0).performClick();
        assertEquals(0, ((ViewPager) gallery.findViewById(R.id.view_pager_gallery)).getCurrentItem());

        ListView comments = tab(2).findViewById(R.id.listViewComments);
        assertEquals(2, comments.getAdapter().getCount());
        assertEquals("Смотрели всей семьёй.", comments.getAdapter().getItem(1).toString());
        View second = secondRowAlone(comments);
        // Clicking the second comment turns its row dark grey, the selection colour the test
        // checks for.
        comments.performItemClick(null, 1, 0);
        assertEquals(Color.DKGRAY, ((ColorDrawable) second.getBackground()).getColor());

        ListView similar = tab(3).findViewById(R.id.ListViewSameTorrent);
        assertEquals(2, similar.getAdapter().getCount());
        assertEquals("Лесной остров / Forest Island / 2024 / HD (11/29) 8.01 ГБ", similar.getAdapter().getItem(0).toString().trim());
        similar.performItemClick(null, 1, 0);
        // A row in "Похожие" starts another ViewTorrentLink and passes that release in the
        // "TorrentLink" extra.
        TorrentItems next = (TorrentItems) shadowOf(details).getNextStartedActivity().getSerializableExtra("TorrentLink");
        assertEquals("details.php?id=18", next.getLink());
        open(next);
        assertEquals("Старый поезд / Old Train / 2026 / 4K", details.getTitle().toString());
    }

    @Test
    public void pagesParseNamesRatingsAndScreenshots() {
        open(release("1", "Северный берег / 2024 / HD"));
        // A page with only a Russian name line shows just that name.
        assertEquals("Северный берег", text(tab(0), R.id.textViewMovie));
        open(release("6", "Красный сад / Red Garden / 2026 / 4K"));
        // a music page has no name lines: the h1 link names it
        assertEquals("Красный сад / Red Garden / 2026 / 4K", text(tab(0), R.id.textViewMovie));
        open(release("4", "Зимний ветер / Winter Wind / 2025 / DVD"));
        String info = text(tab(0), R.id.infoPoster) + text(tab(0), R.id.infoFilm);
        assertTrue(info, info.contains("Рейтинг") && info.contains("IMDB:"));
        // This page has an IMDB rating but no Кинопоиск one, so only IMDB appears under "Рейтинг".
        assertFalse(info, info.contains("Кинопоиск"));
        View gallery = tab(1);
        LinearLayout thumbnails = gallery.findViewById(R.id.container);
        assertEquals(3, thumbnails.getChildCount());
        ViewPager screens = gallery.findViewById(R.id.view_pager_gallery);
        assertEquals(3, screens.getAdapter().getCount());
        thumbnails.getChildAt(2).performClick();
        // Clicking the third thumbnail shows screenshot index 2.
        assertEquals(2, screens.getCurrentItem());
        gallery.findViewById(R.id.brn_next).performClick();
        // "Next" on the last screenshot stays there, without wrapping around. "Previous" then goes
        // from 2 to 1.
        assertEquals(2, screens.getCurrentItem());
        gallery.findViewById(R.id.btn_prev).performClick();
        assertEquals(1, screens.getCurrentItem());
    }

    @Test
    public void theMagnetLinkSignsInIsCopiedAndHandedToTheClient() {
        // The stored login pair lets the magnet request sign in first.
        prefs().edit().putString("loginText", "reader").putString("loginPass", "opensesame").commit();
        open(release("2", "Тихий маяк / Quiet Lighthouse / 2025 / DVD"));
        // The link contains the three trackers, and its dn is the release's name lines, not the
        // full title.
        String magnet = copiedLink();
        assertEquals("magnet:?xt=urn:btih:AE923D5A4FD12AABFE228F219E9CB0EB53F16947&tr=udp://opentor.net:6969"
                + "&tr=udp://opentor.org:2710&tr=http://retracker.local/announce&dn= Тихий маяк / Quiet Lighthouse", magnet);
        assertEquals("Ссылка скопирована в буфер обмена", ShadowToast.getTextOfLatestToast());

        View play = tab(0).findViewById(R.id.playButton);
        // With no app installed for magnet links, play offers a chooser around ACTION_SEND with
        // the link as text.
        play.performClick();
        Intent shared = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, shared.getAction());
        Intent send = shared.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(magnet, send.getStringExtra(Intent.EXTRA_TEXT));

        ComponentName client = Harness.installTorrentClient();
        // Once an app accepts ACTION_VIEW for magnet links, the chooser wraps a view intent
        // instead.
        play.performClick();
        Intent chooser = shadowOf(details).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_VIEW, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // With that package stored in "packageName", play skips the chooser and sends the link
        // straight to the client's component.
        prefs().edit().putString("packageName", "org.example.torrent").commit();
        play.performClick();
        Intent direct = shadowOf(details).getNextStartedActivity();
        assertEquals(client, direct.getComponent());
        assertEquals(magnet, direct.getDataString());
    }

    @Test
    public void aWrongStoredPairGivesTheSignInError() {
        prefs().edit().putString("loginText", "reader").putString("loginPass", "wrong").commit();
        open(release("2", "Тихий маяк / Quiet Lighthouse / 2025 / DVD"));
        // A pair that does not sign in ends in this toast.
        waitFor("the error", () -> "Ошибка авторизации...".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void theStarKeepsFavouritesThatFavorityListsOpensAndClears() {
        TorrentItems fromTop = release("8", "Старый поезд / Old Train / 2024 / HD");
        open(fromTop);
        // The star menu item adds the shown release to the favourites.
        shadowOf(details).clickMenuItem(R.id.action_favorities);
        TorrentItems fromBrowse = release("2", "Тихий маяк / Quiet Lighthouse / 2025 / DVD");
        fromBrowse.setSize("2.25 ГБ");
        fromBrowse.setDate("сегодня в 07:05");
        open(fromBrowse);
        shadowOf(details).clickMenuItem(R.id.action_favorities);
        open(fromTop);
        // Reopening a starred release neither adds nor drops an entry, so the list still holds
        // two.
        assertEquals(2, details.returnFavourityList().size());

        Favority favourites = Robolectric.buildActivity(Favority.class).setup().get();
        ListView rows = favourites.findViewById(R.id.ListViewFavourities);
        assertEquals(2, rows.getAdapter().getCount());
        assertEquals("Старый поезд / Old Train / 2024 / HD", rows.getAdapter().getItem(0).toString().trim());
        // Entries keep the order in which they were starred. The second shows its time and size,
        // taken from the date and size set on it.
        assertEquals("07:05 Тихий маяк / Quiet Lighthouse / 2025 / DVD 2.25 ГБ", rows.getAdapter().getItem(1).toString().trim());
        View second = secondRowAlone(rows);
        // A left key press on the list marks its selected row dark grey.
        rows.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(Color.DKGRAY, ((ColorDrawable) second.getBackground()).getColor());
        rows.performItemClick(null, 1, 0);
        // Favority starts the release page for a result.
        Intent opened = shadowOf(favourites).getNextStartedActivityForResult().intent;
        assertEquals("details.php?id=2", ((TorrentItems) opened.getSerializableExtra("TorrentLink")).getLink());

        // the star again removes it; back in Favority the list reloads
        shadowOf(details).clickMenuItem(R.id.action_favorities);
        // details still shows release 8, so the star click above removes that one. Returning a
        // result to Favority makes it reload its list, leaving one entry.
        shadowOf(favourites).receiveResult(opened, 11, new Intent());
        assertEquals(1, rows.getAdapter().getCount());

        shadowOf(favourites).clickMenuItem(R.id.action_clear);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clearing asks for confirmation first, and only the positive button empties the list.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the empty list", () -> rows.getAdapter().getCount() == 0);
        // "x" as the default tells a missing key apart from the empty string that clearing stores.
        assertEquals("", prefs().getString("strFavouritites", "x"));
    }

    /** Lays the list out one row high, scrolled to (and selecting) its second row, and returns that row. */
    private static View secondRowAlone(ListView list) {
        // Selects row 1, then lays the list out 20 px high so that row is the only child. The test
        // can then watch that row's background.
        list.setSelection(1);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(20, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 20);
        return list.getChildAt(0);
    }

    @Test
    public void aFailedMagnetRequestOrAPosterForALeftPageCrashesNothing() throws Exception {
        open(release("2", "Тихий маяк / Quiet Lighthouse / 2025 / DVD"));
        InfoMovie movie = new InfoMovie();
        movie.setLinkPoster(Harness.MIRROR + "/i/poster/5.png");
        InfoMovieFragment left = InfoMovieFragment.newInstance(1, movie);
        // Adds a description fragment and removes it at once, so its poster load finishes after
        // the fragment has left. The wait and settle below give that late result time to arrive
        // without a crash.
        details.getSupportFragmentManager().beginTransaction().add(left, "left").commitNow();
        details.getSupportFragmentManager().beginTransaction().remove(left).commitNow();
        File poster = cached(movie.getLinkPoster());
        waitFor("the poster in the cache", poster::exists);
        Harness.settle();

        // Names under .invalid are reserved never to resolve, so the magnet request fails.
        prefs().edit().putString("mirrorName", "https://offline.invalid").commit();
        // loadMagnetLink is private, so it is called by reflection.
        java.lang.reflect.Method loadMagnetLink = ViewTorrentLink.class.getDeclaredMethod("loadMagnetLink");
        loadMagnetLink.setAccessible(true);
        loadMagnetLink.invoke(details);
        waitFor("the error", () -> "Ошибка получения ссылки...".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void magnetLinksAndTheFavouriteListFollowTheirRules() {
        InfoMovie movie = new InfoMovie();
        // Before a link is set, getMagnetLink gives an empty string.
        assertEquals("", movie.getMagnetLink());
        movie.setNameMovie("Имя<br/>Name");
        movie.setMagnetLink("magnet:?xt=urn:btih:AB&dn=old");
        // The three trackers are put in before dn, and dn is replaced by the name with "<br/>"
        // turned into " /", so "old" is gone.
        assertEquals("magnet:?xt=urn:btih:AB&tr=udp://opentor.net:6969&tr=udp://opentor.org:2710"
                + "&tr=http://retracker.local/announce&dn=Имя /Name", movie.getMagnetLink());
        movie.setMagnetLink("magnet:?xt=urn:btih:AB&tr=http%3A%2F%2Ftracker%2Fannounce");
        // A link that already has a tracker gets it percent-decoded, and no trackers or dn are
        // added.
        assertEquals("magnet:?xt=urn:btih:AB&tr=http://tracker/announce", movie.getMagnetLink());

        open(release("3", "Последний мост / Last Bridge / 2026 / 4K"));
        details.saveList(1);
        // Saving the same release twice keeps a single entry, and saveList(0) then removes it.
        details.saveList(1);
        List<TorrentItems> saved = details.returnFavourityList();
        assertEquals(1, saved.size());
        details.saveList(0);
        assertTrue(details.returnFavourityList().isEmpty());
    }
}
