/*
 * Holds playlist data plus two helpers that fill or persist it. PlaylistLoader reads or writes the
 * playlist as one UTF-8 JSON object in the app's private files, and PlaylistExpander builds one
 * from parallel arrays. Both keep a volatile state that another thread may set to CANCELLED. Their
 * work checks that state between steps and leaves it CANCELLED once set; otherwise it ends DONE
 * or, for the loader, FAILED.
 */
package com.velsaza.hussainalhassmi;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header (id, title, author, image, description and category) and its tracks.
 */
public class Playlist implements Serializable
{
    public String id;
    public String title;
    public String author;
    public String imageUrl;
    public String description;
    public String category;
    /**
     * Tracks keep insertion order, and that order is the one written and read back.
     */
    public final List<AudioItem> tracks = new ArrayList<>();

    public Playlist(String id, String title)
    {
        this.id = id;
        this.title = title;
    }

    /**
     * Loads a playlist file from the app's files folder, or saves one there, as JSON. Setting
     * state to CANCELLED stops a load or save that has not finished.
     */
    public static class PlaylistLoader
    {
        public enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Public and volatile so that another thread can set CANCELLED directly. finish and fail
         * never move the state away from CANCELLED.
         */
        public volatile State state = State.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        /**
         * Set by the constructor for saving and replaced by a successful read. It is null when
         * neither has happened.
         */
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when there is no such file, IOException when it is unreadable. */
        public void load(Context context, String filename) throws IOException
        {
            // A loader cancelled before load returns quietly, still CANCELLED, whereas save
            // throws.
            if (start())
            {
                run(context, filename, false);
            }
        }

        /** The playlist that load read. */
        public Playlist toPlaylist(Context context)
        {
            // After a cancelled or failed load this is still the earlier playlist, or null,
            // because read assigns it only at the very end. The context is not used.
            return playlist;
        }

        /** Writes the playlist with the time of saving as its timestamp. */
        public void save(Context context, String filename) throws IOException
        {
            if (!start())
            {
                throw new InterruptedIOException("cancelled");
            }
            run(context, filename, true);
        }

        /**
         * Any IOException or JSONException sets FAILED unless the state is CANCELLED. A
         * JSONException is rethrown as an IOException carrying its text, so callers catch only one
         * type.
         */
        private void run(Context context, String filename, boolean saving) throws IOException
        {
            try
            {
                if (saving)
                {
                    write(context, filename);
                }
                else
                {
                    read(context, filename);
                }
                // finish leaves CANCELLED alone, so a load stopped part-way ends CANCELLED with no
                // exception, not DONE.
                finish();
            }
            catch (JSONException e)
            {
                fail();
                throw new IOException(e.toString());
            }
            catch (IOException e)
            {
                fail();
                throw e;
            }
        }

