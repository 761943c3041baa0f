/*
 * Holds a playlist in memory along with two helpers. PlaylistFile stores one playlist in a private
 * file with a write timestamp and restores it from there. PlaylistExpander builds a new playlist
 * by appending tracks to an existing one. Both helpers carry a volatile state that another thread
 * may set to CANCELLED, and both check it inside their loops, so a long read or expansion stops
 * early and yields no playlist.
 */
package com.taldenix.jordansandhusongs;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: what it is called, its images, and its songs.
 */
public class Playlist {
    public String id;
    public String name;
    public String title;
    public String[] images;
    public String description;
    public List<AudioItem> songList;

    /**
     * Keeps the given array and list themselves, not copies, so a change made through one playlist
     * shows in any other that shares them.
     */
    private Playlist(String id, String name, String title, String[] images, String description,
                     List<AudioItem> songList) {
        this.id = id;
        this.name = name;
        this.title = title;
        this.images = images;
        this.description = description;
        this.songList = songList;
    }

    /**
     * The playlist that the file has read.
     */
    public Playlist(PlaylistFile file, Context context, byte flags) {
        // Takes the references from the file's playlist, which exists only after read reached DONE
        // or when the file was built from a playlist.
        this(file.playlist.id, file.playlist.name, file.playlist.title, file.playlist.images,
                file.playlist.description, file.playlist.songList);
    }

    /**
     * A playlist in one of the app's private files, with the time it was written.
     */
    public static class PlaylistFile {
        public enum FileState {
            PENDING, WRITING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile because a cancel can set it from another thread while read runs.
         */
        public volatile FileState state = FileState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == FileState.CANCELLED;
        }

        /**
         * Layout: the timestamp as a long; then id, name, title and description as nullable
         * strings; an image count and the images; a song count and four strings per song. Every
         * write stamps the current time. A null image array or song list is written as a count of
         * zero.
         */
        public void write(DataOutputStream out) throws IOException {
            timestamp = System.currentTimeMillis();
            out.writeLong(timestamp);
            writeString(out, playlist.id);
            writeString(out, playlist.name);
            writeString(out, playlist.title);
            writeString(out, playlist.description);
            String[] images = playlist.images != null ? playlist.images : new String[0];
            out.writeInt(images.length);
            for (String image : images) writeString(out, image);
            List<AudioItem> songs = playlist.songList != null ? playlist.songList : Collections.<AudioItem>emptyList();
            out.writeInt(songs.size());
            for (AudioItem song : songs) {
                writeString(out, song.file);
                writeString(out, song.title);
                writeString(out, song.description);
                writeString(out, song.type);
            }
        }

        /**
         * Reads the file back; a cancel stops the read and leaves no playlist.
         *
         * @throws java.io.FileNotFoundException when there is no such file
         * @throws IOException                   when the file cannot be read as a playlist
         */
        public void read(Context context, String fileName) throws IOException {
            // Reads the fields in exactly the order write put them; an early end of file or a
            // layout mismatch surfaces as an IOException.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
                timestamp = in.readLong();
                String id = readString(in);
                String name = readString(in);
                String title = readString(in);
                String description = readString(in);
                List<String> images = new ArrayList<>();
                for (int n = in.readInt(); n > 0; n--) images.add(readString(in));
                List<AudioItem> songs = new ArrayList<>();
                // Cancel is checked per song but not per image, so a cancel during the image loop
                // takes effect before the first song.
                for (int n = in.readInt(); n > 0 && !isCancelled(); n--) {
                    songs.add(new AudioItem(readString(in), readString(in), readString(in), readString(in)));
                }
                // On cancel the playlist and the state are left alone and no exception is thrown,
                // so callers must check isCancelled.
                if (!isCancelled()) {
                    playlist = new Playlist(id, name, title, images.toArray(new String[0]), description, songs);
                    state = FileState.DONE;
                }
            } catch (IOException e) {
                if (!isCancelled()) state = FileState.FAILED;
                throw e;
            }
        }

        /**
         * A null is one false byte; a value is a true byte followed by writeUTF's two-byte length
         * and the modified UTF-8 bytes, so abc takes six bytes.
         */
        private static void writeString(DataOutputStream out, String value) throws IOException {
            out.writeBoolean(value != null);
            if (value != null) out.writeUTF(value);
        }

        private static String readString(DataInputStream in) throws IOException {
            return in.readBoolean() ? in.readUTF() : null;
        }
    }

    /**
     * Makes a new playlist from a playlist's details and songs with more tracks added.
     */
    public static class PlaylistExpander {
        public enum ExpandState {
            PENDING, RUNNING, DONE, CANCELLED
        }

        private final String id;
        private final String name;
        public String title;
        public String[] images;
        public String description;
        public List<AudioItem> songList;
        public volatile ExpandState state = ExpandState.PENDING;

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Appends one track per index of the arrays, which have one length, to a copy of the song
         * list, so the playlist the songs came from stays as it was.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled expander is left as it is, and its state is not moved back to RUNNING.
            if (isCancelled()) return this;
            state = ExpandState.RUNNING;
            List<AudioItem> songs = songList != null ? new ArrayList<>(songList) : new ArrayList<AudioItem>();
            // The loop length follows files, so a shorter titles, descriptions or types array
            // throws ArrayIndexOutOfBoundsException. Example: three existing songs plus two-entry
            // arrays give five songs.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                songs.add(new AudioItem(files[i], titles[i], descriptions[i], types[i]));
            }
            // Set even after a cancel in mid-loop, but build then returns null, so the partial
            // list is never published.
            songList = songs;
            return this;
        }

        /**
         * The new playlist, or null once cancelled.
         */
        public Playlist build() {
            if (isCancelled()) return null;
            // The new playlist shares title, images and description with the expander; only the
            // song list is a fresh copy.
            state = ExpandState.DONE;
            return new Playlist(id, name, title, images, description, songList);
        }

        public void cancel() {
            state = ExpandState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }
}
