package com.quaravia.fm.radio.Guernsey;

/**
 * Fills the track info fields for one item from a playlist lookup, then swaps dialog 3 for dialog
 * 2.
 */
final class Radio243281$16
implements PlaylistInfoCallback {
    final Radio243281 radio;
    final AudioItem item;

    Radio243281$16(Radio243281 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onPlaylistInfo(PlaylistInfo playlistInfo) {
        this.radio.removeDialog(3);
        Radio243281.access$5200(this.radio);
        this.radio.itemTitle = this.item.title;
        // A null result still opens the dialog. Name, artist and album are blanked rather than
        // kept from an earlier item.
        if (playlistInfo != null) {
            this.radio.infoName = playlistInfo.name;
            this.radio.infoArtist = playlistInfo.artist;
            this.radio.infoAlbum = playlistInfo.album;
        } else {
            this.radio.infoName = "";
            this.radio.infoArtist = "";
            this.radio.infoAlbum = "";
        }
        this.radio.infoExtra = "";
        this.radio.itemUrl = this.item.url;
        Radio243281.access$5000(this.radio);
        // Set only after every info field has been written.
        this.radio.infoReady = true;
        Radio243281.access$5400(this.radio);
        this.radio.showDialog(2);
    }
}
