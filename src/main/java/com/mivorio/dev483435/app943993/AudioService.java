/*
 * Runs one MediaPlayer at a time for the held playlist. onStartCommand maps action intents to
 * play, pause, stop, next and previous. play builds a player whose asynchronous prepare ends in
 * onPrepared, which seeks to the resume position and starts. Every state change goes through
 * setState, which copies it into the playlist, moves the service in or out of the foreground and
 * broadcasts it. A PLAY for a playlist the service does not hold fires the caller's load intent
 * and waits until a playlist manager reports the list through the static callbacks, which are
 * posted to the main thread. Remote tracks keep their position in the cache map registered under
 * CACHE_FILE.
 */
package com.mivorio.dev483435.app943993;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of a playlist: assets, remote files (from the audio cache when downloaded) and
 * live streams. Screens bind to it and send it the actions below; it reports through local
 * broadcasts and runs in the foreground while a track is loaded.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "com.mivorio.dev483435.app943993.";
    static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
    static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
    static final String ACTION_STOP = PREFIX + "audio.action.STOP";
    static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
    static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
    static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
    static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";
    static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
    static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
    static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
    static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    static final String BROADCAST_PAUSED = PREFIX + "broadcast.PAUSED";
    static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
    static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
    static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
    static final String EXTRA_STATE = PREFIX + "extra.STATE";
    static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
    static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
    static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "extra.AUDIO_ITEM";
    static final String CACHE_FILE = "audio_cache.dat";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 504001;

    /**
     * Set in onCreate and cleared in onDestroy so that the static playlist callbacks can reach the
     * running service. It is volatile because those callbacks run on worker threads.
     */
    private static volatile AudioService instance;

    /**
     * Milliseconds to seek to on the next prepare. A value above 0 wins over the cached position,
     * and onPrepared resets it to 0.
     */
    public int startPosition;
    private boolean autoResume = true;
    private Playlist playlist;
    private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean streaming;
    /**
     * Id of the playlist a PLAY is waiting for, with pendingTrackIndex as the track to start once
     * the list arrives. It is null when nothing is waiting.
     */
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private Handler handler;
    private LocalBroadcastManager broadcastManager;

    /**
     * Called on a playlist manager's worker when a saved playlist was loaded. A playback waiting for
     * that playlist starts; a held playlist with the same identity is replaced by the new object.
     */
    static void onPlaylistLoaded(final Playlist loaded)
    {
        // Read once into a local, so a concurrent onDestroy cannot clear it between the null check
        // and the post.
        final AudioService service = instance;

        if (service != null && loaded != null)
        {
            // Posted to the main looper, so the playlist and pending fields are changed on the
            // same thread as onStartCommand.
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    service.adoptLoaded(loaded);
                }
            });
        }
    }

    /**
     * Called on a playlist manager's worker with the expanded playlist: a playback still waiting
     * for the saved copy of it is dropped, since its index is for the old list, and a held
     * playlist with the same identity is replaced by the expanded one.
     */
    static void onPlaylistExpanded(final Playlist expanded)
    {
        final AudioService service = instance;

        if (service != null && expanded != null)
        {
            service.handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Only the id is compared here. An expanded list with a different id still
                    // goes through adoptLoaded, which swaps it in if it is the same playlist as
                    // the one held.
                    if (expanded.id != null && expanded.id.equals(service.pendingPlaylistId))
                        service.pendingPlaylistId = null;
                    else
                        service.adoptLoaded(expanded);
                }
            });
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        handler = new Handler(Looper.getMainLooper());
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Notification channels exist only from Android 8.0. Low importance keeps the playback
        // notification silent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, getString(R.string.audio_service_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        instance = this;
    }

    @Override
    public void onDestroy()
    {
        // Clears the static reference only while it still points at this object, so a newer
        // instance is not lost.
        if (instance == this)
            instance = null;

        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // A new binder wrapping this service is made for each bind. Screens then call the public
        // methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A null intent gives a null action, which matches no branch.
        String action = intent != null ? intent.getAction() : null;

        if (ACTION_PLAY.equals(action))
        {
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

            // The load path is taken only when the caller gave both an id and a load intent and
            // the held playlist is missing or different. Otherwise the held list is used: PLAY
            // with index 3 for the same id simply calls play(3).
            if (playlistId != null && loadIntent != null && (playlist == null || !playlistId.equals(playlist.id)))
            {
                pendingPlaylistId = playlistId;
                pendingTrackIndex = index;

                try
                {
                    // The load runs elsewhere, and the reply comes back through onPlaylistLoaded,
                    // which plays pendingTrackIndex.
                    loadIntent.send();
                }
                catch (PendingIntent.CanceledException e)
                {
                    // A cancelled intent will never deliver the list, so the wait is dropped and
                    // the caller is told.
                    pendingPlaylistId = null;
                    broadcastError(getString(R.string.audio_service_no_playlist));
                }
            }
            else
            {
                play(index);
            }
        }
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_NEXT.equals(action))
            advance(Playlist.AdvanceReason.MANUAL);
        else if (ACTION_PREVIOUS.equals(action))
        {
            // previous() moves the playlist's current index, and that track is played only when it
            // reports a move.
            if (playlist != null && playlist.previous())
                play(playlist.getCurrentIndex());
        }
        else if (ACTION_PAUSE_IF_PLAYING.equals(action))
        {
            if (state == PlaybackState.Playing)
            {
                // Captured so the PAUSED broadcast carries the paused track. A sender can pass it
                // back with PLAY_IF_PAUSED, which resumes only if that same track is still paused.
                AudioItem item = currentItem;
                pause();
                Intent paused = new Intent(BROADCAST_PAUSED);
                paused.putExtra(EXTRA_AUDIO_ITEM, item);
                broadcastManager.sendBroadcast(paused);
            }
            else if (state == PlaybackState.Stopped)
            {
                // With nothing loaded, only this start is ended. stopSelf(startId) keeps the
                // service running if a newer start has arrived.
                stopSelf(startId);
            }
        }
        else if (ACTION_PLAY_IF_PAUSED.equals(action))
        {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);

            // Matching by uri stops a request from resuming a track that has since been replaced.
            if (state == PlaybackState.Paused && AudioItem.areSame(currentItem, item))
                resume();
        }

        // The system does not restart the service after killing it.
        return START_NOT_STICKY;
    }

    public String getPlayAction()
    {
        return ACTION_PLAY;
    }

    public String getPauseAction()
    {
        return ACTION_PAUSE;
    }

    public String getStopAction()
    {
        return ACTION_STOP;
    }

    public String getNextAction()
    {
        return ACTION_NEXT;
    }

    public String getPreviousAction()
    {
        return ACTION_PREVIOUS;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Holds the playlist without playing it; the screen and the service then share the object.
     */
    public void setPlaylist(Playlist playlist)
    {
        // The playlist's repeat mode is copied so that getRepeatMode and setRepeatMode stay in
        // step. The current player state is pushed into the playlist.
        this.playlist = playlist;

        if (playlist != null)
        {
            repeatMode = playlist.repeatMode;
            playlist.playerState = state;
        }
    }

    /**
     * With auto-resume off, the next track played starts at startPosition instead of the position
     * saved in the audio cache; playing a track turns it back on.
     */
    public void setAutoResume(boolean autoResume)
    {
        this.autoResume = autoResume;
    }

    public PlaybackState getState()
    {
        return state;
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public boolean isPlaying()
    {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused()
    {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped()
    {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared()
    {
        return state == PlaybackState.Playing || state == PlaybackState.Paused;
    }

    public boolean isStreaming()
    {
        // streaming keeps its value from the last track, so it counts only while a track is
        // loaded.
        return state != PlaybackState.Stopped && streaming;
    }

    public int getCurrentPosition()
    {
        // Returns -1 while preparing or stopped, because the player is not asked for its position
        // then.
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        // Live streams also report -1, since they have no fixed length.
        return isPrepared() && !currentItem.type.isLiveStream() ? player.getDuration() : -1;
    }

    public String getNowPlayingText()
    {
        if (currentItem == null || state == PlaybackState.Stopped)
            return getString(R.string.no_track);

        // Falls back on the uri when the title is null or empty.
        return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
    }

    public void seekTo(int position)
    {
        // The position is broadcast even when no prepared player can seek.
        if (isPrepared())
            player.seekTo(position);

        Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
        intent.putExtra(EXTRA_SEEK_POSITION, position);
        broadcastManager.sendBroadcast(intent);
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        // Kept here as well as in the playlist, so the mode survives while no playlist is held.
        this.repeatMode = repeatMode;

        if (playlist != null)
            playlist.repeatMode = repeatMode;
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        // The playlist's own mode wins while one is held.
        return playlist != null ? playlist.repeatMode : repeatMode;
    }

    public Playlist.PlaybackOrder getPlaybackOrder()
    {
        return playlist != null ? playlist.playbackOrder : Playlist.PlaybackOrder.SEQUENTIAL;
    }

    private void adoptLoaded(Playlist loaded)
    {
        // This is the playlist a PLAY was waiting for: adopt it and play the remembered index.
        if (loaded.id != null && loaded.id.equals(pendingPlaylistId))
        {
            pendingPlaylistId = null;
            setPlaylist(loaded);
            play(pendingTrackIndex);
        }
        else if (playlist != null && playlist != loaded && playlist.isSamePlaylist(loaded))
        {
            // Same playlist in a new object: the playing track stays current by finding its uri in
            // the new list. If the track is gone, the loaded list keeps its own index.
            if (currentItem != null && loaded.indexOf(currentItem.uri) != -1)
                loaded.setCurrentIndex(loaded.indexOf(currentItem.uri));

            setPlaylist(loaded);
        }
    }

    /**
     * Plays the track at index of the held playlist (its current track for an invalid index). The
     * track already loaded keeps playing, or resumes when paused.
     */
    private void play(int index)
    {
        if (playlist == null || playlist.size() == 0)
        {
            broadcastError(getString(R.string.audio_service_no_playlist));
            return;
        }

        // An invalid index, such as -1 from a PLAY without EXTRA_TRACK_INDEX, falls back on the
        // current index, or on 0 when that is invalid too.
        if (!playlist.isValidIndex(index))
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;

        AudioItem item = playlist.getItem(index);
        playlist.setCurrentIndex(index);

        // Same uri with a loaded player means no reload: a preparing or playing track is left as
        // it is.
        if (AudioItem.areSame(item, currentItem) && state != PlaybackState.Stopped)
        {
            if (state == PlaybackState.Paused)
                resume();

            return;
        }

        // The outgoing track's position is saved first, because saveProgress reads it from the
        // player that is released next.
        saveProgress(false);
        releasePlayer();
        currentItem = item;
        // onPrepared and onCompletion compare their argument with this field, so they ignore
        // callbacks from an older, released player.
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try
        {
            if (item.isAsset())
            {
                String folder = playlist.folder;
                // Asset uris are relative to the playlist's folder, or to the asset root when
                // there is no folder. Example: folder "music" and uri "a.mp3" open "music/a.mp3".
                AssetFileDescriptor afd = getAssets().openFd(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                streaming = false;
            }
            else
            {
                // Live streams always stream. Other remote tracks play the cached download when
                // RemoteInfoTask names one, and stream from the uri when it returns null.
                String cached = item.type.isLiveStream() ? null : RemoteInfoTask.getCachedFile(item.uri);
                streaming = cached == null;
                player.setDataSource(streaming ? item.uri : cached);
            }

            // Preparing is set before prepareAsync, so the notification and broadcasts go out
            // before onPrepared can run.
            setState(PlaybackState.Preparing);
            sendTrackBroadcasts();
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e)
        {
            // A bad path or missing asset ends here: the track is dropped and playback stops
            // without moving to the next track.
            Log.w("AudioService", "Cannot play " + item.uri, e);
            releasePlayer();
            setState(PlaybackState.Stopped);
            broadcastError(getString(R.string.audio_service_cannot_play, item.title));
        }
    }

    /**
     * Remote files keep their playback position in the audio cache, so they resume where they
     * were left.
     */
    private void saveProgress(boolean finished)
    {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);

        // Only prepared, non-live tracks that already have a cache entry are saved. setProgress
        // would create a missing entry, so the hasItem check keeps assets out of the cache.
        // finished stores 0.
        if (isPrepared() && player != null && currentItem != null && map != null && !currentItem.type.isLiveStream() && map.hasItem(currentItem.uri))
            map.setProgress(currentItem.uri, finished ? 0 : player.getCurrentPosition());
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        // A callback from a player already replaced by a newer play is dropped.
        if (mp != player)
            return;

        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILE);
        // A startPosition above 0 wins. With auto-resume off or no cache entry, startPosition is
        // used, 0 by default. Otherwise the cached progress is used. Example: startPosition 0,
        // auto-resume on and cached 42000 seeks to 42000.
        int position = startPosition > 0 || !autoResume || map == null || !map.hasItem(currentItem.uri) ? startPosition : map.getItem(currentItem.uri).progress;

        if (position > 0)
            player.seekTo(position);

        // Both are one-shot settings for this prepare and are reset for the next track.
        startPosition = 0;
        autoResume = true;
        player.start();
        setState(PlaybackState.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        if (mp == player)
        {
            // Stores 0 so that a finished track starts from the beginning next time.
            saveProgress(true);
            advance(Playlist.AdvanceReason.COMPLETED);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Kept before stop clears currentItem, so the message can still name the track.
        AudioItem item = currentItem;
        releasePlayer();
        stop();
        broadcastError(getString(R.string.audio_service_cannot_play, item != null ? item.title : ""));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void advance(Playlist.AdvanceReason reason)
    {
        if (playlist == null)
            return;

        if (playlist.next(reason))
        {
            // Clearing currentItem makes play reload even when next lands on the same track, as
            // with repeating one track. A manual next onto the same track leaves it playing.
            if (reason == Playlist.AdvanceReason.COMPLETED)
                currentItem = null;

            play(playlist.getCurrentIndex());
        }
        else if (reason == Playlist.AdvanceReason.COMPLETED)
        {
            // A completed track at the end of the list stops the service, while a manual next past
            // the end does nothing.
            stop();
        }
    }

    private void pause()
    {
        // Pausing applies only while playing, so a track that is still preparing is not paused.
        if (state == PlaybackState.Playing)
        {
            saveProgress(false);
            player.pause();
            setState(PlaybackState.Paused);
        }
    }

    private void resume()
    {
        // Every caller first checks for Paused, so the player exists here.
        player.start();
        setState(PlaybackState.Playing);
    }

    private void stop()
    {
        saveProgress(false);
        releasePlayer();
        currentItem = null;
        setState(PlaybackState.Stopped);
        // A stopped service still lives on while screens are bound to it.
        stopSelf();
    }

    private void releasePlayer()
    {
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void setState(PlaybackState newState)
    {
        state = newState;

        if (playlist != null)
            playlist.playerState = newState;

        // Stopped removes the notification. Every other state re-posts it, which refreshes its
        // title and ongoing flag.
        if (newState == PlaybackState.Stopped)
            stopForeground(true);
        else
            startForeground(NOTIFICATION_ID, buildNotification());

        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, newState.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, 0);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendTrackBroadcasts()
    {
        Intent text = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        // The text is built after the state is set, so getNowPlayingText no longer returns the
        // no-track text.
        text.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
        broadcastManager.sendBroadcast(text);
        broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
    }

    private void broadcastError(String message)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        // Errors are broadcast only, and the playback state is left to the caller.
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The notification reopens the screen that owns the playlist (its id is the screen's class name).
     */
    private Notification buildNotification()
    {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setOngoing(state != PlaybackState.Paused)
                .setShowWhen(false);

        try
        {
            // The playlist id names the screen's class. A null playlist or an unknown class ends
            // in the catch, and the notification is built with no tap action.
            Intent open = new Intent(this, Class.forName(playlist.id));
            open.putExtra("fromNotification", true);
            open.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // FLAG_IMMUTABLE is added from Android 6.0. FLAG_UPDATE_CURRENT replaces the extras of
            // an earlier pending intent with request code 0.
            builder.setContentIntent(PendingIntent.getActivity(this, 0, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0)));
        }
        catch (ClassNotFoundException | RuntimeException e)
        {
            Log.w("AudioService", "No screen for playlist " + (playlist != null ? playlist.id : null));
        }

        return builder.build();
    }
}