        private void read(Context context, String filename) throws IOException, JSONException
        {
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), "UTF-8"));
            try
            {
                String line;
                // Cancellation is checked between lines. Rejoining the lines with '\n' does not
                // change the JSON.
                while ((line = reader.readLine()) != null && !isCancelled())
                {
                    text.append(line).append('\n');
                }
            }
            finally
            {
                reader.close();
            }
            // A cancelled read keeps neither a playlist nor a timestamp.
            if (isCancelled())
            {
                return;
            }
            JSONObject json = new JSONObject(text.toString());
            // id, tracks and timestamp are required and throw JSONException when absent. Every
            // other header or track field reads as null when missing.
            Playlist loaded = new Playlist(json.getString("id"), json.optString("title", null));
            loaded.author = json.optString("author", null);
            loaded.imageUrl = json.optString("imageUrl", null);
            loaded.description = json.optString("description", null);
            loaded.category = json.optString("category", null);
            JSONArray tracks = json.getJSONArray("tracks");
            for (int i = 0; i < tracks.length(); i++)
            {
                JSONObject track = tracks.getJSONObject(i);
                loaded.tracks.add(new AudioItem(track.optString("title", null), track.optString("fileName", null),
                        track.optString("description", null), track.optString("trackType", null)));
            }
            // playlist is assigned last, so a failure anywhere above leaves the earlier one in
            // place.
            timestamp = json.getLong("timestamp");
            playlist = loaded;
        }

        private void write(Context context, String filename) throws IOException, JSONException
        {
            // Taken before writing but stored in timestamp only after the bytes are written, so a
            // failed save keeps the previous value.
            long now = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            // org.json's put with a null value removes the key, so null fields are left out and
            // read back as null by optString. A null id is left out the same way, and a later read
            // then fails on getString("id").
            json.put("id", playlist.id);
            json.put("title", playlist.title);
            json.put("author", playlist.author);
            json.put("imageUrl", playlist.imageUrl);
            json.put("description", playlist.description);
            json.put("category", playlist.category);
            json.put("timestamp", now);
            JSONArray tracks = new JSONArray();
            for (AudioItem item : playlist.tracks)
            {
                tracks.put(new JSONObject().put("title", item.title).put("fileName", item.fileName)
                        .put("description", item.description).put("trackType", item.trackType));
            }
            json.put("tracks", tracks);
            // Checked before openFileOutput, which truncates an existing file, so a cancelled save
            // leaves the old file whole. After this point the write is not interrupted.
            if (isCancelled())
            {
                throw new InterruptedIOException("cancelled");
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try
            {
                out.write(json.toString().getBytes("UTF-8"));
            }
            finally
            {
                out.close();
            }
            timestamp = now;
        }

        /**
         * Refuses only CANCELLED. DONE or FAILED go back to RUNNING, so one loader can be run
         * again.
         */
        private synchronized boolean start()
        {
            if (state == State.CANCELLED)
            {
                return false;
            }
            state = State.RUNNING;
            return true;
        }

        /**
         * Only RUNNING changes here, so a cancel that lands mid-run is kept.
         */
        private synchronized void finish()
        {
            if (state == State.RUNNING)
            {
                state = State.DONE;
            }
        }

        private synchronized void fail()
        {
            if (state == State.RUNNING)
            {
                state = State.FAILED;
            }
        }

        public boolean isCancelled()
        {
            return state == State.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == State.FAILED;
        }

        public boolean isPending()
        {
            return state == State.PENDING;
        }

        public boolean isRunning()
        {
            return state == State.RUNNING;
        }
    }

    /**
     * Builds a playlist from string arrays of files, titles, descriptions and track types, one
     * track per entry, with the metadata set on it. cancel() stops it.
     */
    public static class PlaylistExpander
    {
        /**
         * Copied into the playlist by build, so set them before calling it.
         */
        public String author;
        public String imageUrl;
        public String description;
        public String category;
        private final Playlist playlist;
        /**
         * Uses PlaylistLoader's states; FAILED never occurs here.
         */
        private volatile PlaylistLoader.State state = PlaylistLoader.State.PENDING;

        public PlaylistExpander(String id, String title)
        {
            playlist = new Playlist(id, title);
        }

        /**
         * Appends one track per entry of files, taking titles[i], descriptions[i] and
         * trackTypes[i], so those arrays must be at least as long as files. The state changes are
         * synchronized with cancel, so RUNNING or DONE never overwrites a cancel. Example: with 3
         * files and a cancel after the first is added, one track remains and the state is
         * CANCELLED. Repeated calls keep appending.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            synchronized (this)
            {
                if (isCancelled())
                {
                    return this;
                }
                state = PlaylistLoader.State.RUNNING;
            }
            // Cancellation is checked before each track, and tracks already added stay.
            for (int i = 0; i < files.length && !isCancelled(); i++)
            {
                playlist.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], trackTypes[i]));
            }
            synchronized (this)
            {
                if (!isCancelled())
                {
                    state = PlaylistLoader.State.DONE;
                }
            }
            return this;
        }

        /**
         * Returns the expander's own Playlist object with whatever tracks were added, even after a
         * cancel. Calling it again overwrites the metadata.
         */
        public Playlist build()
        {
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.category = category;
            return playlist;
        }

        public synchronized void cancel()
        {
            state = PlaylistLoader.State.CANCELLED;
        }

        public boolean isCancelled()
        {
            return state == PlaylistLoader.State.CANCELLED;
        }

        public boolean isPending()
        {
            return state == PlaylistLoader.State.PENDING;
        }

        public boolean isRunning()
        {
            return state == PlaylistLoader.State.RUNNING;
        }
    }
}
