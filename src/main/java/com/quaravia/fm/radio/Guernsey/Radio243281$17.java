package com.quaravia.fm.radio.Guernsey;

/**
 * Fallback that opens the same info dialog as the playlist callback. Every info field is blank,
 * and only the title and URL come from the item.
 */
final class Radio243281$17
implements Runnable {
    final Radio243281 radio;
    final AudioItem item;

    Radio243281$17(Radio243281 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Radio243281.access$5200(this.radio);
        Radio243281.access$5400(this.radio);
        this.radio.itemTitle = this.item.title;
        this.radio.infoName = "";
        this.radio.infoArtist = "";
        this.radio.infoAlbum = "";
        this.radio.infoExtra = "";
        this.radio.itemUrl = this.item.url;
        Radio243281.access$5000(this.radio);
        this.radio.infoReady = true;
        this.radio.showDialog(2);
    }
}
