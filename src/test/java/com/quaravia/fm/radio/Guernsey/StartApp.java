/*
 * Starts the ShoutcastStandIn server, makes ShadowMediaPlayer report every source as an hour-long
 * media, then asks the package manager for this package's MAIN/LAUNCHER activities. Each one is
 * started through AppHost, given time to fill its recycler, laid out on a fixed-size window and
 * printed as text: toolbar title, item count, visible rows, visible controls and the title and
 * time line. The server is stopped even if a screen fails.
 */
package com.quaravia.fm.radio.Guernsey;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quaravia.fm.radio.Guernsey.stubs.ShoutcastStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.List;

/**
 * Starts the app as a launcher would, under Robolectric, with the Shoutcast stand-in running, and
 * prints what each launcher screen shows. Run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        ShoutcastStandIn server = ShoutcastStandIn.start();
        try {
            // The device's player: every address plays as a stream an hour long.
            ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
            AppHost host = new AppHost(RuntimeEnvironment.getApplication());
            // setPackage limits the query to this app's own launcher entries.
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
            List<ResolveInfo> screens = host.app.getPackageManager().queryIntentActivities(launcher, 0);
            for (ResolveInfo screen : screens) {
                // asSubclass throws if the resolved class is not an Activity.
                Class<? extends Activity> type = Class.forName(screen.activityInfo.name).asSubclass(Activity.class);
                // Copies the launcher intent and makes it explicit, so each activity receives the
                // same action and category a launcher would send.
                Activity activity = host.start(type, new Intent(launcher).setClassName(host.app, screen.activityInfo.name)).get();
                final RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
                // Waits up to 15000 ms for at least one row before printing.
                host.settle(15000, () -> recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0);
                print(activity, recycler);
            }
        } finally {
            server.stop();
        }
    }

    private static void print(Activity activity, RecyclerView recycler) {
        View root = activity.getWindow().getDecorView();
        // Measures and lays out the window at exactly 480 by 800 pixels so the recycler creates
        // its row views; the rows printed below are only those that fit in that height.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        System.out.println("== " + activity.getClass().getSimpleName());
        System.out.println("toolbar: " + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        // The total item count may be higher than the number of rows listed, which covers only
        // laid-out children.
        int rows = recycler.getAdapter() != null ? recycler.getAdapter().getItemCount() : 0;
        System.out.println("stations: " + rows);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            // Maps each row view to its adapter position to print the item's uri next to its
            // title.
            AudioItem item = ((AudioListAdapter) recycler.getAdapter()).getItem(recycler.getChildAdapterPosition(row));
            // A selected row is marked as the current one.
            System.out.println("  " + ((TextView) row.findViewById(R.id.title_text)).getText() + (row.isSelected() ? "  [current]" : "") + "  <" + item.uri + ">");
        }
        StringBuilder controls = new StringBuilder("controls visible:");
        // ids and names are parallel arrays; the same index gives a view and its printed label.
        int[] ids = { R.id.play, R.id.pause, R.id.stop, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar };
        String[] names = { "play", "pause", "stop", "prev", "next", "shuffle", "repeat", "seekbar" };
        for (int i = 0; i < ids.length; i++) {
            // isShown is true only when the view and all its ancestors are visible.
            if (activity.findViewById(ids[i]).isShown()) {
                controls.append(' ').append(names[i]);
            }
        }
        System.out.println(controls);
        System.out.println("title line: " + ((TextView) activity.findViewById(R.id.track_title)).getText() + "   time: " + ((TextView) activity.findViewById(R.id.time_current)).getText());
    }
}
