/*
 * Checks that the loading dialog opened by one HttpRequestUtil GET request is dismissed after the
 * requests finish, even while a second request without a dialog runs beside it. The test resets
 * app state, starts the test server and fires both requests from a bare Robolectric activity. It
 * then waits until both listeners have answered before checking the dialog.
 */
package com.dratavia.album.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.dratavia.album.AppTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestUtilTest {

    @Test
    public void aRequestsLoadingDialogIsDismissedThoughAnotherRequestRunsBesideIt() {
        AppTestSupport.resetAppState();
        AppTestSupport.startServer();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] answered = new boolean[2];
        HttpRequestUtil.doHttpGetRequest(activity, "https://api.photo.example/baby/baby/getUserBabyList", null, true, answer(answered, 0));
        // Read before the second request starts, so it is the latest dialog once the first request
        // is under way.
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        HttpRequestUtil.doHttpGetRequest(activity, "https://api.photo.example/baby/baby/getUserBabyList", null, false, answer(answered, 1));
        AppTestSupport.waitFor(() -> answered[0] && answered[1]);
        assertFalse(loading.isShowing());
    }

    private static HttpRequestUtil.RequestResponseListener answer(boolean[] answered, int i) {
        return new HttpRequestUtil.RequestResponseListener() {
            @Override
            public void success(int statusCode, String response) {
                answered[i] = true;
            }

            @Override
            public void failed(int statusCode, String response) {
                // A failure also marks the slot, so an error reply still ends the wait; only the
                // dialog is checked, not the outcome.
                answered[i] = true;
            }
        };
    }
}
