package com.ellavo.topnadaderingnokia;

/**
 * Passes live-stream info to the activity, which posts the dialog update to its handler.
 */
final class CacheTrackInfoListener implements RemoteTrackInfoTask2.RemoteTrackInfoListener {

    final Audio265403 owner;
    final AudioItem item;

    CacheTrackInfoListener(Audio265403 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        owner.showTrackInfoAsync(item, trackInfo);
    }

    @Override
    public void onError(String html, int trackInfoStatus) {

        switch (trackInfoStatus) {

            // Statuses -3 and -1 store the html as lastBadHtml. Other statuses leave it unchanged.
            case -3:
            case -1:
                // set last bad html string so we can ignore it until something new comes up

                owner.lastBadHtml = html;
                break;

            default:
                break;
        }
    }
}
