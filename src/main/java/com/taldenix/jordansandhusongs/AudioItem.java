/*
 * An immutable song record that travels between components as a Parcelable, for example inside
 * AudioService's PLAY intent and its state broadcasts.
 */
package com.taldenix.jordansandhusongs;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One song: where it is, what it is called, and its type.
 */
public class AudioItem implements Parcelable {
    /**
     * AudioService hands this to MediaPlayer.setDataSource, so it must be a path or URL the player
     * can open.
     */
    public final String file;
    public final String title;
    public final String description;
    public final String type;

    public AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Written as four nullable strings. createFromParcel reads them in the same order, so the
        // two must change together.
        dest.writeString(file);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
