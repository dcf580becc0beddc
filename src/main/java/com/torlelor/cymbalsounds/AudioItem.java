/*
 * A parcelable value for one playlist track. Title, description, uri and type come in through the
 * constructor, and artist, album and year are filled in afterwards. Equality rests on type, uri
 * and title only, and the parcel carries every field in a fixed order.
 */
package com.torlelor.cymbalsounds;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: an asset sound, a remote file or a live stream. */
public class AudioItem implements Parcelable {

    /** Where a track comes from; the values of the track_types arrays name these, in any case. */
    public enum Type {
        ASSET, REMOTE, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }

        /** The type a track_types entry names; an unknown or empty name is an asset. */
        public static Type parse(String name) {
            // Matching ignores case, so "remote" and "Remote" both give REMOTE. null matches no
            // name and falls through to ASSET.
            for (Type type : values())
                if (type.name().equalsIgnoreCase(name))
                    return type;
            return ASSET;
        }
    }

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
        return new AudioItem("", "", "", Type.ASSET);
    }

    public boolean hasUri() {
        return uri != null && uri.length() > 0;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** Remote files and live streams come over the network; assets ship with the app. */
    public boolean isDownloadable() {
        // LIVE counts as downloadable too, while a non-asset without a uri does not.
        return type != Type.ASSET && hasUri();
    }

    /** The uri's last path segment, without query: "http://h/a/Crash.mp3?x=1" gives "Crash.mp3". */
    public static String baseName(String uri) {
        // A uri without a slash is returned whole, and one ending in a slash gives "".
        String name = uri;
        int query = name.indexOf('?');
        if (query >= 0)
            name = name.substring(0, query);
        return name.substring(name.lastIndexOf('/') + 1);
    }

    public static boolean isSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null against an item does not.
        return a == b || (a != null && a.equals(b));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem) o;
        // Description, artist, album and year are ignored, so two items that differ only in those
        // are equal.
        return type == other.type && ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title);
    }

    @Override
    public int hashCode() {
        // Hashing the uri alone stays consistent with equals, since equal items share a uri.
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The type goes last, as its constant name; createFromParcel must read the fields in
        // exactly this order.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so these reads take title, description and
            // uri in the order they were written. The type is set only after the other strings.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            // valueOf needs the exact constant name, which writeToParcel supplies.
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
