/*
 * Posted to the UI handler when an asset track cannot be opened. It closes progress dialog 3,
 * drops the pending item and the task, and opens dialog 2 with only the item's title and
 * description.
 */
package com.ellavo.topnadaderingnokia;

final class TrackInfoFailureRunnable implements Runnable {

    final Audio265403 owner;
    final AudioItem item;

    TrackInfoFailureRunnable(Audio265403 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTask = null;

        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
