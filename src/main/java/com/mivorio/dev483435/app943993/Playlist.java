/*
 * Keeps a fixed list of audio tracks with a movable current index, a repeat mode and an optional
 * shuffled play order, and moves through them with next and previous. PlaylistBuilder collects
 * tracks from parallel string arrays plus settings and then builds a Playlist. PlaylistExpander
 * fills a builder the same way but replaces each expandable entry with the episodes read from its
 * RSS feed. PlaylistLoader writes a Playlist to JSON in the app's private files and reads it back.
 * The loader and the expander keep volatile state flags that another thread can poll or set to
 * cancel the work.
 */
package com.mivorio.dev483435.app943993;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The tracks of one screen, with the current index, the play order and the repeat mode. The service
 * and the screen share one instance; the play order is built on demand when the order is SHUFFLE.
 */
public class Playlist
{
    public enum PlaybackOrder { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum AutoMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String folder;
    /**
     * Volatile so that a write on one thread is seen by reads on another without locking.
     */
    public volatile RepeatMode repeatMode = RepeatMode.OFF;
    public volatile PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
    public volatile AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /**
     * -1 means there is no current track, and getCurrentItem then returns null.
     */
    public volatile int currentIndex = -1;
    public int position;
    public boolean alphabetize, randomize, removeDuplicates;
    public String filter, sourceFile, sourceUrl, options;
    /**
     * Set to the build time by PlaylistBuilder, then stored in and restored from the JSON file.
     */
    long timestamp;

    private final List<AudioItem> items;
    /**
     * A permutation that maps play-order positions to track indexes; it is null until shuffle
     * runs, and volatile so step sees a whole new array once it is swapped in.
     */
    private volatile int[] order;

