/*
 * Robolectric checks of the launch screen, ActivityLoginRegister, built fresh after resetAppState
 * for each test. One test checks that the screen runs under GlobalApplication, shows its hint and
 * agreement text, and enables next for an 11-digit number. The other checks that the mobile check
 * refuses bad input with a toast and starts nothing.
 */
package com.dratavia.album.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.EditText;

import com.dratavia.album.AppTestSupport;
import com.dratavia.album.R;
import com.dratavia.album.application.GlobalApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    private ActivityLoginRegister activity;

    @Before
    public void setUp() {
        AppTestSupport.resetAppState();
        // No server is started here; neither test gets past the local mobile check.
        activity = Robolectric.buildActivity(ActivityLoginRegister.class).setup().get();
    }

    @Test
    public void launcherOpensThroughTheAppsApplicationWithItsViews() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof GlobalApplication);
        EditText mobile = activity.findViewById(R.id.etx_mobile);
        Button next = activity.findViewById(R.id.btn_next);
        assertEquals("请输入手机号", mobile.getHint().toString());
        assertTrue(AppTestSupport.screenText(activity).contains("用户协议"));
        mobile.setText("13800000000");
        // Typing a well-formed mobile is enough to enable next; no click is made.
        assertTrue(next.isEnabled());
    }

    @Test
    public void mobileCheckRefusesEmptyAndMalformedNumbers() {
        Button next = activity.findViewById(R.id.btn_next);
        // An empty field and a 5-digit number each get their own toast, and neither starts another
        // activity.
        next.performClick();
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        ((EditText) activity.findViewById(R.id.etx_mobile)).setText("12345");
        next.performClick();
        assertEquals("这不是手机号码哦，再试一下吧", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
