/*
 * A playlist entry that can travel in Intents as a Parcelable. Its type decides caching and
 * sharing: only http or https files can be cached, and anything but an asset with such an address
 * can be shared. Comparisons use uri, title and type and ignore description, artist, album and
 * year.
 */
package com.quaravia.fm.radio.Guernsey;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: a live stream, a file at an address, or an asset under the playlist's
 * audio folder. The type comes from the screen's track types array ("stream", "file", "asset").
 */
public class AudioItem implements Parcelable {
    public enum Type {
        STREAM, FILE, ASSET;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * Unknown or missing names count as a file.
         */
        static Type fromName(String name) {
            // The match ignores case, so "stream" gives STREAM; a null name matches nothing and
            // gives FILE.
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(name)) {
                    return type;
                }
            }
            return FILE;
        }
    }

    /**
     * One shared instance with public mutable fields: any change to it shows in every later
     * empty() result.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String title, String description, String uri, Type type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Only a file with an address can be downloaded to the cache; streams never end and assets
     * are already on the device.
     */
    public boolean isCacheable() {
        return type == Type.FILE && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * An address others can open is worth adding to shared text.
     */
    public boolean isShareable() {
        // Unlike caching, a STREAM with an http or https address can be shared.
        return type != Type.ASSET && uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isSameAs(AudioItem other) {
        // Two items with the same uri but different titles do not count as the same.
        return other != null && equal(uri, other.uri) && equal(title, other.title) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls are the same; a null and a non-null item are not.
        return a == b || (a != null && a.isSameAs(b));
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type is written by name, so it must not be null here.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Fields are read in the order writeToParcel wrote them. The type is filled in
            // afterwards from its stored name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
