/*
 * Robolectric tests of where the app goes at start-up and of HintActivity's slide pager. Before
 * each test the SPUtils store is emptied and Api's token is set to null. Each test then builds an
 * activity through setup() and reads the next started activity from its Robolectric shadow to see
 * where it routed. MainActivity opens HintActivity when no USER_TOKEN is stored, and HomeActivity
 * after handing a stored token to Api. HintActivity shows six intro slides by default, or HINT_SUM
 * slides when that extra is given. In intro mode, back or a drag past the last slide opens
 * TestLogin and passes cacheVerify on; in help mode, back only closes the screen.
 */
package com.dravoro.app.dreye.quiz.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.blankj.utilcode.util.SPUtils;
import com.dravoro.app.dreye.quiz.enterprise.api.Api;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.robolectric.Shadows.shadowOf;

/** Start routing, and the intro and help slides. */
@RunWith(RobolectricTestRunner.class)
public class StartAndIntroTest {

    @Before
    public void clearStore() {
        // Start-up reads the stored token, so each test must begin with an empty store; otherwise
        // a token put by one test would send the next one to HomeActivity.
        SPUtils.getInstance().clear();
        // Api's token is static and survives between tests, so it is reset here too.
        Api.setToken(null);
    }

    @Test
    public void withoutTokenTheIntroOpens() {
        // setup() runs create, start and resume, so MainActivity has already routed when get()
        // returns.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HintActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        // No token was stored, so Api keeps the null set in clearStore.
        assertNull(Api.getToken());
    }

    @Test
    public void aStoredTokenGoesToApiAndOpensHome() {
        // With this key present, start-up skips the intro and goes to HomeActivity.
        SPUtils.getInstance().put("USER_TOKEN", "stored-token");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("stored-token", Api.getToken());
    }

    @Test
    public void introHasSixSlidesWithDotsAndBackOpensLoginWithCacheVerify() {
        // cacheVerify is set here so the test can check that HintActivity forwards it to the login
        // screen.
        Intent start = new Intent().putExtra("cacheVerify", true);
        ActivityController<HintActivity> c = Robolectric.buildActivity(HintActivity.class, start).setup();
        HintActivity hint = c.get();
        ViewPager pager = hint.findViewById(R.id.hint_view_pager);
        LinearLayout dots = hint.findViewById(R.id.hint_linear);
        // Without a HINT_SUM extra the pager holds the six intro slides, with one dot view per
        // slide.
        assertEquals(6, pager.getAdapter().getCount());
        assertEquals(6, dots.getChildCount());
        // Only the current slide's dot is enabled: jumping to slide 3 without animation moves the
        // enabled dot from index 0 to index 3.
        assertTrue(dots.getChildAt(0).isEnabled());
        pager.setCurrentItem(3, false);
        assertFalse(dots.getChildAt(0).isEnabled());
        assertTrue(dots.getChildAt(3).isEnabled());

        // Back is sent straight to onKeyDown, so the test sees the activity's own handling of the
        // key.
        hint.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent next = shadowOf(hint).getNextStartedActivity();
        assertEquals(TestLogin.class.getName(), next.getComponent().getClassName());
        assertTrue(next.getBooleanExtra("cacheVerify", false));
        assertTrue(hint.isFinishing());
    }

    @Test
    public void draggingPastTheLastIntroSlideOpensLogin() {
        HintActivity hint = Robolectric.buildActivity(HintActivity.class).setup().get();
        ViewPager pager = hint.findViewById(R.id.hint_view_pager);
        // Index 5 is the last of the six intro slides.
        pager.setCurrentItem(5, false);
        // a drag that cannot move: DRAGGING then IDLE with no SETTLING between
        pager.beginFakeDrag();
        // A negative offset drags toward the next page, and there is none after index 5.
        pager.fakeDragBy(-300);
        pager.endFakeDrag();
        Intent next = shadowOf(hint).getNextStartedActivity();
        assertEquals(TestLogin.class.getName(), next.getComponent().getClassName());
        // Because the default here is true, this assertion passes only when the intent carries
        // cacheVerify explicitly as false.
        assertFalse(next.getBooleanExtra("cacheVerify", true));
    }

    @Test
    public void helpHasTwentyTwoSlidesAndBackOnlyCloses() {
        // A HINT_SUM of 22 switches HintActivity to the help slides.
        Intent start = new Intent().putExtra("HINT_SUM", 22);
        HintActivity hint = Robolectric.buildActivity(HintActivity.class, start).setup().get();
        ViewPager pager = hint.findViewById(R.id.hint_view_pager);
        assertEquals(22, pager.getAdapter().getCount());
        assertEquals(22, ((LinearLayout) hint.findViewById(R.id.hint_linear)).getChildCount());
        hint.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // In help mode back starts no other screen; the activity only finishes.
        assertNull(shadowOf(hint).getNextStartedActivity());
        assertTrue(hint.isFinishing());
    }
}
