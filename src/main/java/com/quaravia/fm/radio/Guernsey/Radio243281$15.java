package com.quaravia.fm.radio.Guernsey;

/**
 * Receives a ShoutcastInfo lookup for one AudioItem and hands the result on to the radio activity.
 */
final class Radio243281$15
implements RemoteInfoTask.Callback {
    final Radio243281 radio;
    final AudioItem item;

    Radio243281$15(Radio243281 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;
    }

    @Override
    public final void onInfo(ShoutcastInfo shoutcastInfo) {
        Radio243281.access$3100(this.radio, this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String message, int code) {
        // Only codes -3 and -1 keep the message in errorMessage. Any other code is dropped.
        if (code == -3 || code == -1) {
            this.radio.errorMessage = message;
        }
    }
}
