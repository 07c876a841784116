/*
 * Checks how Playlist moves between tracks under each repeat and shuffle mode, and that an
 * AudioItem keeps its fields through a Parcel. Both tests use one three-track playlist of two
 * assets and one remote file.
 */
package com.ellavo.topnadaderingnokia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import com.ellavo.topnadaderingnokia.Playlist.AdvanceReason;
import com.ellavo.topnadaderingnokia.Playlist.RepeatMode;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Index 2 is the only remote item, and the parcel test relies on that.
     */
    private final Playlist playlist = new Playlist.PlaylistExpander("Audio265401/playlist", null)
            .expand(new String[] {"a.wav", "b.wav", "http://example.com/c.mp3"}, new String[] {"A", "B", "C"},
                    new String[] {"", "", ""}, new String[] {"asset", "asset", "file"})
            .build();

    /**
     * Sets the index, moves once (a manual advance forward, or previous backward), then checks
     * both the returned moved flag and the resulting index.
     */
    private void assertMoves(boolean forward, int from, boolean moved, int to) {
        playlist.setCurrentIndex(from);
        assertEquals(moved, forward ? playlist.advance(AdvanceReason.MANUAL) : playlist.previous());
        assertEquals(to, playlist.getCurrentIndex());
    }

    @Test
    public void advanceAndPreviousAtTheEndsUnderEachRepeatMode() {
        playlist.repeatMode = RepeatMode.OFF;
        assertMoves(true, 0, true, 1);
        assertMoves(true, 2, false, 2);
        assertMoves(false, 0, false, 0);

        playlist.repeatMode = RepeatMode.ALL_TRACKS;
        assertMoves(true, 2, true, 0);
        assertMoves(false, 0, true, 2);

        playlist.repeatMode = RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // With ONE_TRACK, a completed track replays and keeps index 1, while manual moves still
        // step and wrap at the ends.
        assertTrue(playlist.advance(AdvanceReason.COMPLETED));
        assertEquals(1, playlist.getCurrentIndex());
        assertMoves(true, 2, true, 0);
        assertMoves(false, 0, true, 2);

        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        // With three tracks, each of ten manual advances under shuffle must land on a different
        // index from the one before.
        for (int i = 0; i < 10; i++) {
            int before = playlist.getCurrentIndex();
            playlist.advance(AdvanceReason.MANUAL);
            assertNotEquals(before, playlist.getCurrentIndex());
        }
    }

    @Test
    public void audioItemSurvivesAParcel() {
        AudioItem item = playlist.getItem(2);
        item.artist = "Artist";
        item.year = "2024";
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinding is needed before reading, because the parcel's position sits after the data
        // just written.
        parcel.setDataPosition(0);
        AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
        assertTrue(copy.isSameAs(item));
        assertEquals("Artist", copy.artist);
        assertEquals("2024", copy.year);
        assertTrue(copy.isDownloadable() && copy.shouldShareUri());
        // The copy is a new object, yet indexOf finds it at 2, so the lookup does not go by
        // reference.
        assertEquals(2, playlist.indexOf(copy));
        assertFalse(AudioItem.areSame(AudioItem.empty(), copy));
    }
}
