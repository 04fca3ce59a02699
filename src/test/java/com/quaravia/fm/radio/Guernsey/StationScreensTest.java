/*
 * Checks what each station screen does on creation: Radio243280 fills its list from its built-in
 * arrays and titles its toolbar, and the Shoutcast screen's first started service is a LOAD
 * request for its playlist file with a maximum age.
 */
package com.quaravia.fm.radio.Guernsey;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StationScreensTest {
    @Test
    public void radioScreenListsItsStationsFromItsArrays() {
        // AppHost is constructed before the activity is built but not kept.
        new AppHost(RuntimeEnvironment.getApplication());
        // setup() runs the activity through create, start and resume.
        Radio243280 activity = Robolectric.buildActivity(Radio243280.class).setup().get();

        AudioListAdapter adapter = (AudioListAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        assertEquals(2, adapter.getItemCount());
        assertEquals("Guernsey FM One", adapter.getItem(0).title);
        // The second item comes from the same arrays as the first.
        assertEquals("http://localhost:18002/", adapter.getItem(1).uri);
        assertEquals("Radio", activity.getSupportActionBar().getTitle());
    }

    @Test
    public void shoutcastScreenAsksItsManagerToLoadItsPlaylist() {
        new AppHost(RuntimeEnvironment.getApplication());
        Robolectric.buildActivity(Shoutcastradio_1607093899_097301bd24.class).setup();

        // The first service started since the application was created is expected to be the
        // playlist load.
        Intent load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.quaravia.fm.radio.Guernsey.Shoutcastradio_1607093899_097301bd24.PlaylistManager.action.LOAD", load.getAction());
        assertEquals("Shoutcastradio_1607093899_097301bd24_playlist.json", load.getStringExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.FILENAME"));
        // 86400000 ms is 24 hours.
        assertEquals(86400000L, load.getLongExtra("com.quaravia.fm.radio.Guernsey.PlaylistManager.extra.MAX_AGE_MILLISECS", 0));
    }
}
