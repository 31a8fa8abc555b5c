/*
 * Runs a radio track list screen: it shows a playlist in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloads, and drives playback by sending action intents
 * to the bound service. The list is built from resource arrays in onCreate or comes from
 * Radio86949_PlaylistManager, whose broadcasts PlaylistManagerReceiver turns into a new playlist
 * that is handed to the service. AudioServiceReceiver turns the service's state broadcasts into
 * title, time, button and blink updates, but only for this list. Bindings and receivers are made
 * in onStart and released in onStop, and the playlist, audioService and audioCache fields are
 * shared by all these paths.
 */
package com.mivorio.dev137436.app441988;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Passes itself as the button click listener and, in refreshPlaylistView, as both the track click
 * listener and the track menu listener of PlaylistAdapter, so row taps land in onTrackSelected and
 * row menus in onCreateTrackMenu.
 */
public class Radio86949 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.TrackClickListener,
        PlaylistAdapter.TrackMenuListener {

    /**
     * Managed dialog ids: DIALOG_RETRIEVE_TRACK_INFO is a progress dialog whose preparation starts
     * the metadata lookup, and showTrackInfo later replaces it with DIALOG_TRACK_INFO_ID, which
     * displays the collected fields.
     */
    static final int DIALOG_TRACK_INFO_ID = 2;
    static final int DIALOG_RETRIEVE_TRACK_INFO = 3;

    /**
     * Context menu group ids. onCreateTrackMenu puts the action in the group id and the track
     * position in the item id, and onContextItemSelected switches on the group; of these groups,
     * onCreateTrackMenu adds only ringtone, notification, alarm, share and track info.
     */
    private static final int CONTEXT_SET_RINGTONE = 1;
    private static final int CONTEXT_SET_NOTIFICATION = 2;
    private static final int CONTEXT_SET_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    private static final int CONTEXT_SHOW_TRACK_INFO = 6;
    private static final int CONTEXT_QUEUE_AND_PLAY = 11;
    private static final int CONTEXT_QUEUE_ONLY = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_PLAY_TRACK = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESTART = 18;
    private static final int CONTEXT_DELETE_CACHED_COPY = 19;

    /**
     * Codes 1 to 3 serve both as pendingRequestCode values and as runtime permission request
     * codes, so onRequestPermissionsResult can map a result back to a sound type; 50 only marks
     * the return from the system write-settings screen in onActivityResult.
     */
    private static final int REQUEST_ACTION_RINGTONE_SET = 1;
    private static final int REQUEST_ACTION_NOTIFICATION_SOUND_SET = 2;
    private static final int REQUEST_ACTION_ALARM_SOUND_SET = 3;
    private static final int REQUEST_ACTION_MANAGE_WRITE_SETTINGS = 50;

    private static boolean firstRun = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static MivorioActivity.NavigationHelper appHelper =
            new MivorioActivity.NavigationHelper();

    private int controlsBackgroundColor;
    private String statusText;
    /**
     * Set by playbackConnection and set to null only in onDestroy, so after onStop it still holds
     * the last bound service until a new connection replaces it. Each play action checks it for
     * null because it stays null until the first bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection; CacheSyncTask reads it, together with playlist and audioService,
     * from its background thread.
     */
    private AudioCacheService audioCache;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * A new task is started on each cache connection, and onStop cancels it.
     */
    private CacheSyncTask syncTask;
    private View trackInfoView;
    /**
     * Track info dialog state: showTrackInfo fills it, onPrepareDialog reads it, and it is written
     * to the instance state so an open dialog shows the same text after recreation.
     */
    int scrollY;
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info lookup is pending. It is set before DIALOG_RETRIEVE_TRACK_INFO is shown and
     * cleared by showTrackInfo, by a cancelled progress dialog or by onDestroy. It is saved as
     * GettingTrackInfo so a restored progress dialog can restart the lookup.
     */
    AudioItem pendingItem;
    /**
     * The running lookup (MediaResolver, AssetInfoTask or HttpInfoTask), kept so the progress
     * dialog's cancel and onDestroy can cancel it.
     */
    TrackInfoLoader infoTask;
    /**
     * A live stream with this URI gets no MediaResolver lookup; its track info dialog opens at
     * once without stream metadata.
     */
    volatile String lastBadPageUri;
    /**
     * Decided in onCreate from Playlist.isExpandable. When true, the list comes from the playlist
     * manager, onStop saves it to file, and onRestart may reload or expand it.
     */
    private boolean playlistExpandable;
    /**
     * When true, whichever of refreshPlaylistView and onServiceConnected first has both a list and
     * the service starts track 0 and clears the flag; onCreate clears it.
     */
    private boolean resumePending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * refreshItem is the toolbar refresh action, or null while the menu is not built or no refresh
     * is wanted. refreshSpinning remembers a spinner request made without a menu item so
     * onCreateOptionsMenu can replay it, and refreshNeeded decides whether the refresh item stays
     * in the menu.
     */
    private MenuItem refreshItem;
    private boolean refreshSpinning;
    private boolean refreshNeeded;
    /**
     * True from showTrackInfo until the info dialog is dismissed; onPrepareDialog fills the dialog
     * only while it is set.
     */
    boolean showingTrackInfo;
    /**
     * The screen's list. onServiceConnected may swap it for the service's own matching instance so
     * both share the current index and modes, and PlaylistManagerReceiver replaces it on each load
     * or expansion.
     */
    private Playlist playlist;
    private CacheHelper cacheHelper;
    /**
     * Views are found lazily on first use. onStop clears titleText and progressBar so they are
     * looked up again, and a null titleText also makes updateProgressUi fetch the now-playing
     * text.
     */
    private SeekBar progressBar;
    private TextView timeText;
    private TextView titleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 means not looked up yet; onCreate fills it once, and the share paths pass it to
     * AppInfo.getAppName for the fallback text.
     */
    int appNameResId = -1;
    /**
     * -1 in both means no sound-type request is waiting; each step of the set-sound chain either
     * consumes them or resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingPosition = -1;
    private PlayMode streamMode = PlayMode.STREAM;
    private Toast toast = null;
    /**
     * Replaced by applyColors, which onCreate calls with -1 to take the toolbar theme's primary
     * color.
     */
    private int primaryColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceStarting is set when a bind is requested and keeps onStart from binding a second time
     * before onServiceConnected runs; onStop resets both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareMenuShown = false;
    /**
     * The visibility that the next blink tick gives the time text: true shows it, false hides it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so runnables posted here from background lookup callbacks run on
     * the main thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Once the binding is up, reconciles the screen's list with the list the service already
     * holds.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // ServiceBinder exposes the service through serviceRef; the null checks below cover a
            // null result from get().
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Initialize progress bar.
            updateProgressUi();

            // If the service is paused on this list, the time text blinks, matching the Paused
            // branch of AudioServiceReceiver.
            if ((audioService != null) && isPlaylistPlaying()
                    && (audioService.getPlayState() == AudioService.PlayState.Paused)) {
                startBlinking();
            }

            // If the service holds a non-empty list that matches this one, the screen adopts the
            // service's instance so index and modes are shared. If the service's list is empty or
            // missing, the service takes the screen's list. A non-empty list that does not match
            // stays in the service untouched.
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        // Player type 3 is the same value that onStart and onClick send as the
                        // PLAYER_TYPE extra.
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // Service isn't ready, pass it our playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // If we need to start the track, do so now.
                if (resumePending) {
                    playTrack(0);
                    resumePending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Once the cache binding is up, makes sure the cache service has this screen's cache
            // file loaded, then starts CacheSyncTask.
            ServiceBinder binder = (ServiceBinder) service;
            audioCache = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            // Make sure cache list is loaded
            AudioCacheService cache = audioCache;
            if ("Radio86949_cache.dat".length() > 0) {
                // There are three cases. If no file is loaded, ours is loaded. If another file
                // such as other.dat is loaded, that one is saved and ours is queued in
                // pendingLoadFilename. If ours is already loaded, any queued name is cleared.
                if ((cache.loadedFilename != null) && (cache.loadedFilename.length() != 0)) {
                    if (!"Radio86949_cache.dat".equals(cache.loadedFilename)) {
                        cache.pendingLoadFilename = "Radio86949_cache.dat";
                        cache.saveCache(cache.loadedFilename);
                    } else {
                        cache.pendingLoadFilename = "";
                    }
                } else {
                    cache.loadCache("Radio86949_cache.dat");
                }
            }

            // host must be set before execute because doInBackground reads every field through it.
            syncTask = new CacheSyncTask();
            syncTask.host = Radio86949.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // audioCache keeps its reference; only the flag and cacheHelper are cleared.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Each tick flips the time text between visible and invisible; startBlinking and stopBlinking
     * manage its posting through the BlinkTimer's handler, interval and running flag.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeText != null) {
                if (blinkOn) {
                    timeText.setVisibility(View.VISIBLE);
                } else {
                    timeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Updates the seekbar and time text from the service position, then posts itself again 1000 ms
     * later while the service is playing, so ticking stops by itself once playback ends or pauses.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (progressBar != null) {
                int pos = audioService.getPosition();
                // -1 means no position: the time shows 0:00 and the seekbar is given -1.
                if (pos != -1) {
                    progressBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    progressBar.setProgress(pos);
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    progressBar.postDelayed(progressTicker, 1000L);
                }
            } else {
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeText.postDelayed(progressTicker, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Example: title Song, artist Ann, no album and year 1999
     * give Song (Ann, 1999), and a shareable item then gets a space and its uri appended. Without
     * a title the uri alone is used, and a null item gives an empty track part. The result is
     * always passed through the listening_to format string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String track;
        if (item != null) {
            track = item.title;
            if ((track != null) && (track.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    // Parts are joined by commas inside one pair of parentheses, in artist, album,
                    // year order, with empty parts skipped.
                    track += " (";
                    if (hasArtist) {
                        track += artist;
                        if (hasAlbum) {
                            track += ", " + album;
                        }
                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasAlbum) {
                        track += album;
                        if (hasYear) {
                            track += ", " + year;
                        }
                    } else if (hasYear) {
                        track += year;
                    }
                    track += ")";
                }
                if (item.isShareable()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.uri;
                }
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    track = item.uri;
                } else {
                    track = "";
                }
            }
        } else {
            track = "";
        }
        return getString(R.string.listening_to, track);
    }

    /**
     * Second step of the set-sound chain. requestCode and position are stored in
     * pendingRequestCode and pendingPosition because the permission result arrives later in
     * onRequestPermissionsResult. The request code doubles as the permission request code.
     */
    private void requestStorageThenSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        // Without storage permission, either a rationale dialog leads to the request or the
        // request is made at once; both routes end in onRequestPermissionsResult, which reads
        // pendingPosition.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pendingRequestCode field because this runs
                                        // later, when the dialog is answered; the field still
                                        // holds the requestCode stored above.
                                        ActivityCompat.requestPermissions(Radio86949.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining, or any other button, ends the chain, so the
                                        // pending values go back to -1.
                                        pendingRequestCode = -1;
                                        pendingPosition = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // When the permission is already held, the sound is set at once and the pending values
            // are cleared, since no callback will consume them.
            switch (requestCode) {
                case REQUEST_ACTION_RINGTONE_SET:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_ACTION_NOTIFICATION_SOUND_SET:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_ACTION_ALARM_SOUND_SET:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingPosition = -1;
        }
    }

    /**
     * maxAge goes in the MAX_AGE_MILLISECS extra; callers pass DAY_IN_MILLIS (24 hours) or 0.
     */
    private void startPlaylistLoad(long maxAge) {
        Intent intent = new Intent("com.mivorio.dev137436.app441988.Radio86949.PlaylistManager.action.LOAD",
                null, this, Radio86949_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app441988.PlaylistManager.extra.FILENAME", "Radio86949_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app441988.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // PlaylistManagerReceiver reacts to the LOADED and NOT_LOADED broadcasts registered in
        // onStart, and NOT_LOADED falls back to expandPlaylist.
        startService(intent);
    }

    /**
     * Receives lookup results, possibly off the main thread, and posts the dialog work to handler.
     * infoTask and pendingItem are cleared right away, so a later save of instance state no longer
     * records a pending lookup.
     */
    void showTrackInfo(final AudioItem item, final MediaInfo media) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed before the info dialog is shown, so only the
                    // info dialog remains.
                    removeDialog(DIALOG_RETRIEVE_TRACK_INFO);

                    // With stream metadata, the title gains two line breaks and the stream title:
                    // Morning Show plus Song A gives Morning Show, a blank line, then Song A. The
                    // status block gets five lines: online or offline, current and unique
                    // listeners, peak, maximum, and bitrate.
                    if ((media != null) && (media != MediaInfo.empty())) {
                        String separator = System.getProperty("line.separator");
                        if (media.getTitle().length() > 0) {
                            trackTitle = item.title + separator + separator + media.getTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        trackShoutcast = new StringBuilder()
                                .append(media.status != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                .append(separator)
                                .append(getString(R.string.metadata_current_listeners,
                                        Integer.valueOf(media.currentListeners),
                                        Integer.valueOf(media.uniqueListeners)))
                                .append(separator)
                                .append(getString(R.string.metadata_peak_listeners,
                                        Integer.valueOf(media.peakListeners)))
                                .append(separator)
                                .append(getString(R.string.metadata_max_listeners,
                                        Integer.valueOf(media.maxListeners)))
                                .append(separator)
                                .append(getString(R.string.metadata_bitrate,
                                        Integer.valueOf(media.bitrate)))
                                .toString();
                    } else {
                        trackTitle = item.title;
                        trackShoutcast = "";
                    }
                    // Artist, album and year are always emptied here, so onPrepareDialog hides
                    // those three sections and shows only the title, stream status and
                    // description.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // A fresh dialog starts at the top; onSaveInstanceState overwrites scrollY
                    // with the live scroll position.
                    scrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO_ID);

                    differsFromLastBadPage(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the screen's list and to the service's list, which can be different
     * objects, and stores it under PLAYLIST_MODE. The toast appears only for a non-empty modeName,
     * so the options menu, which passes null, changes the mode silently.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String modeName) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }

        Playlist currentList;
        if (audioService != null) {
            currentList = audioService.getPlaylist();
        } else {
            currentList = null;
        }

        if (currentList != null) {
            currentList.shuffleMode = newMode;
        }
        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev137436.app441988.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                // commit writes synchronously, so the stored mode is current before the toast
                // appears.
                editor.commit();
            }
        }

        if ((modeName != null) && (modeName.length() > 0)) {
            showToast(modeName);
        }
    }

    /**
     * Follows the same pattern as setShuffleMode, telling the service through setRepeatMode and
     * storing the value under REPEAT_MODE. PlaylistManagerReceiver and onCreate still set OFF on
     * each list they build or load.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String modeName) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }
        SharedPreferences settings =
                getSharedPreferences("com.mivorio.dev137436.app441988.AudioActivity", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if ((modeName != null) && (modeName.length() > 0)) {
            showToast(modeName);
        }
    }

    /**
     * Both buttons share clickListener, which tells them apart by the which argument; dismissing
     * with back or an outside touch goes to cancelListener instead, so callers can reset the
     * pending request on either kind of refusal.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * When both buttons exist, exactly one of them is visible. Pause shows only when playing is
     * true and the service holds this screen's list, so playback of another list shows play here.
     */
    private void updatePlayPauseVisibility(boolean playing) {
        boolean showPause = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // True when the cached copy of the given item exists on disk
    private boolean isCachedFilePresent(String uri) {
        // The checks short-circuit, so getPath is only called with a bound cache and a non-empty
        // uri; CacheSyncTask checks the storage state separately.
        return (audioCache != null) && (uri != null) && (uri.length() > 0)
                && new File(audioCache.getPath(uri)).exists();
    }

    /**
     * True only for a non-null URI different from lastBadPageUri, the value saved and restored with
     * instance state.
     */
    private boolean differsFromLastBadPage(String uri) {
        return (uri != null) && !uri.equals(lastBadPageUri);
    }

    /**
     * First step of the set-sound chain when WRITE_SETTINGS is missing. OK opens the system
     * settings screen for this package, and onActivityResult then continues with
     * requestStorageThenSet using the pending values stored here.
     */
    private void requestWriteSettingsThenSet(int requestCode, int position) {
        pendingRequestCode = requestCode;
        pendingPosition = position;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev137436.app441988"));
                                startActivityForResult(intent, REQUEST_ACTION_MANAGE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingPosition = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingPosition = -1;
                    }
                });
    }

    // Carries the current track and player state of the service's list over to the new list
    private void restorePlaylistState(Playlist newPlaylist) {
        // Without a service or a new list, nothing happens. When the service has no list yet, the
        // new list is handed over with no state carried across.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.ensureInitialized();
                Playlist current = playlist;
                boolean same;
                // same is true when the screen's list is the service's instance or equal to it in
                // every listed field; in that case the index is left alone and only the player
                // state is copied.
                if (current == oldPlaylist) {
                    same = true;
                } else if (current != null) {
                    same = ObjectUtils.equal(oldPlaylist.created, current.created)
                            && ObjectUtils.equal(oldPlaylist.ownerClassName, current.ownerClassName)
                            && ObjectUtils.equal(oldPlaylist.updateType, current.updateType)
                            && ObjectUtils.equal(oldPlaylist.folder, current.folder)
                            && ObjectUtils.equal(oldPlaylist.shuffleMode, current.shuffleMode)
                            && ObjectUtils.equal(oldPlaylist.sourceUrl, current.sourceUrl)
                            && ObjectUtils.equal(oldPlaylist.repeatMode, current.repeatMode)
                            && ObjectUtils.equal(oldPlaylist.lastModified, current.lastModified)
                            && ObjectUtils.equal(oldPlaylist.items, current.items)
                            && ObjectUtils.equal(oldPlaylist.path, current.path);
                } else {
                    same = false;
                }
                if (!same) {
                    // A service list that differs from the screen's list and does not match the
                    // new one belongs to other playback, so the method returns without touching
                    // the service.
                    if (!oldPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    int index = oldPlaylist.getCurrentIndex();
                    // The old index is kept when it still points at the service's current item.
                    // Otherwise the item is searched in the new list, first by equals and then by
                    // a case-insensitive uri match; for example, a current uri Track.MP3 finds an
                    // entry track.mp3.
                    if ((index == -1)
                            || !AudioItem.isSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Look for the service's current item in the new list
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null) {
                            if (newPlaylist.items != null) {
                                for (int i = 0, n = newPlaylist.items.size(); i < n; ++i) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1) {
                                String currentUri = currentItem.uri;
                                if ((newPlaylist.items != null) && (currentUri != null)) {
                                    for (int i = 0, n = newPlaylist.items.size(); i < n; ++i) {
                                        if (currentUri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // A search that finds nothing leaves index at -1, which isValidIndex rejects,
                    // so the new list keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's play state before it replaces the
                // service's list.
                newPlaylist.playerState = audioService.getPlayState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * One Toast object is reused and only its text changes; null or empty messages show nothing.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 means the primary color is taken from the toolbar theme; opaque white also has the int
     * value -1 and takes the same branch. The secondary color is the theme's contrast color for
     * the primary, or the primary itself when there is no theme.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getColors(this, themeId));
            }
        } else {
            primaryColor = color;
        }
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getContrastColor(ThemeUtils.getColors(this, themeId), primaryColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its color.
        ImageView btn = (ImageView) findViewById(R.id.play);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        btn = (ImageView) findViewById(R.id.pause);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView txt = (TextView) findViewById(R.id.track_title);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
        txt = (TextView) findViewById(R.id.time_current);
        if (txt != null) {
            txt.setTextColor(primaryColor);
        }
        btn = (ImageView) findViewById(R.id.stop);
        if (btn != null) {
            btn.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands the item at position to SetRingtoneService. Each refusal case shows a long toast
     * instead: no mounted external storage, no list, an invalid position, a live stream, or a
     * ringtone on a device without telephony.
     */
    private void setRingtone(int position, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // Create an intent so work can be done in the background thread
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        // The service receives the item, the list's folder and the RingtoneManager
                        // type; its RINGTONE_SET and ERROR broadcasts arrive at
                        // SetRingtoneReceiver.
                        intent.putExtra("com.mivorio.dev137436.app441988.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev137436.app441988.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev137436.app441988.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            // Let the user know why we aren't putting up a dialog to select the new ringtone
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * Makes index current on the screen's list. Then, if the adapter has an item there and the
     * service is bound, hands the list to the service and sends the play action with TRACK_INDEX.
     * Without a service, only the index changes.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // The item is read from the adapter's list, which refreshPlaylistView and
        // onServiceConnected set to the same list as playlist.
        AudioItem item = adapter != null
                ? (adapter.playlist != null ? adapter.playlist.getItem(index) : null) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev137436.app441988.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing titleText makes the next updateProgressUi fetch the now-playing text again.
            titleText = null;

            // If the service is not bound yet, the same play intent is also used to bind, and
            // onServiceConnected refreshes the controls; otherwise the controls are refreshed now.
            if (!serviceBound) {
                serviceStarting = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateProgressUi();
            }
        }
    }

    /**
     * statusText keeps the last title so onSaveInstanceState can store it and onCreate can show it
     * again.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleText == null) {
            titleText = (TextView) findViewById(R.id.track_title);
        }
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /** Create a string for the ringtone type. */
    private String ringtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            // The shown callers pass only the three RingtoneManager types; any other value throws.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Returns radio_event.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the list from the four resource arrays and save it
     * afterwards. The empty shell with path, modes and owner goes through the static
     * setCurrentPlaylist because the intent carries only resource ids and the filename.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev137436.app441988.Radio86949.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio86949_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Radio86949/radio_playlist_441988_137436_86949";
        expander.updateType = Playlist.UpdateType.AUTOMATIC;
        expander.shuffleMode = getPlaylistShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio86949_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.mivorio.dev137436.app441988.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio86949_track_files);
        intent.putExtra("com.mivorio.dev137436.app441988.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio86949_track_titles);
        intent.putExtra("com.mivorio.dev137436.app441988.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio86949_track_descriptions);
        intent.putExtra("com.mivorio.dev137436.app441988.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio86949_track_types);
        intent.putExtra("com.mivorio.dev137436.app441988.PlaylistManager.extra.FILENAME",
                "Radio86949_playlist.json");
        intent.putExtra("com.mivorio.dev137436.app441988.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
        // PlaylistManagerReceiver, or until onStop hides it.
        showRefreshAction();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its list, then scrolls to the row
     * stored by savePlaylistState, or to row 0 if none was stored.
     */
    private void refreshPlaylistView() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                }
            }

            // Try to restore previous view location
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int itemIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(itemIndex);
                }
            }

            // A pending resume starts track 0 only when the service is stopped, or is paused on a
            // different list; a service paused on this list stays paused. The flag is cleared
            // either way.
            if (resumePending && (playlist != null) && (audioService != null)) {
                boolean serviceHasThisList = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !serviceHasThisList)) {
                    playTrack(0);
                }
                resumePending = false;
            }
        }
    }

    /**
     * Order of precedence: the screen's list, then the service, then SEQUENTIAL when neither
     * exists.
     */
    private Playlist.ShuffleMode getPlaylistShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stores the first fully visible row for refreshPlaylistView, using 0 when no row is fully
     * visible, plus the list's player state and current index.
     */
    private void savePlaylistState() {
        if (layoutManager == null) {
            return;
        }
        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", index);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * True whenever the service holds a list matching this screen's list, whether it is playing,
     * paused or stopped.
     */
    private boolean isPlaylistPlaying() {
        return (audioService != null) && (playlist != null) && playlist.matches(audioService.getPlaylist());
    }

    /**
     * WRITE_SETTINGS needs a runtime grant only from API 23; earlier versions count as allowed.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || Settings.System.canWrite(this);
    }

    /**
     * Removes the pending tick and forces the time text visible so it is not left hidden; nothing
     * happens while timeText is null.
     */
    private void stopBlinking() {
        if ((blinker != null) && (timeText != null)) {
            BlinkTimer timer = blinker;
            timer.handler.removeCallbacks(timer.runnable);
            timer.running = false;
            timeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE, as on a device
     * without a voice radio, counts as absent.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null)
                || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * With a menu item, the spinner layout is shown now; without one, the request is remembered in
     * refreshSpinning for onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    private void hideRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, null);
        }
        refreshSpinning = false;
    }

    /**
     * Sets the seekbar to 0 and the time to 0:00, finding the seekbar first if onStop cleared it.
     */
    private void resetProgress() {
        if (progressBar == null) {
            progressBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (progressBar != null) {
            progressBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Refreshes the controls only while the service holds this list: the now-playing title if
     * titleText was cleared, the time from the position (0:00 for -1 or an inactive service), the
     * ticker while playing, and play/pause visibility.
     */
    private void updateProgressUi() {
        if ((audioService != null) && isPlaylistPlaying()) {
            if (audioService.isActive()) {
                if (titleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && (timeText != null)) {
                    timeText.postDelayed(progressTicker, 1000L);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseVisibility(audioService.isPlaying());
        }
    }

    /**
     * The list goes through the static setCurrentPlaylist because the intent carries only the
     * filename.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev137436.app441988.Radio86949.PlaylistManager.action.SAVE",
                null, this, Radio86949_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev137436.app441988.PlaylistManager.extra.FILENAME", "Radio86949_playlist.json");
        Radio86949_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The running flag keeps repeated calls, such as a Paused broadcast after onServiceConnected
     * has already started blinking, from posting the tick twice.
     */
    private void startBlinking() {
        if (blinker != null) {
            BlinkTimer timer = blinker;
            if (!timer.running) {
                timer.handler.postDelayed(timer.runnable, timer.interval);
                timer.running = true;
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION, are ignored.
     */
    @Override
    public final void onTrackSelected(int position) {
        if (position >= 0) {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Builds a track's context menu with the group id as the action and the position as the item
     * id. Each optional action appears only when its flag is set, and the ringtone action also
     * needs telephony; an invalid position gives an empty menu.
     */
    @Override
    public final void onCreateTrackMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            // Setup the menu header
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_SHOW_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(CONTEXT_SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio86949_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return appHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The return from the system write-settings screen continues the chain only when the grant is
     * now present and both pending values are set; otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ACTION_MANAGE_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingPosition != -1)) {
                    requestStorageThenSet(pendingRequestCode, pendingPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The controls send action intents to the bound service; without a bound service, play, pause
     * and stop do nothing.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes at the list's current index, or at 0 when there is no list.
                    intent.putExtra("com.mivorio.dev137436.app441988.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev137436.app441988.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // Previous and next go to the service when it holds this list; otherwise they only
                // move the screen's current index and redraw the rows.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getPlaylistShuffleMode.
                if (getPlaylistShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
                // there is no list.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track position; -1 marks an item not built by onCreateTrackMenu.
        int itemIndex = item.getItemId();
        if (itemIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case CONTEXT_SET_RINGTONE:
                // Each set-sound action checks its flag again, then gets WRITE_SETTINGS if needed,
                // then storage permission, and finally calls setRingtone.
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(REQUEST_ACTION_RINGTONE_SET, itemIndex);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_ACTION_RINGTONE_SET, itemIndex);
                    }
                }
                break;
            case CONTEXT_SET_NOTIFICATION:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(REQUEST_ACTION_NOTIFICATION_SOUND_SET, itemIndex);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_ACTION_NOTIFICATION_SOUND_SET, itemIndex);
                    }
                }
                break;
            case CONTEXT_SET_ALARM:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(REQUEST_ACTION_ALARM_SOUND_SET, itemIndex);
                    } else {
                        requestWriteSettingsThenSet(REQUEST_ACTION_ALARM_SOUND_SET, itemIndex);
                    }
                }
                break;
            case CONTEXT_SHARE:
                if (shareEnabled) {
                    Intent intent;
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(itemIndex);
                        if (track != null) {
                            // The share text comes from buildNowPlayingText, with the app name in
                            // the listening_to string as the fallback for an empty result.
                            String link = buildNowPlayingText(track);
                            if (link.length() == 0) {
                                link = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, link);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                            intent = null;
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        intent = null;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CONTEXT_SHOW_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Only pendingItem is set here; onPrepareDialog for
                        // DIALOG_RETRIEVE_TRACK_INFO starts the actual lookup.
                        pendingItem = audioItem;
                        showDialog(DIALOG_RETRIEVE_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_QUEUE_AND_PLAY:
                // queue this item and start playing
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    // Only downloadable items that are not live streams are queued. The bound
                    // cache is called directly; otherwise a DOWNLOAD intent starts the cache
                    // service with AUTOPLAY true.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCache != null) {
                            audioCache.download(audioItem.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev137436.app441988.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev137436.app441988.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev137436.app441988.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case CONTEXT_QUEUE_ONLY:
                // queue this item without playing yet
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    // Same as queue and play, but with AUTOPLAY false.
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCache != null) {
                            audioCache.download(audioItem.uri, false, false);
                            break;
                        }
                        Intent intent = new Intent("com.mivorio.dev137436.app441988.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev137436.app441988.extra.FROM_URI", audioItem.uri);
                        intent.putExtra("com.mivorio.dev137436.app441988.extra.AUTOPLAY", false);
                        startService(intent);
                    }
                }
                break;
            case CONTEXT_CANCEL_DOWNLOAD:
                if ((playlist != null) && (audioCache != null)) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        AudioCacheService cache = audioCache;
                        String uri = audioItem.uri;
                        // A cancel request goes to FileDownloader only when the cache reports the
                        // item as DOWNLOADING.
                        if ((cache.cache != null) && (uri != null) && (uri.length() > 0)) {
                            CacheItem.Status status = cache.cache.getStatus(uri);
                            if ((status != CacheItem.Status.QUEUED) && (status == CacheItem.Status.DOWNLOADING)) {
                                Intent intent = new Intent(
                                        "com.mivorio.dev137436.app441988.FileDownloader.action.CANCEL",
                                        null, cache.getApplicationContext(), FileDownloader.class);
                                intent.putExtra("com.mivorio.dev137436.app441988.extra.FROM_URI", uri);
                                cache.startService(intent);
                            }
                        }
                    }
                }
                break;
            case CONTEXT_PLAY_TRACK:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_PLAY:
                playTrack(itemIndex);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_PAUSE:
                // Pause and stop apply only when the service holds this list and the chosen row is
                // its current track.
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_STOP:
                if ((audioService != null) && (playlist != null)
                        && playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case CONTEXT_RESTART:
                // Restart resets the service player when the row is the current track, and sets
                // the cached playback progress to 0. For another row only the cached progress is
                // reset, and without a cache nothing happens.
                if ((audioService != null) && (playlist != null)) {
                    boolean changed;
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.resetPlayer();
                        if (audioCache != null) {
                            audioCache.setProgress(playlist.getUri(itemIndex), 0);
                        }
                        changed = true;
                    } else if (audioCache != null) {
                        audioCache.setProgress(playlist.getUri(itemIndex), 0);
                        changed = true;
                    } else {
                        changed = false;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_DELETE_CACHED_COPY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) {
                        if (audioCache != null) {
                            audioCache.deleteCachedFile(audioItem.uri);
                            break;
                        }
                        Intent intent = new Intent("com.mivorio.dev137436.app441988.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev137436.app441988.extra.FROM_URI", audioItem.uri);
                        startService(intent);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Each recognized group reports handled, even when a guard stopped the action.
        return true;
    }

    /**
     * Builds the screen and restores saved dialog and menu state, then either asks the playlist
     * manager for the list or builds the list from resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Radio86949_activity_title);

        // The control bar comes from a ViewStub; if inflation returns null, the stub is hidden.
        ViewStub controlView = (ViewStub) findViewById(R.id.music_controls);
        if (controlView != null) {
            controlView.setLayoutResource(R.layout.radio_controls);
            // The inflated root keeps the id from its own layout instead of taking a new one.
            controlView.setInflatedId(View.NO_ID);
            if (controlView.inflate() == null) {
                controlView.setVisibility(View.GONE);
            }
        }

        playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }
        // recyclerView is used without null checks elsewhere, so R.id.recycler must exist in the
        // content layout.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }

        boolean refreshingList;
        // refreshingList is true when a lookup or the info dialog was open before recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadPageUri = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            refreshingList = (pendingItem != null) || showingTrackInfo;
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            scrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A saved title is shown again right away, before the service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            refreshingList = false;
        }

        // Defer resuming play until we have an active playlist
        resumePending = false;
        // When the manager is not already loading, an expandable list is loaded in the background
        // with a one-day maximum age (DAY_IN_MILLIS, 86,400,000 ms), or with 0 when an info dialog
        // or lookup is being restored. A list that is not expandable is built here.
        if (!Radio86949_PlaylistManager.isLoading(this)) {
            // Try to load the playlist in the background if it can be expanded,
            // otherwise fall back on the local list
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable) {
                refreshNeeded = true;
                startPlaylistLoad(!showingTrackInfo && !refreshingList ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Radio86949/radio_playlist_441988_137436_86949";
                expander.state = Playlist.PlaylistExpander.ExpandState.RUNNING;
                Resources resources = getResources();
                String[] files = resources.getStringArray(R.array.Radio86949_track_files);
                String[] titles = resources.getStringArray(R.array.Radio86949_track_titles);
                String[] descriptions = resources.getStringArray(R.array.Radio86949_track_descriptions);
                String[] types = resources.getStringArray(R.array.Radio86949_track_types);
                expander.items = null;
                expander.state = Playlist.PlaylistExpander.ExpandState.RUNNING;
                buildList:
                {
                    // The four arrays must be equally long, with one entry per track; otherwise
                    // items stays null.
                    if ((files != null) && (titles != null) && (descriptions != null) && (types != null)
                            && (files.length == titles.length) && (files.length == descriptions.length)
                            && (files.length == types.length)) {
                        expander.items = new ArrayList<>(files.length);
                        for (int i = 0, n = files.length; i < n; ++i) {
                            if (expander.state == Playlist.PlaylistExpander.ExpandState.CANCELLED) {
                                break buildList;
                            }
                            // valueOf throws IllegalArgumentException if a types entry is not the
                            // name of an AudioItem.Type constant.
                            AudioItem.Type type = AudioItem.Type.valueOf(types[i]);
                            AudioItem.Builder builder = new AudioItem.Builder();
                            builder.uri = files[i];
                            builder.title = titles[i];
                            builder.description = descriptions[i];
                            builder.type = type;
                            expander.items.add(builder.build());
                        }
                    }
                    // A labelled break on CANCELLED leaves the block before the timestamp and DONE
                    // state are set.
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.ExpandState.DONE;
                }
                expander.updateType = Playlist.UpdateType.AUTOMATIC;
                expander.shuffleMode = getPlaylistShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                // audioService is still null in a new instance's onCreate, so refreshPlaylistView
                // only fills the adapter and the resume step waits for onServiceConnected.
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is busy, a fresh start re-derives expandability and whether a
            // refresh action is needed, while a restored state keeps the saved values. A running
            // expansion shows the spinner.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                refreshNeeded = playlistExpandable;
            }
            if (Radio86949_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.showBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // lastRotation records the display rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        applyColors(-1);
    }

    /**
     * Creates the two managed dialogs; trackInfoView is kept for onPrepareDialog and
     * onSaveInstanceState.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_RETRIEVE_TRACK_INFO: {
                ProgressDialog dlg = new ProgressDialog(this);
                dialog = dlg;
                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);
                // Cancelling the progress dialog cancels the lookup and removes the dialog, so the
                // next showDialog creates and prepares a fresh one; with no running task nothing
                // happens.
                dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_RETRIEVE_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share stays in the menu only when shareMenuShown is set.
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh stays only when refreshNeeded is set, and a spinner request recorded earlier is
        // replayed on it.
        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                showRefreshAction();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class's three-argument overload with the inflated menu.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a running lookup and drops the service reference; the pending item is cleared too.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Share text comes from the service while it is active, otherwise from the current
            // item of the screen's list; an empty result falls back to the app name.
            case R.id.share: {
                String link = "";
                if ((audioService != null) && audioService.isActive()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        link = getString(R.string.listening_to, title);
                    }
                    AudioItem current = audioService.getCurrentItem();
                    if ((current != null) && current.isShareable()) {
                        if (link.length() > 0) {
                            link += " ";
                        }
                        link += current.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    link = buildNowPlayingText(playlist.getCurrentItem());
                }
                String text = link.length() == 0
                        ? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId)) : link;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // The menu's stop action sends the same stop intent as the stop button.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            // Refresh stores the scroll row before asking for a new expansion.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Shuffle items report unhandled so the base class also sees them; repeat items count
            // as handled only when there is a list.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                // Scrolls to the current track only when the service holds this list, is active,
                // and the list has a current index.
                if (isPlaylistPlaying() && audioService.isActive() && (playlist.getCurrentIndex() != -1)) {
                    layoutManager.scrollToPosition(playlist.getCurrentIndex());
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                handled = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the scroll row each time the screen leaves the foreground.
        savePlaylistState();
        retainingConfig = false;
    }

    /**
     * Fills the info dialog from the saved fields and starts lookups for the progress dialog.
     * Managed dialogs are prepared again when restored after recreation, so a restored progress
     * dialog restarts the lookup from pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO_ID:
                // Each section's heading, divider line and text are shown together when its field
                // is non-empty and hidden together otherwise.
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        if ((trackTitle != null) && (trackTitle.length() > 0)) {
                            text.setText(trackTitle);
                        } else {
                            text.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Hide artist text if there isn't any
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackArtist != null) && (trackArtist.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Hide album text if there isn't any
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null) && (trackAlbum.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Hide year text if there isn't any
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackYear != null) && (trackYear.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Hide shoutcast text if there isn't any
                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null) && (trackShoutcast.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    // Hide description text if there isn't any
                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescription != null) && (trackDescription.length() > 0)) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackDescription);
                            text.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position once the view is laid out
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so scrollTo runs after the dialog's layout, when the
                                // scroll range is known.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, scrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_RETRIEVE_TRACK_INFO: {
                // Starts the metadata lookup for pendingItem. Live streams use MediaResolver, but
                // only when the URI differs from lastBadPageUri; otherwise the dialog shows at once
                // without metadata. Assets are read through a file descriptor, and other items
                // over HTTP.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBadPage(item.uri)) {
                            pendingItem = item;
                            MediaResolver resolver = new MediaResolver(new Radio86949_MediaResolverCallback(this, item));
                            infoTask = resolver;
                            resolver.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, MediaInfo.empty());
                        }
                    } else {
                        pendingItem = item;
                        TrackInfoLoader.OnFinishListener listener = new TrackInfoLoader.OnFinishListener() {
                            @Override
                            public void onFinish(MediaInfo media) {
                                showTrackInfo(item, media);
                            }
                        };
                        // Asset path example: folder music and uri a.mp3 give music/a.mp3; an
                        // empty or null folder uses the uri as it is.
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String uri = item.uri;
                                String folder = playlist.folder;
                                String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_RETRIEVE_TRACK_INFO);
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            HttpInfoTask task = new HttpInfoTask(listener);
                            infoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    }
                } else if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_RETRIEVE_TRACK_INFO);
                        }
                    });
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Grant results map back to a sound type by request code, and pendingPosition picks the track.
     * The pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_ACTION_RINGTONE_SET:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_ACTION_NOTIFICATION_SOUND_SET:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ACTION_ALARM_SOUND_SET:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPosition, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingPosition = -1;
    }

    /**
     * After returning from the background, an expandable list is refreshed according to the
     * manager's stored status: EXPANDED leads to a new expansion, and SAVED to a load with a
     * one-day maximum age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetInterstitial();
            PlaylistManagerStatus status = Radio86949_PlaylistManager.getStoredStatus(this);
            if (status == PlaylistManagerStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistManagerStatus.SAVED) {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Flags a retain for a configuration change; onPause clears the flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog fields and menu flags that onCreate reads back; the scroll position is
     * taken from the live dialog only while it shows.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadPageUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", scrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds both services and registers the three receivers once per start, all undone in onStop,
     * then refreshes the controls with whatever service reference is still held.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The default play mode is read again from preferences on each start.
        streamMode = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceStarting) {
            serviceStarting = true;
            // The first bind carries the START action and the player type 3 extra; serviceStarting
            // keeps a second onStart from binding again.
            Intent intent = new Intent("com.mivorio.dev137436.app441988.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev137436.app441988.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev137436.app441988.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev137436.app441988.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev137436.app441988.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev137436.app441988.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev137436.app441988.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                // RECEIVER_NOT_EXPORTED keeps other apps from delivering these actions; the
                // three-argument registerReceiver exists from API 33.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    registerReceiver(audioReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    registerReceiver(audioReceiver, filter);
                }
            }
        }

        // Set-sound results come back as RINGTONE_SET or ERROR broadcasts from SetRingtoneService.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev137436.app441988.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev137436.app441988.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter);
            }
        }

        // The playlist manager's load, save, expand and error broadcasts all go to
        // PlaylistManagerReceiver.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev137436.app441988.Radio86949.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                    "com.mivorio.dev137436.app441988.Radio86949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                    "com.mivorio.dev137436.app441988.Radio86949.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                    "com.mivorio.dev137436.app441988.Radio86949.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                    "com.mivorio.dev137436.app441988.Radio86949.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateProgressUi();
    }

    /**
     * Saves an expandable list unless a save is already running, cancels the cache sync, then
     * unbinds and unregisters everything onStart set up. Resetting serviceStarting lets the next
     * onStart bind again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio86949_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceStarting = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Clearing these views makes the next start look them up again and fetch the title again.
        titleText = null;
        progressBar = null;
        hideRefreshAction();
    }

    /**
     * A background of -1 means no swatch color, so the controls' background is left as it is; the
     * text color goes to applyColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            controlsBackgroundColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app441988.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev137436.app441988.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Applies playlist manager results: a loaded or expanded list replaces the screen's list, a
     * failed load starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app441988.Radio86949.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // sendToService is decided against the list held before the swap. It stays true
                // only when the service exists and either has no list or has one matching this
                // screen's, so a new list never replaces playback that another list started.
                boolean sendToService = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(playlist))) {
                    sendToService = false;
                }
                // Repeat is reset to OFF, and shuffle is carried over from the previous list, read
                // before the swap.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist newPlaylist = Radio86949_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // restorePlaylistState carries the service's current track and play state into
                    // the new list before the adapter shows it; the loaded list is then saved back
                    // to file.
                    restorePlaylistState(playlist);
                    refreshPlaylistView();
                    savePlaylistFile();

                    if (sendToService) {
                        // Send new playlist to service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // populate UI
                    updateProgressUi();

                    // Resumes blinking if the service is paused on this list.
                    if ((audioService != null) && isPlaylistPlaying()
                            && (audioService.getPlayState() == AudioService.PlayState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev137436.app441988.Radio86949.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // If the load failed fall back to an automatic expansion
                expandPlaylist();
            } else if ("com.mivorio.dev137436.app441988.Radio86949.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as PLAYLIST_LOADED, except that the list is not saved here, since
                // expandPlaylist already passed SAVE_AFTER_EXPANDING, and the spinner is hidden at
                // the end.
                boolean sendToService = true;
                if ((audioService == null)
                        || ((audioService.getPlaylist() != null)
                        && !audioService.getPlaylist().matches(playlist))) {
                    sendToService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistShuffleMode();

                Playlist newPlaylist = Radio86949_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restorePlaylistState(playlist);
                    refreshPlaylistView();

                    if (sendToService) {
                        // Send new playlist to service.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev137436.app441988.Radio86949.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String status = intent.getStringExtra(
                        "com.mivorio.dev137436.app441988.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistManagerStatus.valueOf throws IllegalArgumentException for a name the
                    // enum does not have, so the STATUS extra must carry an exact constant name.
                    PlaylistManagerStatus statusValue = PlaylistManagerStatus.valueOf(status);
                    switch (statusValue) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service holds this screen's
     * list; broadcasts about other playback are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev137436.app441988.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev137436.app441988.extra.STATE");
                intent.getIntExtra("com.mivorio.dev137436.app441988.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown STATE extra, so the service must send an
                // exact PlayState name.
                switch (AudioService.PlayState.valueOf(state)) {
                    // Preparing shows pause and a zeroed time with the new title; Stopped resets
                    // progress and blanks the title unless it already shows no_track; Playing
                    // restarts the ticker; Paused shows play and blinks the time.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (progressBar != null) {
                            progressBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseVisibility(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateProgressUi();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Rows are redrawn after each state change so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev137436.app441988.broadcast.POSITION_CHANGED".equals(action)) {
                if (progressBar != null) {
                    // SEEK_POSITION defaults to 0 when it is missing.
                    int position = intent.getIntExtra("com.mivorio.dev137436.app441988.extra.SEEK_POSITION", 0);
                    progressBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.mivorio.dev137436.app441988.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.mivorio.dev137436.app441988.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev137436.app441988.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. With the service stopped, a non-empty text is
                // blanked unless no_track is already shown, so a title arriving after a stop gives
                // an empty title.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getPlayState() == AudioService.PlayState.Stopped)
                        && (statusText != null)
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev137436.app441988.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev137436.app441988.extra.ERROR_MESSAGE");
                // An error message replaces the title; a missing message changes nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that brings cache entries in line with the disk and with playback. Items
     * whose cached file is gone, or whose storage is unavailable, lose their downloaded flag;
     * queued items resume downloading while connected; and play statuses move to the item the
     * service is actually playing.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Radio86949 host;

        @Override
        protected final Object doInBackground(Object... params) {
            boolean changed = false;

            if ((host.playlist != null) && (host.audioCache != null)) {
                String state = Environment.getExternalStorageState();
                boolean canUseExternal = Environment.MEDIA_MOUNTED.equals(state)
                        || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                // Queued downloads resume only while NetworkUtils reports a connection.
                boolean canDownload = NetworkUtils.isConnected();
                if (host.audioService != null) {
                    // When another list plays, currentPlaying is false, so no item gets a play
                    // status and any PLAYING or STREAMING entry in this list is set to STOPPED.
                    boolean currentPlaying = host.playlist.matches(host.audioService.getPlaylist());
                    AudioItem current;
                    if (currentPlaying) {
                        current = host.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }

                    int itemCount = host.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            // Items are matched by normalized uri, ignoring case.
                            boolean sameItem = (current != null) && (item.uri != null) && (current.uri != null)
                                    && AudioItem.normalizeUri(item.uri)
                                    .equalsIgnoreCase(AudioItem.normalizeUri(current.uri));

                            if (host.audioCache.contains(uri)) {
                                CacheItem cached = host.audioCache.getItem(uri);
                                // An entry marked downloaded while storage is unmounted, or whose
                                // file is missing, is set to not downloaded.
                                if (cached.downloaded && !(canUseExternal && host.isCachedFilePresent(uri))) {
                                    host.audioCache.setDownloaded(uri, false);
                                    changed = true;
                                }

                                CacheItem.Status status = cached.status;
                                if (canDownload && (status == CacheItem.Status.QUEUED)) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        host.audioCache.download(item.uri, false, false);
                                    }
                                } else if (((status == CacheItem.Status.PLAYING)
                                        || (status == CacheItem.Status.STREAMING))
                                        && (!currentPlaying || !sameItem)) {
                                    host.audioCache.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; a stopped service leaves its status unchanged.
                            if (currentPlaying && sameItem) {
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        host.audioCache.setStatus(uri, CacheItem.Status.STREAMING);
                                    } else {
                                        host.audioCache.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                } else if (host.audioService.isPaused()) {
                                    host.audioCache.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the downloaded flags are checked.
                    int itemCount = host.playlist.size();
                    for (int i = 0; (i < itemCount) && !isCancelled(); ++i) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (host.audioCache.contains(uri) && host.audioCache.getItem(uri).downloaded
                                    && !(canUseExternal && host.isCachedFilePresent(uri))) {
                                host.audioCache.setDownloaded(uri, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            // The Boolean tells onPostExecute whether any entry changed.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            // Rows are redrawn only after a pass that was not cancelled and changed something.
            if (!isCancelled() && changed && (host.recyclerView != null)) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
