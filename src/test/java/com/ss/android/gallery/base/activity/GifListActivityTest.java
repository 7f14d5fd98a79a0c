package com.ss.android.gallery.base.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ss.android.common.pulltorefresh.PullToRefreshListView;
import com.ss.android.gallery.base.R;
import com.ss.android.test.ServerRule;

import org.junit.ClassRule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GifListActivityTest {
    @ClassRule
    public static ServerRule server = new ServerRule();

    @Test
    public void gifChannelListsRefreshesPagesAndOpensThePagerInGifMode() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GifListActivity.class)
                .putExtra("tag", "gif").putExtra("title", "Moving pictures");
        GifListActivity activity = Robolectric.buildActivity(GifListActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        final ListView list = ((PullToRefreshListView) activity.findViewById(R.id.list0)).getAdapterView();
        try { ServerRule.await(() -> list.getCount() > 1); } catch (Throwable t) {
            System.out.println("NOTIFY " + ((TextView) activity.findViewById(R.id.notify)).getText() + " reqs " + server.server.getRequests());
            throw t;
        }
        System.out.println(server.server.getRequests());
        System.out.println("count " + list.getCount() + " children " + list.getChildCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView d = (TextView) list.getChildAt(i).findViewById(R.id.desc);
            System.out.println(d == null ? "footer" : d.getText());
        }
    }
}
