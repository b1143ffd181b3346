/*
 * These Robolectric tests cover the home screen, the drawer, statistics, word notes, the
 * dictionary, the product list and the about screen. The home helper logs in, opens the started
 * home activity and waits for the asynchronously loaded best-user text. Server data is seeded
 * through synchronous Api calls before each screen is built. Links inside WebViews are simulated
 * by handing a built WebResourceRequest to the view's recorded client, the way a tap in the page
 * would.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.blankj.utilcode.util.SPUtils;
import com.dravoro.app.dreye.quiz.enterprise.api.Api;
import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** Home, drawer, statistics, word notes, dictionary, products, about. */
public class HomeTest extends AppTestBase {

    private HomeActivity home() {
        // logIn returns the intent it starts, and open builds that activity.
        HomeActivity home = open(logIn("DRV", "amy", "pw-amy"));
        waitFor("best users", () -> text(home, R.id.txt_care).length() > 0);
        return home;
    }

    @Test
    public void homeShowsWordLevelAndBestUsersAndItsButtonsOpenTheirScreens() throws Exception {
        HomeActivity home = home();
        // The expected word comes from the same hot-word call the screen uses, so the test fixes
        // no word of its own.
        String word = Api.call().getHotWord(1).execute().body().getData().get(0).getDiWord();
        assertEquals(word, text(home, R.id.word_everyday));
        // At level 1 only the first degree image shows, and the bars from column 2 onward are
        // expected grey; columns 2 and 6 are checked.
        assertEquals(View.VISIBLE, home.findViewById(R.id.img_degree_1).getVisibility());
        assertEquals(View.INVISIBLE, home.findViewById(R.id.img_degree_2).getVisibility());
        int grey = home.getColor(R.color.gray_5);
        assertFalse(((ColorDrawable) home.findViewById(R.id.column_1).getBackground()).getColor() == grey);
        for (int id : new int[]{R.id.column_2, R.id.column_6}) {
            assertEquals(grey, ((ColorDrawable) home.findViewById(id).getBackground()).getColor());
        }
        assertEquals("amy", text(home, R.id.txt_answer));

        home.findViewById(R.id.layout_word).performClick();
        Intent dict = shadowOf(home).getNextStartedActivity();
        assertOpens(DictContent.class, dict);
        assertEquals(word, dict.getStringExtra("KEYWORD"));
        // The enterprise flag is set beforehand so the check can show that the practice button
        // resets it.
        ConstValue.setEnterpriseExam(ConstValue.IS_ENTERPRISE_EXAM);
        home.findViewById(R.id.do_exercise).performClick();
        assertOpens(TestSelect.class, shadowOf(home).getNextStartedActivity());
        assertEquals(ConstValue.NOT_ENTERPRISE_EXAM, ConstValue.getEnterpriseExam());
        home.findViewById(R.id.go_test).performClick();
        assertOpens(ExamSelect.class, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void bestUserNamesAreCutToTenCharacters() throws Exception {
        logIn("DRV", "bartholomew_lee", "pw-bart");
        Api.call().UploadTestResult(new JsonParser().parse("{\"exam_id\":0,\"exercise_data\":[{\"question_data\":["
                + "{\"id\":3,\"sub_question\":[{\"sub_id\":31,\"answer_id\":311,\"answer_status\":1,\"answer_check\":0,\"used_time\":30}]}]}]}")
                .getAsJsonObject()).execute();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        waitFor("best users", () -> text(home, R.id.txt_answer).length() > 0);
        // The fifteen-character name is cut to its first ten characters, bartholome, in both
        // best-user fields.
        assertEquals("bartholome", text(home, R.id.txt_answer));
        assertEquals("bartholome", text(home, R.id.txt_care));
        // one right answer out of one: level 6, so no column is greyed
        waitFor("the level", () -> home.findViewById(R.id.img_degree_6).getVisibility() == View.VISIBLE);
        assertFalse(((ColorDrawable) home.findViewById(R.id.column_6).getBackground()).getColor() == home.getColor(R.color.gray_5));
    }

    @Test
    public void eachDrawerItemOpensItsScreenAndTheHeaderOpensTheProfile() {
        HomeActivity home = home();
        NavigationView nav = home.findViewById(R.id.navigation_view);
        assertEquals("amy", ((android.widget.TextView) nav.getHeaderView(0).findViewById(R.id.user_name)).getText().toString());
        nav.getHeaderView(0).findViewById(R.id.user_icon).performClick();
        assertOpens(PersonalCenter.class, shadowOf(home).getNextStartedActivity());

        // The first six drawer items open these screens in order. Opening the bank from the drawer
        // sets browse mode, and the help pager has 22 pages.
        MenuBuilder menu = (MenuBuilder) nav.getMenu();
        Class<?>[] screens = {TestCurve.class, TestBankSelect.class, TestNewWord.class,
                ProductInformation.class, HintActivity.class, TestAbout.class};
        for (int i = 0; i < screens.length; i++) {
            menu.performItemAction(menu.getItem(i), 0);
            Intent next = shadowOf(home).getNextStartedActivity();
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            if (screens[i] == TestBankSelect.class) {
                assertEquals(ConstValue.QUESTIONS_BROWSE_MODE, ConstValue.getExamMode());
            }
            if (screens[i] == HintActivity.class) {
                HintActivity help = open(next);
                assertEquals(22, ((androidx.viewpager.widget.ViewPager) help.findViewById(R.id.hint_view_pager)).getAdapter().getCount());
            }
        }
        // An item with no screen of its own only shows a toast with its title.
        MenuItem other = menu.add("Other");
        menu.performItemAction(other, 0);
        assertEquals("Other", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void statisticsShowDaysRatesAndTimes() throws Exception {
        logIn("DRV", "amy", "pw-amy");
        // Two sub-questions carry times of 3000 and 2400, and two carry status 3 with no time.
        Api.call().UploadTestResult(new JsonParser().parse("{\"exam_id\":0,\"exercise_data\":[{\"question_data\":["
                + "{\"id\":3,\"sub_question\":[{\"sub_id\":31,\"answer_id\":311,\"answer_status\":1,\"answer_check\":0,\"used_time\":3000}]},"
                + "{\"id\":4,\"sub_question\":[{\"sub_id\":41,\"answer_id\":411,\"answer_status\":2,\"answer_check\":0,\"used_time\":2400}]},"
                + "{\"id\":5,\"sub_question\":[{\"sub_id\":51,\"answer_id\":0,\"answer_status\":3,\"answer_check\":0,\"used_time\":0}]},"
                + "{\"id\":6,\"sub_question\":[{\"sub_id\":61,\"answer_id\":0,\"answer_status\":3,\"answer_check\":0,\"used_time\":0}]}]}]}")
                .getAsJsonObject()).execute();
        TestCurve curve = Robolectric.buildActivity(TestCurve.class).setup().get();
        waitFor("statistics", () -> text(curve, R.id.quize_days).length() > 0);
        assertEquals("1", text(curve, R.id.quize_days));
        // 2700 is the mean of the two non-zero times, (3000 + 2400) / 2. The total 1.5 equals
        // their sum, 5400, divided by 3600.
        assertEquals("2700", text(curve, R.id.text_average));
        assertEquals("1.5", text(curve, R.id.text_total));
        assertEquals("50%", ((MyProgressView) curve.findViewById(R.id.answer_rate_processer)).getProgressText());
        assertEquals("50%", ((MyProgressView) curve.findViewById(R.id.correct_rate_processer)).getProgressText());
        // The curve page is loaded from the server for user 101 with curve type 6.
        assertEquals(ConstValue.getBaseUrl() + "api/v1/exercise/curve_fit/curve_type/6/user/101",
                shadowOf((WebView) curve.findViewById(R.id.curve_webview)).getLastLoadedUrl());
    }

    /**
     * Builds a minimal main-frame GET request with a gesture and no headers, which is all the
     * clients under test need to read the URL.
     */
    static WebResourceRequest link(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
    }

    static void click(WebView web, String url) {
        // Uses the client Robolectric recorded on the view, so the activity's own link handling
        // runs.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link(url));
    }

    @Test
    public void wordNotesPageLinksPracticeAndAddNotes() throws Exception {
        logIn("DRV", "amy", "pw-amy");
        Api.call().AddWordNote(new JsonParser().parse("{\"word\":\"invoice\"}").getAsJsonObject()).execute();
        Api.call().AddWordNote(new JsonParser().parse("{\"word\":\"meeting room\"}").getAsJsonObject()).execute();
        TestNewWord notes = Robolectric.buildActivity(TestNewWord.class).setup().get();
        WebView web = notes.findViewById(R.id.wv_content);
        String page = shadowOf(web).getLastLoadedUrl();
        assertEquals(ConstValue.getBaseUrl() + "api/v1/dictionary/word_note/user/101", page);
        // Fetches the notes page directly over HTTP to find the practice link the page offers for
        // the two-word note.
        String html = new OkHttpClient().newCall(new Request.Builder().url(page).build()).execute().body().string();
        // a note of several words: its practice link opens a test on those words
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("href=\"([^\"]*practice[^\"]*meeting[^\"]*)\"").matcher(html);
        assertTrue(m.find());

        click(web, m.group(1));
        assertOpens(TestActivity.class, nextStarted(notes));
        assertEquals(ConstValue.RELATED_TEST_MODE, ConstValue.getExamMode());
        assertTrue(TestAPP.getTestData().getData().getQuestionCount() > 0);
        // The loaded test data must mention the note's words, showing the questions were picked
        // for that note.
        assertTrue(com.blankj.utilcode.util.GsonUtils.toJson(TestAPP.getTestData()).contains("meeting room"));

        // "invoice" was added above, so adding it again is reported as a duplicate.
        click(web, ConstValue.ADD_NOTE_URL + "invoice");
        assertEquals(notes.getString(R.string.add_word_duplicate), dialogMessage());
        pressDialogButton(R.id.btn_neg);
        click(web, ConstValue.ADD_NOTE_URL + "deadline");
        assertEquals(notes.getString(R.string.add_word_note_OK), dialogMessage());

        // The back key is handled, returning true, and it closes the screen.
        assertTrue(notes.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(notes.isFinishing());
    }

    @Test
    public void dictionaryLoadsTheKeywordAndItsLinksWork() throws Exception {
        logIn("DRV", "amy", "pw-amy");
        Intent intent = new Intent().putExtra("KEYWORD", "negotiate");
        DictContent dict = Robolectric.buildActivity(DictContent.class, intent).setup().get();
        WebView web = dict.findViewById(R.id.wv_content);
        assertEquals(ConstValue.SEARCH_URL + "negotiate", shadowOf(web).getLastLoadedUrl());
        // The test expects "%20" and "+" to name the same note, so the second add is refused as a
        // duplicate.
        click(web, ConstValue.ADD_NOTE_URL + "to%20negotiate");
        assertEquals(dict.getString(R.string.add_word_note_OK), dialogMessage());
        pressDialogButton(R.id.btn_neg);
        click(web, ConstValue.ADD_NOTE_URL + "to+negotiate");
        assertEquals(dict.getString(R.string.add_word_duplicate), dialogMessage());
        pressDialogButton(R.id.btn_neg);
        // another refusal, or one whose body can't be read, is no success
        failing(403, "{\"status\":\"FA1099\"}", "api/v1/dictionary/add_word_note");
        click(web, ConstValue.ADD_NOTE_URL + "agenda");
        assertEquals("add word note fail!", dialogMessage());
        pressDialogButton(R.id.btn_neg);
        failing(403, "", "api/v1/dictionary/add_word_note");
        click(web, ConstValue.ADD_NOTE_URL + "agenda");
        assertEquals("add word note fail!", dialogMessage());
        // A related-test link opens a test in related-test mode.
        click(web, ConstValue.RELATED_TEST_URL + "negotiate");
        assertOpens(TestActivity.class, nextStarted(dict));
        assertEquals(ConstValue.RELATED_TEST_MODE, ConstValue.getExamMode());
    }

    @Test
    public void productsAreListedUnderTheirGroups() {
        logIn("DRV", "amy", "pw-amy");
        ProductInformation products = Robolectric.buildActivity(ProductInformation.class).setup().get();
        ListView list = products.findViewById(R.id.product_list);
        waitFor("products", () -> list.getAdapter() != null);
        // Five rows: group headers at positions 0 and 3, which are disabled, and three product
        // rows.
        assertEquals(5, list.getAdapter().getCount());
        View header = list.getAdapter().getView(0, null, list);
        assertEquals("Dictionaries", ((android.widget.TextView) header.findViewById(R.id.product_title)).getText().toString());
        assertFalse(list.getAdapter().isEnabled(0));
        assertFalse(list.getAdapter().isEnabled(3));
        View row = list.getAdapter().getView(1, null, list);
        assertTrue(list.getAdapter().isEnabled(1));
        assertEquals("Business Dictionary", ((android.widget.TextView) row.findViewById(R.id.product_name)).getText().toString());
        assertEquals("BD-0001", ((android.widget.TextView) row.findViewById(R.id.product_serial)).getText().toString());
        assertEquals("2027-12-31", ((android.widget.TextView) row.findViewById(R.id.product_date)).getText().toString());
    }

    @Test
    public void aboutShowsTheVersion() {
        TestAbout about = Robolectric.buildActivity(TestAbout.class).setup().get();
        // The about screen shows the version string with a leading V.
        assertEquals("V0.0.6", text(about, R.id.TextViewAboutVersion));
    }
}
