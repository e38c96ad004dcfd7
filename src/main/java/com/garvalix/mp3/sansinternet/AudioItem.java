package com.garvalix.mp3.sansinternet;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: its file (an asset name or a URL), title, description and type.
 * Parcelable, so it goes into the instance state and to SetRingtoneService.
 */
public class AudioItem implements Parcelable {

    private final String uri;
    private final String title;
    private final String description;
    private final TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** An item with no file, which matches no track of a playlist. */
    public static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    public String getUri() {
        return uri;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public TrackType getType() {
        return type;
    }

    // The arrays carry no tags, so the parts of the now-playing label after the title are empty.

    public String getArtist() {
        return null;
    }

    public String getAlbum() {
        return null;
    }

    public String getYear() {
        return null;
    }

    public String getTrackTitle() {
        return null;
    }

    public String getSubtitle() {
        return null;
    }

    public String getTrack() {
        return null;
    }

    public String getPart() {
        return null;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** True for tracks from the Internet (remote files and streams); their URI is shown. */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    /** True for remote files, which can be downloaded into the cache. */
    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    /** True for a track that can have a copy in the cache. */
    public boolean isCached() {
        return isDownloadable();
    }

    public Source getSource() {
        return new Source(type);
    }

    public boolean isProtected() {
        return false;
    }

    public Access getAccess() {
        return new Access();
    }

    public boolean hasArtwork() {
        return false;
    }

    public Artwork getArtwork() {
        return new Artwork();
    }

    /** Same file, title, description and type. Two nulls are the same; a null and an item are not. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if (a == null || b == null) {
            return false;
        }
        return equal(a.uri, b.uri) && equal(a.title, b.title) && equal(a.description, b.description)
                && a.type == b.type;
    }

    public boolean isSameAs(AudioItem other) {
        return isSame(this, other);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /** Where a track's data comes from. */
    public static class Source {
        private final TrackType type;

        Source(TrackType type) {
            this.type = type;
        }

        /** Bundled with the app. */
        public boolean isLocal() {
            return type == TrackType.ASSET;
        }

        public boolean isRemote() {
            return type != TrackType.ASSET;
        }

        /** Playable without the network. */
        public boolean isAvailable() {
            return isLocal();
        }
    }

    /** Access to a protected track; no track here is protected. */
    public static class Access {
        public boolean isGranted() {
            return true;
        }
    }

    /** A track's artwork; tracks here have none. */
    public static class Artwork {
        public boolean isLoaded() {
            return false;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