    Playlist(List<AudioItem> items)
    {
        // Copies the caller's list so later changes to it do not reach the playlist; the wrapper
        // makes any add or remove on items throw UnsupportedOperationException.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /**
     * True when one of the entries is of a kind the playlist manager expands in the background.
     */
    public static boolean isExpandable(Context context, int trackTypesRes, int trackFilesRes)
    {
        String[] types = context.getResources().getStringArray(trackTypesRes);
        String[] files = context.getResources().getStringArray(trackFilesRes);

        // Walks only as far as the shorter array; an expandable type with an empty file name does
        // not count.
        for (int i = 0; i < types.length && i < files.length; i++)
        {
            if (AudioItem.Type.parse(types[i], files[i]).isExpandable() && files[i].length() > 0)
                return true;
        }

        return false;
    }

    public static void checkConsistency()
    {
    }

    public int size()
    {
        return items.size();
    }

    public AudioItem getItem(int index)
    {
        // An out-of-range index, -1 included, gives null instead of an exception.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        // An invalid index is ignored and the current track stays as it was.
        if (isValidIndex(index))
            currentIndex = index;
    }

    public boolean isCurrentIndex(int index)
    {
        // With no current track (-1) this is false for every index.
        return index == currentIndex && isValidIndex(index);
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public int indexOf(AudioItem item)
    {
        return items.indexOf(item);
    }

    public int indexOf(String uri)
    {
        // A null uri returns -1 at once; when the same uri appears twice, the first match wins.
        for (int i = 0; uri != null && i < items.size(); i++)
        {
            if (uri.equals(items.get(i).uri))
                return i;
        }

        return -1;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public boolean isSamePlaylist(Playlist other)
    {
        // A null-safe comparison of id and name only; the tracks are not compared.
        return other != null && equal(id, other.id) && equal(name, other.name);
    }

    public boolean isSameObject(Playlist other)
    {
        return other == this;
    }

    /**
     * True when both share their track storage, so shuffling one has reordered the other.
     */
    public boolean hasSameContents(Playlist other)
    {
        // Compares the list references, not the tracks one by one.
        return other != null && other.items == items;
    }

    /**
     * Builds a new random play order that starts at the current track, so the current track stays
     * current.
     */
    public void shuffle()
    {
        int[] shuffled = new int[items.size()];
        Random random = new Random();

        // Inside-out Fisher–Yates: each step puts i at a random slot j in 0..i and moves that
        // slot's old value to slot i, which gives a uniform permutation of 0..n-1.
        for (int i = 0; i < shuffled.length; i++)
        {
            int j = random.nextInt(i + 1);
            shuffled[i] = shuffled[j];
            shuffled[j] = i;
        }

        // Example: three tracks, current 2, shuffled [1,2,0]; 2 is found at position 1, and the
        // swap gives [2,1,0], so stepping forward from track 2 goes to 1 and then 0. With no
        // current track positionOf returns -1 and the order stays as drawn.
        int current = positionOf(shuffled, currentIndex);

        if (current > 0)
        {
            shuffled[current] = shuffled[0];
            shuffled[0] = currentIndex;
        }

        // Assigned only once complete, so a reader never sees a half-built array.
        order = shuffled;
    }

    /**
     * Moves to the next track in play order. A completed track repeats under ONE_TRACK; the end of
     * the list wraps only under ALL_TRACKS. Returns false when there is no next track.
     */
    public boolean next(AdvanceReason reason)
    {
        // A manual skip always moves on, even under ONE_TRACK; an automatic advance with no valid
        // current track falls through to step, which starts at position 0.
        if (reason != AdvanceReason.MANUAL && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;

        return step(1);
    }

    public boolean previous()
    {
        return step(-1);
    }

    private boolean step(int direction)
    {
        int n = items.size();

        if (n == 0)
            return false;

        int[] shuffled = playOrder();
        // In sequential mode positionOf returns the index itself, so position and index coincide.
        // Without a valid current track the move lands on position 0 in either direction.
        int pos = isValidIndex(currentIndex) ? positionOf(shuffled, currentIndex) + direction : 0;

        if (pos < 0 || pos >= n)
        {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;

            // Wraps around: with five tracks, -1 becomes 4 and 5 becomes 0.
            pos = (pos + n) % n;
        }

        // Turns the play-order position back into a track index.
        currentIndex = shuffled != null ? shuffled[pos] : pos;
        return true;
    }

    private int[] playOrder()
    {
        if (playbackOrder != PlaybackOrder.SHUFFLE)
            return null;

        // Built lazily the first time SHUFFLE needs it, and rebuilt when its length no longer
        // matches the track count; switching back to SEQUENTIAL keeps the old order for later use.
        if (order == null || order.length != items.size())
            shuffle();

        return order;
    }

    private static int positionOf(int[] shuffled, int index)
    {
        for (int i = 0; shuffled != null && i < shuffled.length; i++)
        {
            if (shuffled[i] == index)
                return i;
        }

        // A null array stands for sequential order, where position equals index; in a shuffled
        // order, -1 means the index is absent.
        return shuffled != null ? -1 : index;
    }

    private static boolean equal(String a, String b)
    {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Reads and writes a playlist as JSON in the app's files folder.
     */
    public static class PlaylistLoader
    {
        public enum LoaderState { PENDING, READING, WRITING, FINISHED, FAILED, CANCELLED }

        /**
         * begin changes it only from PENDING and end only from READING or WRITING, so a finished,
         * failed or cancelled loader is not moved again by a later load or save.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader()
        {
        }

        public PlaylistLoader(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public void load(Context context, String fileName) throws IOException
        {
            // Only a PENDING loader moves to READING; a cancel set beforehand stays in place and
            // stops the read at its first chunk.
            begin(LoaderState.READING);
            StringBuilder text = new StringBuilder();

            try (Reader in = new InputStreamReader(context.openFileInput(fileName), "UTF-8"))
            {
                char[] buffer = new char[4096];

                for (int n; (n = in.read(buffer)) != -1; )
                {
                    // Returns with the playlist unchanged; the state stays CANCELLED because end
                    // only changes a running state.
                    if (isCancelled())
                        return;

                    text.append(buffer, 0, n);
                }

                JSONObject json = new JSONObject(text.toString());
                // getLong throws JSONException when the key is missing, so a file without a
                // timestamp counts as unreadable.
                timestamp = json.getLong("timestamp");
                playlist = fromJson(json);
                end(LoaderState.FINISHED);
            }
            catch (JSONException | IllegalArgumentException e)
            {
                // Missing keys and unknown enum names (valueOf throws IllegalArgumentException)
                // are logged and marked FAILED instead of thrown; an IOException from reading
                // still reaches the caller.
                Log.w("PlaylistLoader", "Unreadable playlist " + fileName, e);
                end(LoaderState.FAILED);
            }
            finally
            {
                // Covers the exits that skip end: an IOException from opening or reading leaves
                // the state at READING, and this turns it into FAILED; after FINISHED or CANCELLED
                // it changes nothing.
                end(LoaderState.FAILED);
            }
        }

        /**
         * Writes to a temporary file and renames it, so a cancelled or failed save leaves the
         * previous file whole.
         */
        public void save(Context context, String fileName) throws IOException
        {
            begin(LoaderState.WRITING);
            // The temporary file sits next to the target, so the rename stays within the files
            // folder.
            File tmp = new File(context.getFilesDir(), fileName + ".tmp");

            try
            {
                try (Writer out = new OutputStreamWriter(new FileOutputStream(tmp), "UTF-8"))
                {
                    out.write(toJson(playlist).toString());
                }
                catch (JSONException e)
                {
                    // A JSON failure reaches the caller as an IOException, so save throws only one
                    // kind of error.
                    throw new IOException(e);
                }

                // renameTo reports failure by returning false rather than by throwing.
                if (!tmp.renameTo(context.getFileStreamPath(fileName)))
                    throw new IOException("Cannot replace " + fileName);

                end(LoaderState.FINISHED);
            }
            finally
            {
                // Marks a save that threw as FAILED; the delete removes a temporary file left by a
                // failed write or rename, and after a successful rename there is nothing left to
                // delete.
                end(LoaderState.FAILED);
                tmp.delete();
            }
        }

        public Playlist createPlaylist(Context context)
        {
            // Null for a loader made without a playlist until a load has read one.
            return playlist;
        }

        public boolean isCancelled()
        {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed()
        {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning()
        {
            return state == LoaderState.READING || state == LoaderState.WRITING;
        }

        public boolean isPending()
        {
            return state == LoaderState.PENDING;
        }

        /**
         * Synchronized so the check and the change happen as one step against end running on
         * another thread.
         */
        private synchronized void begin(LoaderState running)
        {
            if (state == LoaderState.PENDING)
                state = running;
        }

        private synchronized void end(LoaderState result)
        {
            // Only a running load or save is settled, so the FAILED from a finally block does not
            // overwrite FINISHED, and a cancel stays in place.
            if (isRunning())
                state = result;
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException
        {
            JSONArray items = new JSONArray();

            for (AudioItem item : playlist.items)
            {
                // Android's JSONObject.put drops the key for a null value, so missing fields are
                // left out of the file and read back as null through optString with a null
                // fallback.
                items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                        .put("description", item.description).put("type", item.type.name())
                        .put("artist", item.artist).put("album", item.album).put("year", item.year));
            }

            // The type and the enum settings are stored by name() so valueOf can read them back;
            // currentIndex and position are saved as they stand.
            return new JSONObject().put("id", playlist.id).put("name", playlist.name).put("folder", playlist.folder)
                    .put("repeatMode", playlist.repeatMode.name()).put("playbackOrder", playlist.playbackOrder.name())
                    .put("currentIndex", playlist.currentIndex).put("position", playlist.position)
                    .put("timestamp", playlist.timestamp).put("items", items);
        }

        private static Playlist fromJson(JSONObject json) throws JSONException
        {
            JSONArray array = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();

            for (int i = 0; i < array.length(); i++)
            {
                JSONObject entry = array.getJSONObject(i);
                // uri and type are required and throw JSONException when missing; an unknown type
                // name throws IllegalArgumentException from valueOf.
                AudioItem item = new AudioItem(entry.getString("uri"), entry.optString("title", null),
                        entry.optString("description", null), AudioItem.Type.valueOf(entry.getString("type")));
                item.artist = entry.optString("artist", null);
                item.album = entry.optString("album", null);
                item.year = entry.optString("year", null);
                items.add(item);
            }

            Playlist playlist = new Playlist(items);
            playlist.id = json.optString("id", null);
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", null);
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.playbackOrder = PlaybackOrder.valueOf(json.getString("playbackOrder"));
            // Assigned directly instead of through setCurrentIndex, so the saved value is kept
            // without a range check.
            playlist.currentIndex = json.getInt("currentIndex");
            playlist.position = json.getInt("position");
            playlist.timestamp = json.getLong("timestamp");
            return playlist;
        }
    }

    /**
     * Turns the four parallel track arrays into a playlist, replacing each podcast entry by the
     * episodes of its feed.
     */
    public static class PlaylistExpander
    {
        /**
         * Takes the first run of exactly four digits that stands as its own word; in a pubDate
         * that is the year, and a date without one gives a null year.
         */
        private static final Pattern YEAR = Pattern.compile("\\b(\\d{4})\\b");

        public int currentIndex = -1;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public int position;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public boolean alphabetize, randomize, removeDuplicates;
        public String filter, folder, sourceFile, sourceUrl, options;

        private final String id;
        private final String name;
        private volatile boolean cancelled;
        private volatile boolean started;
        private volatile boolean finished;

        public PlaylistExpander(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        /**
         * Returns a builder rather than a playlist; when cancelled, the builder keeps the tracks
         * gathered so far.
         */
        public PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            started = true;
            PlaylistBuilder builder = new PlaylistBuilder(null);
            builder.id = id;
            builder.path = name;
            builder.folder = folder;
            builder.playbackOrder = playbackOrder;
            builder.repeatMode = repeatMode;
            builder.currentIndex = currentIndex;
            builder.position = position;
            // Lets build copy this expander's filter and source settings onto the playlist.
            builder.expander = this;

            for (int i = 0; i < files.length && !cancelled; i++)
            {
                // at pads a short type array with ""; add pads titles and descriptions the same
                // way.
                AudioItem.Type type = AudioItem.Type.parse(PlaylistBuilder.at(trackTypes, i), files[i]);

                if (type.isExpandable())
                    addEpisodes(builder, files[i]);
                else
                    builder.add(files, titles, descriptions, trackTypes, i);
            }

            // Set even after a cancel, so isRunning turns false either way.
            finished = true;
            return builder;
        }

        private void addEpisodes(PlaylistBuilder builder, String feedUrl)
        {
            HttpURLConnection connection = null;

            try
            {
                connection = (HttpURLConnection) new URL(feedUrl).openConnection();
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(15000);

                try (InputStream in = connection.getInputStream())
                {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(in, null);
                    AudioItem item = null;
                    String album = null;

                    // cancelled is also checked on every parser event, so a long feed stops
                    // quickly.
                    for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next())
                    {
                        // getName is null for text events, and null matches none of the tag tests
                        // below.
                        String tag = parser.getName();

                        // Each new item takes as its album the channel title read before the first
                        // item.
                        if (event == XmlPullParser.START_TAG && "item".equals(tag))
                        {
                            item = new AudioItem(null, null, null, AudioItem.Type.REMOTE_FILE);
                            item.album = album;
                        }
                        else if (event == XmlPullParser.START_TAG && "enclosure".equals(tag) && item != null)
                            item.uri = parser.getAttributeValue(null, "url");
                        else if (event == XmlPullParser.START_TAG && "title".equals(tag))
                        {
                            // nextText reads the element's text and moves to its end tag. Outside
                            // an item only the first title is kept, so later titles outside items
                            // do not replace the album.
                            String text = parser.nextText().trim();

                            if (item != null)
                                item.title = text;
                            else if (album == null)
                                album = text;
                        }
                        else if (event == XmlPullParser.START_TAG && item != null && "description".equals(tag))
                            item.description = parser.nextText().trim();
                        else if (event == XmlPullParser.START_TAG && item != null && "author".equals(tag))
                            item.artist = parser.nextText().trim();
                        else if (event == XmlPullParser.START_TAG && item != null && "pubDate".equals(tag))
                        {
                            Matcher m = YEAR.matcher(parser.nextText());
                            item.year = m.find() ? m.group(1) : null;
                        }
                        else if (event == XmlPullParser.END_TAG && "item".equals(tag) && item != null)
                        {
                            // An episode without an enclosure url has nothing to play and is
                            // dropped; adding happens only at the end tag, so an item cut short by
                            // an error is never added.
                            if (item.uri != null)
                                builder.items.add(item);

                            item = null;
                        }
                    }
                }
            }
            catch (Exception e)
            {
                // Any network or parse failure is logged and skips only this feed; episodes
                // already added stay, and the remaining entries are still expanded.
                Log.w("PlaylistExpander", "Cannot read feed " + feedUrl, e);
            }
            finally
            {
                if (connection != null)
                    connection.disconnect();
            }
        }

        public void cancel()
        {
            // Checked between entries and between feed parser events; the expander then returns
            // the builder it has so far.
            cancelled = true;
        }

        public boolean isCancelled()
        {
            return cancelled;
        }

        public boolean isRunning()
        {
            return started && !finished;
        }

        public boolean isPending()
        {
            return !started;
        }
    }

    /**
     * Collects the settings and tracks of a new playlist.
     */
    public static class PlaylistBuilder
    {
        public String path;
        public AutoMode autoMode = AutoMode.AUTOMATIC;
        public PlaybackOrder playbackOrder = PlaybackOrder.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;
        String folder;
        int currentIndex = -1;
        int position;
        PlaylistExpander expander;
        final List<AudioItem> items = new ArrayList<>();

        public PlaylistBuilder(Context context)
        {
        }

        public PlaylistBuilder addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes)
        {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesRes);
            String[] titles = res.getStringArray(titlesRes);
            String[] descriptions = res.getStringArray(descriptionsRes);
            String[] types = res.getStringArray(typesRes);

            // The files array sets the count; missing titles, descriptions or types become "".
            for (int i = 0; i < files.length; i++)
                add(files, titles, descriptions, types, i);

            return this;
        }

        void add(String[] files, String[] titles, String[] descriptions, String[] types, int i)
        {
            items.add(new AudioItem(files[i], at(titles, i), at(descriptions, i), AudioItem.Type.parse(at(types, i), files[i])));
        }

        static String at(String[] values, int i)
        {
            // Gives an empty string, not null, for a null array or an index past the end.
            return values != null && i < values.length ? values[i] : "";
        }

        /**
         * The asset folder is the first segment of the path unless one was given.
         */
        public Playlist build()
        {
            Playlist playlist = new Playlist(items);
            playlist.id = id;
            playlist.name = path;
            // Example: path "music/rock/list" with no folder gives "music"; a null path or one
            // without a slash leaves folder null; a folder that was given always wins.
            playlist.folder = folder != null || path == null || !path.contains("/") ? folder : path.substring(0, path.indexOf('/'));
            playlist.repeatMode = repeatMode;
            playlist.playbackOrder = playbackOrder;
            playlist.position = position;
            playlist.timestamp = System.currentTimeMillis();
            // Goes through setCurrentIndex, so an index outside the collected tracks leaves -1.
            playlist.setCurrentIndex(currentIndex);

            // Only a builder made by PlaylistExpander carries these settings; otherwise the
            // playlist keeps its defaults.
            if (expander != null)
            {
                playlist.alphabetize = expander.alphabetize;
                playlist.randomize = expander.randomize;
                playlist.removeDuplicates = expander.removeDuplicates;
                playlist.filter = expander.filter;
                playlist.sourceFile = expander.sourceFile;
                playlist.sourceUrl = expander.sourceUrl;
                playlist.options = expander.options;
            }

            return playlist;
        }
    }
}
