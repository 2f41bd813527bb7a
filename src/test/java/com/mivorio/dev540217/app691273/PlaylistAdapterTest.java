/*
 * Checks that the playlist adapter binds each item into a RecyclerView row and marks the current
 * item's row as activated. It also checks that row clicks and long presses reach its listeners
 * with the row's position. The test class itself serves as both listeners and keeps the last
 * reported positions in two fields.
 */
package com.mivorio.dev540217.app691273;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest
        implements PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Stays -1 until a listener call arrives, so a missing callback fails the assertions.
     */
    private int clicked = -1;
    private int menuFor = -1;

    @Override
    public void onItemClick(int position) {
        clicked = position;
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        menuFor = position;
        // Adds one menu item whose id is the row position.
        menu.add(6, position, 0, "Track info");
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowTheItemsMarkTheCurrentOneAndReportClicksAndLongPresses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String[] files = { "a.mp3", "b.mp3" };
        // Titles go to text1 and descriptions to text2 of simple_list_item_2.
        Playlist playlist = new Playlist.PlaylistExpander("Audio214211/list", "List").expand(files,
                new String[] { "A", "B" }, new String[] { "first", "second" },
                new String[] { "asset", "asset" }).build();
        // Index 1 is current, so only the second row should be activated.
        playlist.setCurrentIndex(1);
        RecyclerView recycler = new RecyclerView(activity);
        recycler.setLayoutManager(new LinearLayoutManager(activity));
        recycler.setAdapter(new PlaylistAdapter(activity, this, this, playlist,
                android.R.layout.simple_list_item_2));
        activity.setContentView(recycler);
        // Setting the content view and idling the main looper lets the RecyclerView lay out, so
        // both rows exist as children 0 and 1.
        shadowOf(Looper.getMainLooper()).idle();

        View first = recycler.getChildAt(0);
        View second = recycler.getChildAt(1);
        assertEquals("A", text(first, android.R.id.text1));
        assertEquals("second", text(second, android.R.id.text2));
        assertFalse(first.isActivated());
        assertTrue(second.isActivated());
        second.performClick();
        assertEquals(1, clicked);
        // The long press opens the row's context menu, which calls back with position 0.
        first.performLongClick();
        assertEquals(0, menuFor);
    }
}
