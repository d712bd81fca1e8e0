/*
 * Holds one playlist track and carries it between the service and screens as a Parcelable. Two
 * items count as the same track when their uris are equal, and the shared empty item matches no
 * other item.
 */
package com.mivorio.dev483435.app943993;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The type comes from the *_track_types strings: "asset" (a file under the
 * playlist's asset folder), "live_stream", "remote_file", or "podcast" (a feed that the playlist
 * manager expands into its episodes).
 */
public class AudioItem implements Parcelable
{
    public enum Type
    {
        ASSET, LIVE_STREAM, REMOTE_FILE, PODCAST;

        static Type parse(String text, String uri)
        {
            try
            {
                return valueOf(text.trim().toUpperCase(Locale.US).replace(' ', '_').replace('-', '_'));
            }
            catch (RuntimeException e)
            {
                return uri != null && uri.contains("://") ? REMOTE_FILE : ASSET;
            }
        }

        public boolean isLiveStream()
        {
            return this == LIVE_STREAM;
        }

        public boolean isExpandable()
        {
            return this == PODCAST;
        }
    }

    /**
     * A shared placeholder: isSameAs treats it as different from every item, so areSame matches it
     * only by reference.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri;
    public String title;
    public String description;
    public Type type;
    public String artist;
    public String album;
    public String year;

    public AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty()
    {
        return EMPTY;
    }

    public static boolean areSame(AudioItem a, AudioItem b)
    {
        return a == b || (a != null && a.isSameAs(b));
    }

    /**
     * Title, type and tags are ignored, and a null uri never matches.
     */
    public boolean isSameAs(AudioItem other)
    {
        return other != null && this != EMPTY && other != EMPTY && uri != null && uri.equals(other.uri);
    }

    /**
     * Only the http and https schemes count, so a uri with any other scheme is not remote.
     */
    public boolean isRemote()
    {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isDownloadable()
    {
        // A live stream over http is remote but is not downloadable.
        return type == Type.REMOTE_FILE && isRemote();
    }

    public boolean isAsset()
    {
        return type == Type.ASSET;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * The write order must match createFromParcel exactly. The type is written by its name, so it
     * must not be null.
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            // The three constructor arguments are read in write order, because Java evaluates
            // arguments from left to right.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
