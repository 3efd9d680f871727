/*
 * Tests the screen that lists a baby's choice photos: paging, opening a photo in the detail pager,
 * un-marking it there, and refreshing while a page is still on its way. setUp seeds 22 photos
 * through AlbumJobsTest.seed and marks every one as a choice under the store's lock, so the list
 * has more than one page. The tests watch the grid's adapter count and toasts, and they use the
 * store's down map and its lock to shape how the server answers.
 */
package com.dratavia.album.collection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.GridView;

import com.dratavia.album.AppTestSupport;
import com.dratavia.album.R;
import com.dratavia.album.photodetail.ActivityPhotoDetail;
import com.dratavia.album.tinyalbum.AlbumJobsTest;
import com.dratavia.album.util.BabyInfoUtil;
import com.dratavia.album.widget.pullrefresh.PullToRefreshGridView;

import albumserver.ReplacementServer;
import albumserver.Store;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CollectionJobsTest {

    private AlbumJobsTest.Seed seed;

    @Before
    public void setUp() {
        AppTestSupport.resetAppState();
        AppTestSupport.startServer();
        seed = AlbumJobsTest.seed(22, "2024-05-01");
        synchronized (ReplacementServer.store()) {
            for (Store.Photo p : seed.photos) {
                // Every seeded photo is marked, so the choice list holds all 22 photos, one more
                // than a first page and a second page of two.
                p.choiceness = true;
            }
        }
    }

    private static int count(GridView grid) {
        return grid.getAdapter().getCount();
    }

    @Test
    public void collectionPagesOnAndItsPhotosOpenInTheDetail() {
        ActivityCollection activity = Robolectric.buildActivity(ActivityCollection.class).setup().get();
        GridView grid = ((PullToRefreshGridView) activity.findViewById(R.id.grid_view)).getRefreshableView();
        // The first page holds 20 of the 22 photos.
        AppTestSupport.waitFor(() -> count(grid) == 20);
        assertEquals(View.GONE, activity.findViewById(R.id.none_view).getVisibility());

        // Grid position 18 turns out to be seed photo 3, so the grid lists photos in reverse seed
        // order: 21 − 18 = 3.
        grid.performItemClick(null, 18, 0);
        ActivityPhotoDetail detail = (ActivityPhotoDetail) AppTestSupport.startNext(activity);
        ViewPager pager = detail.findViewById(R.id.view_pager);
        // The detail pager holds all 22 choice photos, not just the page loaded in the grid.
        AppTestSupport.waitFor(() -> pager.getAdapter().getCount() == 22);
        AppTestSupport.waitFor(() -> detail.findViewById(R.id.colletion).isSelected());
        detail.findViewById(R.id.colletion_layout).performClick();
        AppTestSupport.waitFor(() -> "已取消精选".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(seed.photos.get(3).choiceness);
        // After the un-marking, the grid still shows a first page of 20, now drawn from the 21
        // choice photos left.
        AppTestSupport.waitFor(() -> count(grid) == 20);

        AppTestSupport.scrollToEnd(grid);
        // Scrolling to the end loads the rest, 21 in all: the 22 seeded photos minus the one
        // un-marked.
        AppTestSupport.waitFor(() -> count(grid) == 21);
    }

    @Test
    public void aRefreshLoadsTheFirstPageAfterAnEmptyAnswerOrWhileAPageIsOnItsWay() {
        Store s = ReplacementServer.store();
        synchronized (s) {
            // While the choice-list path is in the store's down map, the first load gets nothing
            // usable, as the later wait for 20 after a pull shows.
            s.down.put("/album/album/choicenessPhotoList", 200);
        }
        ActivityCollection activity = Robolectric.buildActivity(ActivityCollection.class).setup().get();
        PullToRefreshGridView pull = activity.findViewById(R.id.grid_view);
        GridView grid = pull.getRefreshableView();
        // The failed first load is allowed to settle before the path is restored, so that the pull
        // below is the first request to succeed.
        AppTestSupport.waitFor(() -> ReplacementServer.isQuiet(300));
        synchronized (s) {
            s.down.remove("/album/album/choicenessPhotoList");
        }
        AppTestSupport.pullDown(pull);
        AppTestSupport.waitFor(() -> count(grid) == 20);

        // The server answers the next page only after the user has pulled down for a refresh.
        synchronized (s) {
            // Both gestures are made while this thread holds the store's lock, so the next-page
            // request is still pending when the refresh starts.
            AppTestSupport.scrollToEnd(grid);
            AppTestSupport.pullDown(pull);
        }
        AppTestSupport.waitFor(() -> ReplacementServer.isQuiet(300));
        // The count stays at 20: the late next page is not appended to the refreshed first page.
        assertEquals(20, count(grid));
    }

    @Test
    public void emptyCollectionShowsItsEmptyViewAndOnlyFamilySeesOne() {
        // A second seed with no photos becomes current, so the collection is empty.
        AlbumJobsTest.seed(0, "2024-05-01");
        ActivityCollection activity = Robolectric.buildActivity(ActivityCollection.class).setup().get();
        AppTestSupport.waitFor(() -> activity.findViewById(R.id.none_view).getVisibility() == View.VISIBLE);

        // Switches the current baby back to the first seed's baby, whose family the user left by
        // the second seed does not belong to, as the expected toast shows.
        BabyInfoUtil.saveCurBabyId(String.valueOf(seed.baby.id));
        Robolectric.buildActivity(ActivityCollection.class).setup();
        AppTestSupport.waitFor(() -> "宝宝不存在或您不是宝宝的家人".equals(ShadowToast.getTextOfLatestToast()));
    }
}
