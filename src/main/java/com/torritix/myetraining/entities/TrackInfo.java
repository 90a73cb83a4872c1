/*
 * Describes one immutable media track: its uri, title, artist, album and a video flag. Tracks can
 * be parcelled and sorted. Sorting compares artist, then title, while equality and hash code look
 * only at the uri, so two tracks can sort as equal yet not be equal, and the reverse. The private
 * Parcel constructor must read fields in the order writeToParcel writes them: album, artist, video
 * byte, title, uri.
 */
package com.torritix.myetraining.entities;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

public class TrackInfo implements Comparable<TrackInfo>, Parcelable {
    public final String album;
    public final String artist;
    public final boolean isVideo;
    public final String title;
    public final Uri uri;

    private TrackInfo(Parcel in) {
        album = in.readString();
        artist = in.readString();
        // The flag travels as one byte; any nonzero byte reads as true.
        isVideo = in.readByte() != 0;
        title = in.readString();
        // A null class loader makes the framework loader resolve the class, which is enough for
        // the framework Uri type.
        uri = in.readParcelable(null);
    }

    public TrackInfo(Uri uri, String title, String artist, String album, boolean isVideo) {
        this.album = album;
        this.artist = artist;
        this.isVideo = isVideo;
        this.title = title;
        this.uri = uri;
    }

    @Override
    public int compareTo(TrackInfo another) {
        // Artists that differ only in letter case count as one artist, and the case-sensitive
        // title comparison decides; for example "abba"/"b" sorts after "ABBA"/"a". Otherwise the
        // case-sensitive artist comparison decides, so "Zed" sorts before "abba". A null artist or
        // title on either side ends in a NullPointerException.
        if (this == another) {
            return 0;
        } else if (!this.artist.equalsIgnoreCase(another.artist))
            return this.artist.compareTo(another.artist);
        else
            return this.title.compareTo(another.title);
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeByte((byte) (isVideo ? 1 : 0));
        dest.writeString(title);
        dest.writeParcelable(uri, flags);
    }


    @Override
    public boolean equals(Object obj) {

        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof TrackInfo)) {
            return false;
        }

        TrackInfo other = (TrackInfo) obj;

        // Two null uris count as equal, consistent with hashCode mapping a null uri to 0.
        if (uri == null) {

            if (other.uri != null) {
                return false;
            }

        } else if (!uri.equals(other.uri)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((uri == null) ? 0 : uri.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Only artist and title are shown, so two different uris can print identically.
        final StringBuilder builder = new StringBuilder();
        builder.append("TrackInfo [");
        builder.append("artist=");
        builder.append(artist);
        builder.append(", ");
        builder.append("title=");
        builder.append(title);
        builder.append("]");
        return builder.toString();
    }

    /**
     * Required by the Parcelable contract; rebuilds each track through the private Parcel
     * constructor.
     */
    public static final Creator<TrackInfo> CREATOR = new Creator<TrackInfo>() {
        public TrackInfo createFromParcel(Parcel in) {
            return new TrackInfo(in);
        }

        public TrackInfo[] newArray(int size) {
            return new TrackInfo[size];
        }
    };
}
