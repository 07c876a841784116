/*
 * Receives metadata for a track that is not live and shows it. It closes progress dialog 3, copies
 * the title and description from the item, and copies artist, album and year from the result, or
 * blanks when the result is null. It then clears the stream block and scroll and opens dialog 2.
 */
package com.ellavo.topnadaderingnokia;

final class TrackInfoDisplayListener implements RemoteTrackInfoListener {

    final Audio265403 owner;
    final AudioItem item;

    TrackInfoDisplayListener(Audio265403 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onRemoteTrackInfo(RemoteTrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.pendingTrackInfoItem = null;

        owner.trackInfoTitle = item.title;

        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;

        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.trackInfoTask = null;
        owner.showDialog(2);
    }
}
