/*
 * Holds a playlist header and its tracks, plus two builders that fill one. PlaylistLoader parses a
 * private app file written by its own save() into its fields, and the Playlist(loader, context)
 * constructor takes those fields along with the same track list. PlaylistExpander collects tracks
 * from parallel arrays, and getPlaylist() wraps them. Both builders keep a volatile state that
 * another thread may set to CANCELLED; their loops check it between steps, so a cancel stops work
 * at the next check, not at once.
 */
package com.tornetor.purpleswamphensounds.Notification.Music.Ringtones;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistLoader reads and writes it in the app's files, as JSON;
 * PlaylistExpander builds it from parallel arrays.
 */
public class Playlist {
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        public Track(String file, String title, String description, String trackType) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public final String id;
    public final String title;
    public final String folder;
    public final String artist;
    public final String album;
    public final String genre;
    /**
     * final fixes only the reference: the list is the builder's own ArrayList, not a copy, so a
     * builder that keeps adding tracks changes this playlist too.
     */
    public final List<Track> tracks;

    private Playlist(String id, String title, String folder, String artist, String album,
                     String genre, List<Track> tracks) {
        this.id = id;
        this.title = title;
        this.folder = folder;
        this.artist = artist;
        this.album = album;
        this.genre = genre;
        this.tracks = tracks;
    }

    public Playlist(PlaylistLoader loader, Context context) {
        // The loader's track list is shared with the new playlist, not copied.
        this(loader.id, loader.title, loader.folder, loader.artist, loader.album, loader.genre,
                loader.tracks);
    }

    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED,
            FAILED
        }

        /**
         * volatile so that a CANCELLED state set from another thread is seen by load()'s loops; no
         * cancel method exists, so the field is set directly.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        String id;
        String title;
        String folder;
        String artist;
        String album;
        String genre;
        /**
         * load() appends to this list instead of replacing it, so each load adds to any tracks
         * already present.
         */
        List<Track> tracks = new ArrayList<>();

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            id = playlist.id;
            title = playlist.title;
            folder = playlist.folder;
            artist = playlist.artist;
            album = playlist.album;
            genre = playlist.genre;
            // The list is shared with the playlist, so save() writes the playlist's current
            // tracks.
            tracks = playlist.tracks;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        /**
         * Throws FileNotFoundException when the file is missing. A cancelled loader stops reading
         * and keeps the tracks read so far.
         */
        public void load(Context context, String filename) throws IOException {
            // A loader cancelled before it starts returns at once, still CANCELLED, without
            // opening the file.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;

            StringBuilder text = new StringBuilder();
            try (InputStream in = context.openFileInput(filename)) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
                String line;
                // Cancellation is checked after each line; the check after the loop returns before
                // parsing, so the fields and tracks stay as they were.
                while ((line = reader.readLine()) != null && !isCancelled()) {
                    text.append(line);
                }
                if (isCancelled()) {
                    return;
                }

                JSONObject object = new JSONObject(text.toString());
                // A missing or non-numeric timestamp throws JSONException, which marks the loader
                // FAILED; the other header fields are optional and read back as null when absent.
                timestamp = object.getLong("timestamp");
                id = object.optString("id", null);
                title = object.optString("title", null);
                folder = object.optString("folder", null);
                artist = object.optString("artist", null);
                album = object.optString("album", null);
                genre = object.optString("genre", null);

                JSONArray array = object.getJSONArray("tracks");
                // A cancel here stops adding tracks but keeps those already added, and the loader
                // stays CANCELLED, not FINISHED.
                for (int i = 0; i < array.length() && !isCancelled(); i++) {
                    JSONObject track = array.getJSONObject(i);
                    tracks.add(new Track(track.optString("file", null), track.optString("title", null),
                            track.optString("description", null), track.optString("trackType", null)));
                }
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                throw new IOException(e);
            } catch (IOException e) {
                // Both failure paths set FAILED before rethrowing, including the
                // FileNotFoundException for a missing file, so a caller can check either the state
                // or the exception type.
                state = LoaderState.FAILED;
                throw e;
            }

            // A cancel that arrives after the last loop check still leaves the state CANCELLED
            // instead of FINISHED.
            if (!isCancelled()) {
                state = LoaderState.FINISHED;
            }
        }

        /**
         * Writes the playlist with the time of saving as its timestamp.
         */
        public void save(Context context, String filename) throws IOException {
            // The field is updated before anything is written, so even a failed save changes it.
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONArray array = new JSONArray();
                for (Track track : tracks) {
                    array.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("trackType", track.trackType));
                }
                // In org.json, putting a null value removes the key, so null fields are left out
                // and load() reads them back as null through optString.
                JSONObject object = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", id)
                        .put("title", title)
                        .put("folder", folder)
                        .put("artist", artist)
                        .put("album", album)
                        .put("genre", genre)
                        .put("tracks", array);

                // Flushed, not closed; the try-with-resources closes out, which finishes the file.
                Writer writer = new OutputStreamWriter(out, "UTF-8");
                writer.write(object.toString());
                writer.flush();
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }

    public static class PlaylistExpander {
        public enum InputFileState {
            PENDING,
            RUNNING,
            FINISHED,
            CANCELLED
        }

        /**
         * volatile so that cancel() from another thread is seen by expand()'s loop and by
         * getPlaylist().
         */
        public volatile InputFileState state = InputFileState.PENDING;
        public String folder;
        public String artist;
        public String album;
        public String genre;
        private final String id;
        private final String title;
        /**
         * expand() appends, so calling it twice adds both batches; getPlaylist() passes this same
         * list to the Playlist.
         */
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public void cancel() {
            state = InputFileState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == InputFileState.CANCELLED;
        }

        /**
         * Builds one track for each file from the same index of the four arrays.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                       String[] trackTypes) {
            if (isCancelled()) {
                return this;
            }
            state = InputFileState.RUNNING;

            // titles, descriptions and trackTypes must each be at least as long as files, or
            // indexing throws ArrayIndexOutOfBoundsException; any extra entries are ignored. With
            // 3 files, tracks gains 3 entries, each built from index i of all four arrays.
            for (int i = 0; i < files.length; i++) {
                // A cancel during the loop returns with the tracks added so far and the state
                // CANCELLED.
                if (isCancelled()) {
                    return this;
                }
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }

            state = InputFileState.FINISHED;
            return this;
        }

        /**
         * Null when the expansion was cancelled.
         */
        public Playlist getPlaylist() {
            // Uses the public folder, artist, album and genre fields as they are at the time of
            // this call, so they must be set first.
            if (isCancelled()) {
                return null;
            }
            return new Playlist(id, title, folder, artist, album, genre, tracks);
        }
    }
}
