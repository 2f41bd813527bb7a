/*
 * Unit tests for Playlist and AudioItem, run under Robolectric so that Parcel works. They cover
 * moving past both ends of the list in each repeat mode, shuffling and unshuffling around the
 * current item, index bounds, list equality and a parcel round trip. Every playlist is built
 * through the list helper, so each entry's uri equals its name.
 */
package com.mivorio.dev540217.app691273;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * The same files array is passed for three expand arguments, so each track's uri is its name.
     * Lookups such as getCurrentItem().uri and indexOfUri("b") depend on that, and every track
     * gets the type "asset".
     */
    private static Playlist list(String id, String... files) {
        String[] types = new String[files.length];
        java.util.Arrays.fill(types, "asset");
        return new Playlist.PlaylistExpander(id, "t").expand(files, files, files, types).build();
    }

    @Test
    public void nextAndPreviousAtTheEndsUnderEachRepeatMode() {
        Playlist pl = list("A/p", "a", "b", "c");
        for (Playlist.RepeatMode mode : Playlist.RepeatMode.values()) {
            // Only ALL_TRACKS is expected to wrap: next from the last index 2 lands on 0, and
            // previous from 0 lands on 2. Every other mode is expected to stay at the end it
            // reached.
            boolean wraps = mode == Playlist.RepeatMode.ALL_TRACKS;
            pl.repeatMode = mode;
            pl.setCurrentIndex(2);
            pl.advance(Playlist.AdvanceReason.MANUAL);
            assertEquals(mode.name(), wraps ? 0 : 2, pl.getCurrentIndex());
            pl.setCurrentIndex(0);
            pl.previous();
            assertEquals(mode.name(), wraps ? 2 : 0, pl.getCurrentIndex());
        }
        // With no current track (-1), advancing is expected to start at index 0.
        pl.setCurrentIndex(-1);
        pl.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(0, pl.getCurrentIndex());
    }

    @Test
    public void shuffleKeepsTheCurrentItemCurrent() {
        Playlist pl = list("A/p", "a", "b", "c", "d", "e", "f", "g", "h");
        // Index 5 holds "f". After shuffling, that item must still be current. Going back to
        // SEQUENTIAL must restore both index 5 and the original order.
        pl.setCurrentIndex(5);
        pl.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        pl.shuffle();
        assertEquals("f", pl.getCurrentItem().uri);
        pl.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        pl.shuffle();
        assertEquals(5, pl.getCurrentIndex());
        assertTrue(pl.hasSameOrder(list("A/p", "a", "b", "c", "d", "e", "f", "g", "h")));
    }

    @Test
    public void indexChecks() {
        Playlist pl = list("A/p", "a", "b");
        assertFalse(pl.isValidIndex(-1));
        assertFalse(pl.isValidIndex(2));
        // An out-of-range index is expected to clear the current index to -1 rather than clamp it
        // to a valid one.
        pl.setCurrentIndex(7);
        assertEquals(-1, pl.getCurrentIndex());
        assertFalse(pl.isCurrentIndex(-1));
        assertNull(pl.getItem(2));
        assertEquals(1, pl.indexOfUri("b"));
        assertEquals(-1, pl.indexOf(AudioItem.empty()));
    }

    @Test
    public void sameListMeansSameIdAndTracks() {
        Playlist pl = list("A/p", "a", "b");
        Playlist.reset();
        // matches is expected to ignore track order (a,b against b,a) but to require the same id
        // and the same tracks, and to return false for null. hasSameOrder also compares the order.
        assertTrue(pl.matches(list("A/p", "b", "a")));
        assertFalse(pl.hasSameOrder(list("A/p", "b", "a")));
        assertFalse(pl.matches(list("A/q", "a", "b")));
        assertFalse(pl.matches(list("A/p", "a", "c")));
        assertFalse(pl.matches(null));
    }

    @Test
    public void itemSurvivesAParcel() {
        AudioItem item = new AudioItem("http://127.0.0.1:1/x.wav", "X", "d", AudioItem.TrackType.REMOTE);
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(item, 0);
        // Rewinding to position 0 is needed before reading, or readParcelable would start at the
        // end of the written data.
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        assertTrue(copy.isSameAs(item));
        assertEquals("X", copy.title);
        assertSame(AudioItem.TrackType.REMOTE, copy.type);
        // A REMOTE item is expected to count as both remote and downloadable.
        assertTrue(copy.isDownloadable() && copy.isRemote());
    }
}
