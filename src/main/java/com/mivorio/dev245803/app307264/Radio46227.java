/*
 * Shows a fixed radio playlist in a list screen with play, pause, stop, skip, shuffle and repeat
 * controls, and keeps that list in step with a bound audio service and a separate playlist manager
 * service. onCreate either builds the playlist at once from resource arrays or, when
 * Playlist.isExpandable says it can be expanded, asks the manager for a saved copy. That copy
 * arrives later through PlaylistManagerReceiver, is put into the list adapter and is reconciled
 * with the service's own playlist. onStart binds the audio service and registers three broadcast
 * receivers, and onStop undoes the binding and the receivers. Broadcasts from the service drive
 * the title, the time text, the seek bar, the play/pause buttons and the blinking time while
 * paused. Menu choices become intents to the audio, cache, ringtone and playlist services, and a
 * track info lookup chains progress dialog 3 into info dialog 2.
 */
package com.mivorio.dev245803.app307264;

import android.app.AlertDialog;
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
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.mivorio.dev245803.app307264.AudioService.PlayerState;
import com.mivorio.dev245803.app307264.CacheItem.Status;
import com.mivorio.dev245803.app307264.Playlist.AdvanceReason;
import com.mivorio.dev245803.app307264.Playlist.ExpandMode;
import com.mivorio.dev245803.app307264.Playlist.RepeatMode;
import com.mivorio.dev245803.app307264.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

public class Radio46227 extends SherlockListActivity implements View.OnClickListener {
	
	/**
	 * Vertical scroll offset of the track info dialog's scroll view. It is saved only while that
	 * dialog is showing, read back in onCreate with a default of 0, reset to 0 whenever new info
	 * is loaded, and applied by the runnable that onPrepareDialog posts.
	 */
	int trackInfoScrollY;
	/**
	 * Background pass that reconciles the cache service's record for each playlist item with the
	 * files on disk and with the audio service's live state. It returns true when any record
	 * changed, so onPostExecute refreshes the list only then. It reads everything through its
	 * activity field, so that field has to be set before execute is called.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {
		
		@Override
		protected final Boolean doInBackground(final Object[] params) {
			
			boolean result = false;

			// Without a playlist or a cache service there is nothing to compare, so the task
			// returns false and the list is left alone.
			if (this.activity.playlist != null && this.activity.cacheService != null) {
				final boolean storageAvailable = CacheSettings.isStorageAvailable();
				final boolean prefetchEnabled = CacheSettings.isProgressiveEnabled();
				if (activity.audioService != null) {

					// When the service is playing some other playlist, currentItem is
					// AudioItem.empty(). The status code below also needs isPlayingPlaylist, so in
					// that case no row is treated as the current one.
					final boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist()); 
					final AudioItem currentItem;
					if (isPlayingPlaylist) {
						currentItem = this.activity.audioService.getCurrentItem();
					} else {
						currentItem = AudioItem.empty();
					}

					final int itemCount = activity.playlist.size();
					// The loop checks isCancelled before each item, so the cancel(true) in onStop
					// ends the scan between items rather than after the whole playlist.
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.getUri();
							final boolean isCurrentItem = item.isSameAs(currentItem);
							if (this.activity.cacheService.contains(uri)) {
								final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
								if (cacheItem.isDownloaded()) {
									// With storage unavailable this is always false, so every
									// downloaded flag is cleared on the next sync.
									final boolean exists = storageAvailable && this.activity.cachedFileExists(uri);
									if (!exists) {
										this.activity.cacheService.setDownloaded(uri, false);
										result = true;
									}
								}
								
								final CacheItem.Status state = cacheItem.getStatus();
								// Queued items are downloaded here only when progressive caching
								// is on, and only if they are cacheable and not live streams. A
								// queued item with caching off matches neither branch and keeps
								// its status.
								if (prefetchEnabled && state == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.getType().isStream()) {
										this.activity.cacheService.download(item.getUri(), false, false);
									}
								} else if (state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING) {
									if (!isPlayingPlaylist || !isCurrentItem) {
										this.activity.cacheService.setStatus(uri, CacheItem.Status.STOPPED);
										result = true;
									}
								}
							}
							
							// The current row's status follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while paused, and unchanged in any other
							// state. This runs whether or not the cache already contained the uri,
							// and it sets result, so a sync during playback always refreshes the
							// list.
							if (isPlayingPlaylist && isCurrentItem) {
								if (this.activity.audioService.isPlaying()) {
									if (this.activity.audioService.isStreaming()) {
										this.activity.cacheService.setStatus(uri, CacheItem.Status.STREAMING);
										result = true;
									} else {
										this.activity.cacheService.setStatus(uri, CacheItem.Status.PLAYING);
										result = true;
									}
								} else if (this.activity.audioService.isPaused()) {
									this.activity.cacheService.setStatus(uri, CacheItem.Status.PAUSED);
									result = true;
								}								
							}

						}
					}
					
				} else {
					
					// With no audio service bound, only the downloaded-flag check runs and the
					// playback statuses are left as they are.
					final int itemCount = activity.playlist.size();
					for (int i = 0; i < itemCount && !isCancelled(); i++) {
						final AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							final String uri = item.getUri();
							if (this.activity.cacheService.contains(uri)) {
								final CacheItem cacheItem = this.activity.cacheService.getCacheItem(uri);
								if (cacheItem.isDownloaded()) {
									final boolean exists = storageAvailable && this.activity.cachedFileExists(uri);
									if (!exists) {
										this.activity.cacheService.setDownloaded(uri, false);
										result = true;
									}
								}
							}
						}
					}
				}
			}
			
			return Boolean.valueOf(result);
		}
		
		@Override
		protected final void onPostExecute(final Boolean result) {
			// This runs on the UI thread. The adapter is refreshed only when the task was not
			// cancelled and at least one record changed.
			if (!isCancelled() && result.booleanValue()) {
				final BaseAdapter adapter = (BaseAdapter) this.activity.getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
		
		@Override
		protected final void onCancelled() {
			
		}
		
		Radio46227 activity;
	}

	private static boolean initialized = true;
	
	public Radio46227() {
		
	}
	
	/**
	 * The order matters: layout and controls come first, then the action bar and background, then
	 * saved state, and only then the choice of playlist source. That choice reads flags restored
	 * from the bundle.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.audio_list);
		
		final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			// The stub is replaced by the radio controls layout. If inflate returns nothing, the
			// stub is hidden so it takes no space.
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated controls keep the id from their own layout instead of taking
			// one from the stub.
			stub.setInflatedId(View.NO_ID);
			final View container = stub.inflate();
			if (container != null) {
				
				final TextView titleView = (TextView) container.findViewById(R.id.track_title);
				if (titleView != null) {
					// Color.parseColor throws IllegalArgumentException for a string it cannot
					// parse. The catch leaves the title with the colour set in its layout.
					try {
						final int titleColor = Color.parseColor("#bebebe");
						titleView.setTextColor(titleColor);
					} catch (final IllegalArgumentException ex) {
						
					}
				}
			} else {
				stub.setVisibility(View.GONE);
			}
		}
		
		// Each button is looked up only if the field is still empty, the same pattern
		// updatePlayPauseButtons uses, so it does not matter which of the two runs first. A button
		// missing from the layout is simply skipped.
		if (this.playButton == null) {
			this.playButton = (ImageButton) findViewById(R.id.play);
		}
		if (this.playButton != null) {
			this.playButton.setOnClickListener(this);
		}
		
		if (this.pauseButton == null) {
			this.pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (this.pauseButton != null) {
			this.pauseButton.setOnClickListener(this);
		}

		if (this.stopButton == null) {
			this.stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (this.stopButton != null) {
			this.stopButton.setOnClickListener(this);
		}
		
		// A value of -1 marks the theme colour as not yet resolved, so ActionBarHelper is asked
		// for it only once per instance. onStart applies it again on every start.
		if (this.themeColor == -1) {
			this.themeColor = ActionBarHelper.getThemeColor(this);
		}
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActionBarHelper.setup(actionBar, false, actionBarHelper.shouldUseLogo(this, "list"));
			ActionBarHelper.applyThemeColor(actionBar, this.themeColor);
		}
		
		final ListView listView = getListView();
		// Registering the list makes a long press build the menu in onCreateContextMenu.
		registerForContextMenu(listView);
		
		this.backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (this.backgroundImage != null) {
			ImageLoader.load(this.backgroundImage, getResources(), R.drawable.radio46227_background_image);
		}
		
		final View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			frostingView.setBackgroundColor(0x7f333333);
		}

		// This is true when the saved state showed the info dialog open or a lookup in progress.
		// Its only use is to pick the maximum age of the saved playlist passed to loadPlaylist
		// below.
		boolean showTrackInfo = false;
		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showTrackInfo = this.showingTrackInfo;
			// A restored pending item means a lookup was running when the state was saved. It is
			// kept so that onPrepareDialog for dialog 3 can start the lookup again for the same
			// track.
			this.pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (this.pendingTrackItem != null) {
				showTrackInfo = true;
			}
			this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			
			// setTrackTitle puts the saved text back into both statusText and the visible title.
			this.statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(this.statusText);
			}

			this.progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		this.pendingPlayback = false;
		// If the manager is already loading or expanding for an earlier instance, no new request
		// is sent. This instance waits for the manager's broadcast, which playlistReceiver handles
		// once onStart has registered it.
		final boolean isPlaylistManagerRunning = Radio46227_PlaylistManager.isLoadingOrExpanding(this);
		if (!isPlaylistManagerRunning) {

			this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio46227_track_types, R.array.Radio46227_track_files);
			if (this.playlistExpandable) {
				this.refreshNeeded = true;
				// The maximum age is one day, 1000 * 60 * 60 * 24 = 86,400,000 ms, when no track
				// info dialog is involved. When the info dialog was open or loading, 0 is passed
				// instead.
				loadPlaylist(!this.showingTrackInfo && !showTrackInfo ? 1000 * 60 * 60 * 24 : 0);
			} else {
				// A playlist that cannot be expanded is built at once from the four resource
				// arrays. On a new instance neither playlist nor audioService is set yet, so
				// getPlaylistMode returns SEQUENTIAL here and repeat starts OFF.
				this.playlist = new Playlist.Builder(this)
				.setId("Radio46227/radio_playlist_307264_245803_46227")
				.setTracks(this, R.array.Radio46227_track_files, R.array.Radio46227_track_titles, R.array.Radio46227_track_descriptions, R.array.Radio46227_track_types)
				.setExpandMode(ExpandMode.AUTOMATIC)
				.setShuffleMode(getPlaylistMode())
				.setRepeatMode(RepeatMode.OFF)
				.setOwner(getClass().getName())
				.build();
				bindListAdapter(listView);
			}
			
		} else {

			// Only a fresh start works these flags out again. After a recreation the values
			// restored from the bundle are kept.
			if (savedInstanceState == null) {
				this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio46227_track_types, R.array.Radio46227_track_files);
				this.refreshNeeded = this.playlistExpandable; 
			}
			
			final boolean isExpandingPlaylist = Radio46227_PlaylistManager.isExpanding(this);
			// The options menu may not exist yet. In that case showRefreshProgress only sets
			// progressPending, and onCreateOptionsMenu shows the spinner later.
			if (isExpandingPlaylist) {
				showRefreshProgress();
			}
		}

		// The hardware volume keys then adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.onCreate(this);
		StartupHelper.init(this);

		final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			this.displayRotation = display.getRotation();
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleHelper.onStart(this);
		
		ActionBarHelper.applyThemeColor(getSupportActionBar(), this.themeColor);
		// Retrieve the player type preference.
		this.playerType = PodcastPreferences.getPlayerType(this);
		
		// Both flags together prevent a second bind while one is pending or established. onStop
		// unbinds either and clears them.
		if (!this.serviceBound && !this.bindingService) {
			this.bindingService = true;
			// The bind intent carries the START action and a player type extra. BIND_AUTO_CREATE
			// creates the service if it is not running, and playerConnection.onServiceConnected
			// receives the result.
			final Intent intent = new Intent("com.mivorio.dev245803.app307264.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.mivorio.dev245803.app307264.extra.PLAYER_TYPE", 3);
			bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
		}
	    
		// Each receiver is created and registered only while its field is null. onStop unregisters
		// it and clears the field, so every start after a stop registers a fresh one.
		if (this.audioReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app307264.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app307264.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app307264.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app307264.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app307264.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.audioReceiver = new AudioServiceReceiver();
			if (this.audioReceiver != null) {
				registerReceiver(this.audioReceiver, filter);
			}
		}
		
		if (this.ringtoneReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app307264.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev245803.app307264.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.ringtoneReceiver = new SetRingtoneReceiver();
			if (this.ringtoneReceiver != null) {
				registerReceiver(this.ringtoneReceiver, filter);
			}
		}
	    
		if (this.playlistReceiver == null) {
			final IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app307264.Radio46227.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev245803.app307264.Radio46227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev245803.app307264.Radio46227.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev245803.app307264.Radio46227.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev245803.app307264.Radio46227.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			this.playlistReceiver = new PlaylistManagerReceiver();
			if (this.playlistReceiver != null) {
				registerReceiver(this.playlistReceiver, filter);
			}
		}
		
		// On a first start audioService is still null and this does nothing; the real update comes
		// from onServiceConnected. After a restart the old service reference is still set, because
		// onStop does not clear it, so the update runs at once.
		updateNowPlaying();
	}

	@Override
	protected void onRestart() {
		
		super.onRestart();
		
		// This applies only to expandable playlists. An EXPANDED manager status triggers a new
		// expansion and SAVED reloads the file with a one-day maximum age; any other status does
		// nothing.
		if (this.playlistExpandable) {
			LifecycleHelper.onRestart();
			final PlaylistManagerStatus managerStatus = Radio46227_PlaylistManager.readStatus(this);
			if (managerStatus == PlaylistManagerStatus.EXPANDED) {
				// Expand the playlist again.
				expandPlaylist();
			} else if (managerStatus == PlaylistManagerStatus.SAVED) {
				// Reload the playlist.
				loadPlaylist(1000 * 60 * 60 * 24);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// listState is set by onRestoreInstanceState, which runs after onStart and before
		// onResume, or by onSaveInstanceState in this same instance. Clearing it after use stops
		// later resumes from jumping back to an old scroll position.
		if (this.listState != null) {
			getListView().onRestoreInstanceState(this.listState);
			this.listState = null;
		}
		
		LifecycleHelper.onResume(this);
	}
	
	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		
		super.onBackPressed();
	}

	/**
	 * The position written by savePosition is read back by bindListAdapter the next time a
	 * playlist is bound. retainingInstance is cleared here after onRetainNonConfigurationInstance
	 * has set it.
	 */
	@Override
	protected void onPause() {
		
		LifecycleHelper.onPause();
		LifecycleHelper.stopTracking();

		super.onPause();

		// Save the current position.
		savePosition();
		
		this.retainingInstance = false;
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		
		super.onStop();
		
		// Save an expandable playlist unless the playlist manager is busy.
		if (this.playlistExpandable && !Radio46227_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (this.cacheSyncTask != null) {
			// cancel(true) also interrupts the worker thread, and the loop in doInBackground stops
			// at its next isCancelled check.
			this.cacheSyncTask.cancel(true);
			this.cacheSyncTask = null;
		}
		
	    // unbindService is valid as soon as bindService has been called, even before the
	    // connection arrives, so a bind that is only pending is released as well.
	    if (this.serviceBound || this.bindingService) {
	        unbindService(this.playerConnection);
	        this.serviceBound = false;
	        this.bindingService = false;
	    }
	    
	    if (this.audioReceiver != null) {
	    	unregisterReceiver(this.audioReceiver);
	    	this.audioReceiver = null;
	    }
	    
	    if (this.ringtoneReceiver != null) {
	    	unregisterReceiver(this.ringtoneReceiver);
	    	this.ringtoneReceiver = null;
	    }

	    if (this.playlistReceiver != null) {
	    	unregisterReceiver(this.playlistReceiver);
	    	this.playlistReceiver = null;
	    }
		
		// Clearing these views forces setTrackTitle and resetSeekBar to look them up again. For
		// the title it also makes the next updateNowPlaying rewrite the text.
		this.trackTitleView = null;
		this.seekBar = null;
		
		// The blink and the progress loop stop with the screen; onStart's bind starts them again.
		stopBlinking();
		if (this.currentTimeView != null) {
			this.currentTimeView.removeCallbacks(this.progressUpdater);
		}
		
		hideRefreshProgress();
		
		LifecycleHelper.onStop();
	}
	
	@Override
	protected void onDestroy() {
		
		LifecycleHelper.onDestroy();

		super.onDestroy();

		// A lookup still running would call back into a destroyed activity and show dialog 2, so
		// it is cancelled and the pending item is dropped.
		if (this.trackInfoTask != null) {
			this.trackInfoTask.cancel(true);
			this.trackInfoTask = null;
		}
		
		this.pendingTrackItem = null;
		
		this.audioService = null;
		
		// Clearing both the image and the background drawable means the view no longer holds the
		// loaded background picture.
		if (this.backgroundImage != null) {
			this.backgroundImage.setImageDrawable(null);
			this.backgroundImage.setBackgroundDrawable(null);
			this.backgroundImage = null;
		}
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// This marks that the instance is being torn down for a configuration change. The flag
		// stays set until the next onPause clears it.
		this.retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The list state is also kept in the field, so onResume of this same instance can apply it
		// if the activity is not recreated.
		this.listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", this.listState);

		if (this.pendingTrackItem != null) {
			outState.putParcelable("GettingTrackInfo", this.pendingTrackItem);
		}
		outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
		// The scroll offset is written only while the info dialog is visible. Otherwise onCreate
		// falls back to its default of 0.
		if (this.showingTrackInfo) {
			if (this.trackInfoView != null) {
				final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					this.trackInfoScrollY = scrollView.getScrollY();
					outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
				}
			}
		}
		
		outState.putString("TrackInfoTitle", this.trackInfoTitle);
		outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
		outState.putString("TrackInfoArtist", this.trackInfoArtist);
		outState.putString("TrackInfoYear", this.trackInfoYear);
		outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
		outState.putString("TrackInfoDescription", this.trackInfoDescription);
		
		outState.putBoolean("StartProgressWhenActionReady", this.progressPending);
		outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
		outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
		
		outState.putString("StatusText", this.statusText);
	}
	
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		this.listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * When the builder returns nothing, the user is told and the list is bound to whatever
	 * playlist the activity already has.
	 */
	private void expandPlaylist() {
		// The playlist is built without tracks. The manager fills it from the resource ids in the
		// extras, receives it through setLoadedPlaylist before the service starts, and saves it
		// afterwards.
		final Intent intent = new Intent("com.mivorio.dev245803.app307264.Radio46227.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio46227_PlaylistManager.class);
		final Playlist playlist = new Playlist.Builder(this)
		.setId("Radio46227/radio_playlist_307264_245803_46227")
		.setExpandMode(ExpandMode.AUTOMATIC)
		.setShuffleMode(getPlaylistMode())
		.setRepeatMode(RepeatMode.OFF)
		.setOwner(getClass().getName())
		.build();
		
		if (playlist != null) {

			Radio46227_PlaylistManager.setLoadedPlaylist(playlist);
			
			intent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILES_RES_ID", R.array.Radio46227_track_files);
			intent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio46227_track_titles);
			intent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio46227_track_descriptions);
			intent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio46227_track_types);
			intent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME", "Radio46227_playlist.json");
			intent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			bindListAdapter(getListView());
		}
	}
	
	/**
	 * The first call creates the PlaylistAdapter with the radio row layout, and later calls swap
	 * the new playlist into the existing adapter. The saved first row and its pixel offset are
	 * applied afterwards, defaulting to the top of the list (0, 0).
	 */
	private void bindListAdapter(final ListView listView) {

		if (listView != null) {
			
			if (getListAdapter() == null) {
				final PlaylistAdapter adapter = new PlaylistAdapter(this,
						this.playlist,
						R.layout.audio_list_row_radio46227
						);
				setListAdapter(adapter);
			} else {
				final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(this.playlist);
				}
			}
	
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				final int listIndex = prefs.getInt("listIndex", 0);
				final int listTop = prefs.getInt("listTop", 0);
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			// Playback of track 0 starts only when the service is stopped, or is paused on a
			// different playlist. The flag is cleared either way, so this happens at most once per
			// request.
			if (this.pendingPlayback && this.playlist != null && this.audioService != null) {
				boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
				if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist)) {
					playTrack(0);
				}
				this.pendingPlayback = false;
			}
		}
	}
	
	/**
	 * The track is taken from the list adapter at the same index. The playlist is handed to the
	 * service with auto-resume off, and a play intent carrying the index is sent. The title view
	 * is cleared so the next update redraws it. If the service is not bound yet, the same intent
	 * is used to bind it; otherwise the now-playing display is refreshed at once.
	 */
	private void playTrack(final int trackIndex) {
		if (this.playlist != null) {
			this.playlist.setCurrentIndex(trackIndex);
		}
		final AudioItem item = (AudioItem) getListAdapter().getItem(trackIndex);
		if (item != null && this.audioService != null) {
			this.audioService.setPlaylist(this.playlist);
			this.audioService.notifyPlaylistChanged();
			this.audioService.setAutoResume(false);
			final Intent intent = new Intent(this.audioService.getPlayAction(), null, Radio46227.this, this.audioService.getClass());
			intent.putExtra("com.mivorio.dev245803.app307264.extra.TRACK_INDEX", trackIndex);
			startService(intent);

			this.trackTitleView = null;
			
			if (!this.serviceBound) {
				this.bindingService = true;
				bindService(intent, this.playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				updateNowPlaying();
			}
		}
	}
	
	@Override
	protected void onListItemClick(ListView listView, View view, int index, long id) {
		// List positions become playlist indices by adding queueOffset. For example, with an
		// offset of 0, row 3 plays track 3. A negative result is ignored.
		final int trackIndex = index + this.queueOffset;
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}
		super.onListItemClick(listView, view, index, id);
	}
	
	/**
	 * The repeat mode is applied to the service and to the playlist, then stored by enum name
	 * under REPEAT_MODE in the shared AudioActivity preferences. commit writes it before
	 * returning. Menu choices pass a null message and stay silent; the repeat indicator passes
	 * text that is shown as a toast.
	 */
	private void setRepeatMode(final RepeatMode repeatMode, final String statusMessage) {
		
		if (this.audioService != null) {
			this.audioService.setRepeatMode(repeatMode);
		}
		if (this.playlist != null) {
			this.playlist.setRepeatMode(repeatMode);
		}
		
		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app307264.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0) {
			showStatusToast(statusMessage);
		}
	}
	
	/**
	 * After onServiceConnected has adopted the service's playlist, this playlist and the service's
	 * may be the same object. Setting the mode on both is harmless in that case. The name is
	 * stored under PLAYLIST_MODE.
	 */
	private void setShuffleMode(final ShuffleMode shuffleMode, final String statusMessage) {
		
		if (this.playlist != null) {
			this.playlist.setShuffleMode(shuffleMode);
		}
		
		final Playlist audioServicePlaylist;
		if (this.audioService != null) {
			audioServicePlaylist = this.audioService.getPlaylist();
		} else {
			audioServicePlaylist = null;
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.setShuffleMode(shuffleMode);
		}

		final SharedPreferences prefs = getSharedPreferences("com.mivorio.dev245803.app307264.AudioActivity", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (statusMessage != null && statusMessage.length() > 0) {
			showStatusToast(statusMessage);
		}
	}
	
	/**
	 * The mode is taken from the activity's playlist first, then from the service, and SEQUENTIAL
	 * is the fallback. The local variable starts as null, so the outer check always passes.
	 */
	private ShuffleMode getPlaylistMode() {
		ShuffleMode shuffleMode = null;
		if (shuffleMode == null) {
			if (this.playlist != null) {
				shuffleMode = this.playlist.getShuffleMode();
			} else if (this.audioService != null) {
				shuffleMode = this.audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}
	
	/**
	 * The repeat mode follows the same order as getPlaylistMode: playlist, then service, then OFF.
	 */
	private RepeatMode getRepeatMode() {
		if (this.playlist != null) {
			return this.playlist.getRepeatMode();
		}
		return this.audioService != null ? this.audioService.getRepeatMode() : RepeatMode.OFF;
	}
	
	/**
	 * The first visible row and its top offset are stored. The offset is negative when the row is
	 * partly scrolled off: a row 5 scrolled up by 20 px gives (5, -20), which setSelectionFromTop
	 * in bindListAdapter restores exactly. With no children the offset is 0.
	 */
	private void savePosition() {
		final int listIndex = getListView().getFirstVisiblePosition();
		final View v = getListView().getChildAt(0);
		final int listTop = (v == null) ? 0 : v.getTop();
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (this.playlist != null) {
					editor.putString("playerState", this.playlist.getPlayerState().name());
					editor.putInt("currentTrack", this.playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		
		final MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);
		
		// The share item keeps its action provider, with its own history file and the current
		// share intent, only when hasShareAction is set; otherwise it is removed. The default menu
		// is inflated after that.
		if (this.hasShareAction) {
			final MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				final ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				shareProvider.setShareHistoryFileName("share_history.xml");
				final Intent shareIntent = buildShareIntent();
				shareProvider.setShareIntent(shareIntent);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
		inflater.inflate(R.menu.default_options_menu, menu);
		
		// The refresh item is kept only for expandable playlists. Its reference is stored for
		// showRefreshProgress, and a spinner requested before the menu existed is applied now.
		if (this.refreshNeeded) {
			this.refreshMenuItem = menu.findItem(R.id.refresh);
			if (this.progressPending) {
				showRefreshProgress();
			}
		} else {
			this.refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		
		return super.onPrepareOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem menuItem) {
		
		// The shuffle cases leave result false, so those items are still offered to
		// ActionBarHelper and then to the superclass. The repeat cases count as handled only when
		// a playlist exists.
		boolean result = false;
		
		switch (menuItem.getItemId()) {
			case R.id.stop:
				// Stop the current track.
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, Radio46227.this, this.audioService.getClass()));
				}
				result = true;
				break;
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				result = true;
				break;
			case R.id.share:
				startActivity(buildShareIntent());
				result = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (this.playlist != null) {
					setRepeatMode(RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			}
		}
		if (!result) {
		    if (ActionBarHelper.handleOptionsItem(this, menuItem)) {
		        result = true;
		    }
		}
		if (!result) {
			result = super.onOptionsItemSelected(menuItem);
		}
		return result;
	}
	
	/**
	 * This is true only when the service's playlist is the same playlist as the one shown here.
	 * Most updates driven by the service are gated on it, so broadcasts about another playlist do
	 * not touch this screen.
	 */
	private boolean isPlayingPlaylist() {
		return this.audioService != null
		&& this.playlist != null
		&& this.playlist.isSamePlaylist(this.audioService.getPlaylist());
	}
	
	@Override
	public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		final AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// Each menu item's id stores the list position, not the track index, and its group id
		// encodes the action. onContextItemSelected adds queueOffset again to find the track.
		final int trackIndex = info.position + this.queueOffset;
		if (this.playlist != null && this.playlist.isValidIndex(trackIndex)) {
			final AudioItem item = this.playlist.getItem(trackIndex);

			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			if (this.ringtoneEnabled && hasPhoneService()) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (this.notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (this.alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (this.shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}
	
	@Override
	public boolean onContextItemSelected(final android.view.MenuItem item) {
		
		boolean result;
		final int listPosition = item.getItemId();
		// An item id of -1 is not one of these rows and is passed to the superclass. Unknown group
		// ids return the superclass result directly. Every known group reports true even when its
		// checks prevent any action.
		if (listPosition != -1) {

			final int trackIndex = listPosition + this.queueOffset; 
			final int groupId = item.getGroupId();
			switch (groupId) {
				case 1 /* Set as ringtone */:
					if (this.ringtoneEnabled) {
						setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2 /* Set as notification sound */:
					if (this.notificationEnabled) {
						setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3 /* Set as alarm sound */:
					if (this.alarmEnabled) {
						setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					}
					break;
				case 4 /* Share */:
					if (this.shareEnabled) {
						final String message;
						Intent intent = null;
						if (this.playlist != null) {
							final AudioItem trackItem = this.playlist.getItem(trackIndex);
							if (trackItem != null) {
								message = formatNowPlaying(trackItem);
								final String shareText = (message.length() == 0) ? getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, this.themeColor)) : message;
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, shareText);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null) {
							startActivity(intent);
						}
					}
					break;
				case 6 /* Track info */: {
					if (this.playlist != null) {
						final AudioItem trackItem = this.playlist.getItem(trackIndex);
						if (trackItem != null) {
							// The item is kept for onPrepareDialog, which starts the lookup when
							// dialog 3 is shown.
							this.pendingTrackItem = trackItem;
							showDialog(3);
						}
					}
					break;
				}
				case 11 /* Download and play */: {
					if (this.playlist != null) {
						final AudioItem trackItem = this.playlist.getItem(trackIndex);
						// Only cacheable tracks that are not live streams are downloaded. A bound
						// cache service is called directly; otherwise AudioCacheService is started
						// with a DOWNLOAD intent whose AUTOPLAY extra is true here and false in
						// the plain download case.
						if (trackItem != null && trackItem.isCacheable() && !trackItem.getType().isStream()) {
							if (this.cacheService != null) {
								this.cacheService.download(trackItem.getUri(), false, true);
							} else {
								final Intent cacheIntent = new Intent("com.mivorio.dev245803.app307264.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev245803.app307264.extra.FROM_URI", trackItem.getUri());
								cacheIntent.putExtra("com.mivorio.dev245803.app307264.extra.AUTOPLAY", true);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				case 12 /* Download */: {
					if (this.playlist != null) {
						final AudioItem trackItem = this.playlist.getItem(trackIndex);
						if (trackItem != null && trackItem.isCacheable() && !trackItem.getType().isStream()) {
							if (this.cacheService != null) {
								this.cacheService.download(trackItem.getUri(), false, false);
							} else {
								final Intent cacheIntent = new Intent("com.mivorio.dev245803.app307264.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev245803.app307264.extra.FROM_URI", trackItem.getUri());
								cacheIntent.putExtra("com.mivorio.dev245803.app307264.extra.AUTOPLAY", false);
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				case 13 /* Stop download */: {
					if (this.playlist != null && this.cacheService != null) {
						final AudioItem trackItem = this.playlist.getItem(trackIndex);
						if (trackItem != null) {
							this.cacheService.cancelDownload(trackItem.getUri());
						}
					}
					break;
				}
				case 14 /* Play */:
					playTrack(trackIndex);
					break;
				case 15 /* Play */:
					playTrack(trackIndex);
					break;
				case 16 /* Pause */: {
					// Pause and stop act only on the row that is the current track of the playlist
					// the service is playing. Other rows are ignored.
					if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(trackIndex)) {
						this.audioService.notifyPlaylistChanged();
						this.audioService.setAutoResume(false);
						startService(new Intent(this.audioService.getPauseAction(), null, Radio46227.this, this.audioService.getClass()));
					}
					break;
				}
				case 17 /* Stop */: {
					
					if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(trackIndex)) {
						this.audioService.notifyPlaylistChanged();
						this.audioService.setAutoResume(false);
						startService(new Intent(this.audioService.getStopAction(), null, Radio46227.this, this.audioService.getClass()));
					}
					break;
				}
				case 18 /* Cancel download */: {

					if (this.audioService != null && this.playlist != null) {
						boolean needsRefresh = false;
						// For the current track of the playing playlist, the service is stopped
						// and the cached progress reset. For any other row only the progress is
						// reset, and only if the cache service is bound. The list is refreshed
						// whenever one of these happened.
						if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentTrack(trackIndex)) {
							this.audioService.notifyPlaylistChanged();
							this.audioService.setAutoResume(false);
							this.audioService.stop();
							if (this.cacheService != null) {
								this.cacheService.setProgress(this.playlist.getTrackId(trackIndex), 0);
							}
							needsRefresh = true;
						} else if (this.cacheService != null) {
							this.cacheService.setProgress(this.playlist.getTrackId(trackIndex), 0);
							needsRefresh = true;
						}
						if (needsRefresh) {
							final BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}
				case 19 /* Delete cached track */: {
					if (this.playlist != null) {
						final AudioItem trackItem = this.playlist.getItem(trackIndex);
						if (trackItem != null) {
							if (this.cacheService != null) {
								this.cacheService.deleteCachedFile(trackItem.getUri());
							} else {
								final Intent cacheIntent = new Intent("com.mivorio.dev245803.app307264.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								cacheIntent.putExtra("com.mivorio.dev245803.app307264.extra.FROM_URI", trackItem.getUri());
								startService(cacheIntent);
							}
						}
					}
					break;
				}
				default:
					return super.onContextItemSelected(item);
			}
			result = true;
		} else {
			result = super.onContextItemSelected(item);
		}
		
		return result;
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		
		Dialog dialog = null;
		switch (id) {
			case 0: {
				dialog = DialogFactory.create(this);
				break;
			}
			case 2: {
				// The inflated view is kept in trackInfoView so that onPrepareDialog can fill its
				// fields and onSaveInstanceState can read its scroll position. Both OK and cancel
				// clear showingTrackInfo.
				this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(this.trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(final DialogInterface dialog, final int id) {
						Radio46227.this.showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						Radio46227.this.showingTrackInfo = false;
					}
				})
				.create();
				break;
			}
			case 3: {
				final ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling stops the running lookup and removes the dialog, so the next
				// showDialog(3) builds a fresh one. The cleanup happens only while a task is
				// recorded.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(final DialogInterface dialog) {
						if (Radio46227.this.trackInfoTask != null) {
							Radio46227.this.trackInfoTask.cancel(true);
							Radio46227.this.trackInfoTask = null;
							Radio46227.this.pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});
				dialog = progressDialog;
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(final int id, final Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Dialog 2 is filled only while showingTrackInfo is set. Each section, made of heading,
		// divider line and text, is hidden when its value is null or empty, and the title falls
		// back to track_has_no_title.
		if (id == 2) {
			if (this.showingTrackInfo && this.trackInfoView != null) {
				final TextView titleView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
						titleView.setText(this.trackInfoTitle);
					} else {
						titleView.setText(getString(R.string.track_has_no_title));
					}
				}
				
				final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
				final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
				final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
				if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(this.trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}
				
				final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
				final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
				final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
				if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(this.trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
				final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
				final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
				if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(this.trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
				final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
				final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
				if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(this.trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
				final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
				final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
				if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(this.trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the new description has been
							// laid out. Before that the scroll view does not know how tall its
							// content is.
							scrollView.post(new Runnable() { 
								@Override
								public void run() { 
									scrollView.scrollTo(0, Radio46227.this.trackInfoScrollY); 
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		} else if (id == 3) {
			// Each time dialog 3 is prepared, a new lookup starts for pendingTrackItem and
			// replaces trackInfoTask. Every path ends by removing dialog 3 and, except when there
			// is no item, showing dialog 2.
			final AudioItem trackItem = this.pendingTrackItem;
			if (trackItem != null) {
				if (trackItem.getType().isStream()) {
					// Get live stream information.
					this.pendingTrackItem = trackItem;
					// For a live stream the title becomes the station title, two line separators
					// and the song title, for example "Station", blank line, "Song". The shoutcast
					// block lists server status, listeners, peak, maximum and bitrate, one per
					// line, and any non-zero status counts as online.
					final MetadataTask metadataTask = new MetadataTask(new MetadataTask.MetadataListener() {
						
						@Override
						public final void onMetadataLoaded(final StreamMetadata metadata) {
							
							removeDialog(3);
							Radio46227.this.pendingTrackItem = null;
							if (metadata != null && metadata != StreamMetadata.empty()) {
								final String newLine = System.getProperty("line.separator");
								if (metadata.getSongTitle().length() > 0) {
									Radio46227.this.trackInfoTitle = trackItem.getTitle() + newLine + newLine + metadata.getSongTitle();
								} else {
									Radio46227.this.trackInfoTitle = trackItem.getTitle();
								}
								final int status = metadata.getStatus();
								final String serverStatus = (status != 0) ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline);
								final String currentListeners = getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.getCurrentListeners()), Integer.valueOf(metadata.getUniqueListeners()));
								final String peakListeners = getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.getPeakListeners()));
								final String maxListeners = getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.getMaxListeners()));
								final String bitrate = getString(R.string.metadata_bitrate, Integer.valueOf(metadata.getBitrate()));
								Radio46227.this.trackInfoShoutcast = serverStatus + newLine + currentListeners + newLine + peakListeners + newLine + maxListeners + newLine + bitrate;
							} else {
								Radio46227.this.trackInfoTitle = trackItem.getTitle();
								Radio46227.this.trackInfoShoutcast = "";
							}
							Radio46227.this.trackInfoArtist = "";
							Radio46227.this.trackInfoAlbum = "";
							Radio46227.this.trackInfoYear = "";
							Radio46227.this.trackInfoDescription = trackItem.getDescription();
							Radio46227.this.trackInfoScrollY = 0;
							Radio46227.this.showingTrackInfo = true;
							Radio46227.this.trackInfoTask = null;
							showDialog(2);
						}
					});
					this.trackInfoTask = metadataTask;
					metadataTask.execute(trackItem.getUri());
				} else {
					// Get track information.
					this.pendingTrackItem = trackItem;
					final TrackInfoListener listener = new TrackInfoListener() {
						@Override
						public final void onTrackInfoLoaded(final TrackInfo result) {
							removeDialog(3);
							Radio46227.this.pendingTrackItem = null;
							Radio46227.this.trackInfoTitle = trackItem.getTitle();
							if (result != null) {
								Radio46227.this.trackInfoArtist = result.getArtist();
								Radio46227.this.trackInfoAlbum = result.getAlbum();
								Radio46227.this.trackInfoYear = result.getYear();
							} else {
								Radio46227.this.trackInfoArtist = "";
								Radio46227.this.trackInfoAlbum = "";
								Radio46227.this.trackInfoYear = "";
							}
							Radio46227.this.trackInfoShoutcast = "";
							Radio46227.this.trackInfoDescription = trackItem.getDescription();
							Radio46227.this.trackInfoScrollY = 0;
							Radio46227.this.showingTrackInfo = true;
							Radio46227.this.trackInfoTask = null;
							showDialog(2);
						}
					};
					// Asset tracks are opened from the app's assets, with the playlist folder in
					// front when one is set: folder "music" and uri "a.mp3" open "music/a.mp3".
					// Other tracks are read from their uri by StreamTrackInfoTask.
					if (trackItem.isAsset()) {
						final AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
						this.trackInfoTask = assetTask;
						
						try {
							String trackFilename = trackItem.getUri();
							final String folder = this.playlist.getFolder();
							if (folder != null && !"".equals(folder)) {
								trackFilename = folder + "/" + trackFilename;
							}
							assetTask.execute(getAssets().openFd(trackFilename));
						} catch (final IOException ex) {
							ex.printStackTrace();
							this.trackInfoTask = null;
							
							this.pendingTrackItem = null;
							
							// The fallback is posted so it runs after onPrepareDialog returns. It
							// replaces the progress dialog with an info dialog that shows only the
							// title and description.
							if (this.handler != null) {
								this.handler.post(new Runnable() {
									@Override
									public final void run() {
										removeDialog(3);
										Radio46227.this.pendingTrackItem = null;
										Radio46227.this.trackInfoTask = null;
										Radio46227.this.trackInfoTitle = trackItem.getTitle();
										Radio46227.this.trackInfoArtist = "";
										Radio46227.this.trackInfoAlbum = "";
										Radio46227.this.trackInfoYear = "";
										Radio46227.this.trackInfoShoutcast = "";
										Radio46227.this.trackInfoDescription = trackItem.getDescription();
										Radio46227.this.trackInfoScrollY = 0;
										Radio46227.this.showingTrackInfo = true;
										showDialog(2);
									}
								});
							}
						}
					} else {
						final StreamTrackInfoTask streamTask = new StreamTrackInfoTask(listener);
						this.trackInfoTask = streamTask;
						streamTask.execute(trackItem.getUri());
					}
				}
			} else {
				// With no pending item, the progress dialog is removed and a toast shown. This is
				// posted to run after the current preparation call returns.
				if (this.handler != null) {
					this.handler.post(new Runnable() {
						@Override
						public final void run() {
							removeDialog(3);
							Toast.makeText(Radio46227.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
						}
					});
				}
			}
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasPhoneService() {
		// Only a device that reports no phone type counts as having no phone service.
		final TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * The checks run in this order: external storage mounted, a playlist present, a valid index,
	 * not a live stream, and phone service when the type is RINGTONE. Only then is
	 * SetRingtoneService started with the item, the playlist folder and the type; its results are
	 * broadcast to SetRingtoneReceiver.
	 */
	private void setAsRingtone(final int trackIndex, final int type) {
		
		final String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			
			// Get the selected track.
			AudioItem trackItem = null;
			if (this.playlist != null) {
				if (this.playlist.isValidIndex(trackIndex)) {
					trackItem = this.playlist.getItem(trackIndex);
				}
				if (trackItem != null) {
					if (trackItem.getType().isStream()) {
						// Can't set live streams as ringtones.
						final String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
					} else {
						if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
							// Device has no phone service.
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						} else {
							final Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.mivorio.dev245803.app307264.SetRingtoneService.AUDIO_ITEM", trackItem);
							intent.putExtra("com.mivorio.dev245803.app307264.SetRingtoneService.AUDIO_FOLDER", this.playlist.getFolder());
							intent.putExtra("com.mivorio.dev245803.app307264.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				// No playlist.
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			// External storage is not mounted.
			final String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Only the three RingtoneManager types have names, and any other value throws
	 * IllegalArgumentException. onContextItemSelected passes only these three.
	 */
	private String getRingtoneTypeName(final int type) {
		
		String typeName = null;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE: {
			typeName = getString(R.string.ringtone);
			break;
		}
		case RingtoneManager.TYPE_NOTIFICATION: {
			typeName = getString(R.string.notification_sound);
			break;
		}
		case RingtoneManager.TYPE_ALARM: {
			typeName = getString(R.string.alarm_sound);
			break;
		}
		default: {
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		}
		return typeName;
	}
	
	private Intent buildShareIntent() {
		
		// Once the service has started, its now-playing text is used unless it is empty or the
		// no_track string, and a remote current item's uri is appended. Otherwise the playlist's
		// current item is formatted. If the message is still empty, it falls back to listening to
		// the app title.
		String message = "";
		if (this.audioService != null && this.audioService.hasStarted()) {
			final String track = this.audioService.getNowPlayingText();
			if (track != null && track.length() > 0 && !track.equals(getString(R.string.no_track))) {
				message = getString(R.string.listening_to, track);
			}
			final AudioItem item = this.audioService.getCurrentItem();
			if (item != null && item.isRemote()) {
				if (message.length() > 0) {
					message += " ";
				}
				message += item.getUri();
			}
		} else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
			message = formatNowPlaying(this.playlist.getCurrentItem());
		}
		final String shareText = (message.length() == 0) ? getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, this.themeColor)) : message;
		final Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	/**
	 * Non-empty artist, album and year are joined in parentheses after the title. For example,
	 * title "Song", artist "Band", album "Live" and no year give "Song (Band, Live)". A remote
	 * item gets its uri appended after a space. Without a title the uri alone is used, and the
	 * result is always wrapped in the listening_to string.
	 */
	private String formatNowPlaying(final AudioItem item) {
		
		String message = "";
		if (item != null) {
			// Construct the string from the track information.
			final String title = item.getTitle();
			if (title != null && title.length() > 0) {
				final String artist = item.getArtist();
				final String album = item.getAlbum();
				final String year = item.getYear();
				final boolean hasArtist = artist != null && artist.length() > 0;
				final boolean hasAlbum = album != null && album.length() > 0;
				final boolean hasYear = year != null && year.length() > 0;
				message = title;
				if (hasArtist || hasAlbum || hasYear) {
					message += " (";
					if (hasArtist) {
						message += artist;
						if (hasAlbum) {
							message += ", " + album;
						}
						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasAlbum) {
						message += album;
						if (hasYear) {
							message += ", " + year;
						}
					} else if (hasYear) {
						message += year;
					}
					message += ")";
				}
				if (item.isRemote()) {
					if (message.length() > 0) {
						message += " ";
					}
					message += item.getUri();
				}
			} else {
				final String trackUri = item.getUri();
				if (trackUri != null && trackUri.length() > 0) {
					message = item.getUri();
				} else {
					message = "";
				}
			}
		}
		return getString(R.string.listening_to, message);
	}

	/** 
	 * Handles the player control clicks.
	 */
	@Override
	public void onClick(final View view) {
		
		if (view != null) {
			final int id = view.getId();
			if (id == R.id.play) {
				// Start playback.
				if (this.audioService != null) {
					this.audioService.setPlaylist(this.playlist);
					this.audioService.notifyPlaylistChanged();
					final Intent intent = new Intent(this.audioService.getPlayAction(), null, Radio46227.this, this.audioService.getClass());
					// The play intent uses the playlist's current index, or 0 when there is no
					// playlist. The player type extra repeats the one on the bind intent.
					final int trackIndex = (this.playlist != null) ? this.playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev245803.app307264.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev245803.app307264.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
			} else if (id == R.id.pause) {
				// Pause the current track.
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getPauseAction(), null, Radio46227.this, this.audioService.getClass()));
				}
			} else if (id == R.id.stop) {
				// Stop the current track.
				if (this.audioService != null) {
					startService(new Intent(this.audioService.getStopAction(), null, Radio46227.this, this.audioService.getClass()));
				}
			}  else if (id == R.id.prev) {
				// When the service plays this playlist, skip and rewind are sent to the service.
				// Otherwise only the local playlist's selection moves, and the list is redrawn to
				// show it.
				if (isPlayingPlaylist()) {
					// Back up to the previous track.
					startService(new Intent(this.audioService.getRewindAction(), null, Radio46227.this, this.audioService.getClass()));
				} else {
					// Select the previous track manually.
					if (this.playlist != null) {
						this.playlist.previous();
						final BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					// Advance to the next track.
					startService(new Intent(this.audioService.getSkipAction(), null, Radio46227.this, this.audioService.getClass()));
				} else {
					// Select the next track manually.
					if (this.playlist != null) {
						this.playlist.advance(AdvanceReason.MANUAL);
						final BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle_box) {
				if (getPlaylistMode() == ShuffleMode.SEQUENTIAL) {
					setShuffleMode(ShuffleMode.SHUFFLE, "Shuffle is on.");
				} else {
					setShuffleMode(ShuffleMode.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to
				// OFF, with a toast for each step.
				switch (getRepeatMode()) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}
	
	/**
	 * When the refresh item exists, the spinner replaces its icon at once. Otherwise
	 * progressPending remembers the request until onCreateOptionsMenu runs.
	 */
	private void showRefreshProgress() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			this.progressPending = false;
		} else {
			this.progressPending = true;
		}
	}

	private void hideRefreshProgress() {
		if (this.refreshMenuItem != null) {
			this.refreshMenuItem.setActionView(null);
		}
		this.progressPending = false;
	}

	private void updateNowPlaying() {
		
		// Nothing updates unless the service is playing this playlist. The title is written only
		// while trackTitleView is null, so it is redrawn only after onStop or playTrack clears
		// that field. A position of -1 shows "0:00".
		if (this.audioService != null && isPlayingPlaylist()) {
			
			if (this.audioService.hasStarted()) {
				
				if (this.trackTitleView == null) {
					setTrackTitle(this.audioService.getNowPlayingText());
				}
				
				final int seekPosition = this.audioService.getPosition();
				if (seekPosition != -1) {
					setTimeText(TimeFormatter.format(seekPosition));
				} else {
					setTimeText("0:00");
				}
				
				if (this.audioService.isPlaying()) {
					if (this.currentTimeView != null) {
						// a loop already running is replaced, so only one runs
						this.currentTimeView.removeCallbacks(this.progressUpdater);
						this.currentTimeView.postDelayed(this.progressUpdater, 1000);
					}
				}
			} else {
				setTimeText("0:00");
			}
			
			updatePlayPauseButtons(this.audioService.isPlaying());
		}
	}

	/**
	 * Aligns the given playlist with the state of the service and hands it to the service.
	 */
	private void applyServiceState(final Playlist newPlaylist) {
		if (this.audioService != null && newPlaylist != null) {
			final Playlist servicePlaylist = this.audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.prepareComparison();
				// Playlist.prepareComparison is called before contentEquals. If the service's list
				// differs in content and is a different playlist from the new one, the method
				// returns without handing anything over.
				if (!servicePlaylist.contentEquals(this.playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int position = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it still points at the service's current
					// item. Otherwise that item is searched for in the new list, first as an item
					// and then by uri. For example, if index 4 no longer holds the playing item
					// but the new list holds it at 2, the current index becomes 2.
					if (position == -1 || !AudioItem.sameItem(servicePlaylist.getItem(position), this.audioService.getCurrentItem())) {
						final AudioItem currentItem = this.audioService.getCurrentItem();
						if (currentItem != null) {
							position = newPlaylist.indexOf(currentItem);
							if (position == -1) {
								position = newPlaylist.indexOf(currentItem.getUri());
							}
						} else {
							position = -1;
						}
					}
					if (newPlaylist.isValidIndex(position)) {
						newPlaylist.setCurrentIndex(position);
					}
				}
				newPlaylist.setPlayerState(this.audioService.getState());
			}
			this.audioService.setPlaylist(newPlaylist);
			this.audioService.notifyPlaylistChanged();
		}
	}

	private boolean cachedFileExists(final String uri) {
		// This is false when there is no cache service or the uri is null or empty. Otherwise it
		// checks the file path the cache service reports.
		return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getFilePath(uri)).exists();
	}

	private void startBlinking() {
		if (this.blinkTimer != null) {
			this.blinkTimer.start();
		}
	}

	/**
	 * Stopping also forces the time view visible, so a pause that ended on an invisible blink
	 * phase does not leave the time hidden.
	 */
	private void stopBlinking() {
		if (this.blinkTimer != null && this.currentTimeView != null) {
			this.blinkTimer.stop();
			this.currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void resetSeekBar() {
		if (this.seekBar == null) {
			this.seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (this.seekBar != null) {
			this.seekBar.setProgress(0);
		}
		setTimeText("0:00");
	}

	/**
	 * The track info state is written by the lookup callbacks, read by onPrepareDialog for dialog
	 * 2, and saved and restored through the instance bundle. pendingTrackItem is set from the menu
	 * choice until a lookup callback clears it.
	 */
	boolean showingTrackInfo;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem pendingTrackItem;
	TrackInfoTask trackInfoTask;
	private View trackInfoView;
	
	/**
	 * Asks the playlist manager to load the saved playlist if it is not older
	 * than the given age.
	 */
	private void loadPlaylist(final long validityMillis) {
		final Intent intent = new Intent("com.mivorio.dev245803.app307264.Radio46227.PlaylistManager.action.LOAD", null, this, Radio46227_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME", "Radio46227_playlist.json");
		intent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.MAX_AGE_MILLISECS", validityMillis);
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
		// PlaylistManagerReceiver answers NOT_LOADED by expanding the playlist.
		startService(intent);
	}
	
	/**
	 * Asks the playlist manager to save the current playlist.
	 */
	private void savePlaylist() {
		final Intent intent = new Intent("com.mivorio.dev245803.app307264.Radio46227.PlaylistManager.action.SAVE", null, this, Radio46227_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME", "Radio46227_playlist.json");
		// The manager saves whatever was passed to setLoadedPlaylist, so the playlist is handed
		// over before the service is started.
		Radio46227_PlaylistManager.setLoadedPlaylist(this.playlist);
		startService(intent);
	}
	
 	/**
 	 * playlistExpandable is decided from Playlist.isExpandable in onCreate and gates the manager
 	 * work in onRestart and onStop. pendingPlayback asks for track 0 once a playlist and the
 	 * service are both available. retainingInstance is true from onRetainNonConfigurationInstance
 	 * until the next onPause.
 	 */
 	private boolean playlistExpandable;
	private boolean pendingPlayback;
	private boolean retainingInstance;
		
	private Parcelable listState;
	
	/** 
	 * The refresh menu item.
	 */
	private MenuItem refreshMenuItem;
	
	/** 
	 * Indicates whether a refresh progress indicator needs to be shown 
	 * in the action bar.
	 */
	private boolean progressPending;
	
	/** 
	 * Indicates whether a refresh button needs to be shown in the action bar.
	 */
	private boolean refreshNeeded;

	/**
	 * Offset added to list positions to get playlist indices.
	 */
	private int queueOffset;	 
	
	/** 
	 * The playlist.
	 */
	private Playlist playlist;
	
	private AudioCacheStore cacheManager;
	
	/**
	 * The sync task is cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheSyncTask;
	
	private SeekBar seekBar;
	
	/**
	 * The time view is found on first use by setTimeText. It also hosts the progress loop and is
	 * the view the blink timer hides and shows.
	 */
	private TextView currentTimeView;
	
	private ImageView backgroundImage;
	
	private ImageButton playButton, pauseButton, stopButton;
	
	/** 
	 * The current track title or status message.
	 */
	private String statusText;
	
	/**
	 * The AudioService.
	 */
	private AudioService audioService;

	/**
	 * On connect, the service and its state are recorded first and the display is updated. If the
	 * service already holds a non-empty playlist that matches this one, the activity adopts the
	 * service's object, so both share one instance and the adapter shows it. An empty service
	 * queue receives this playlist instead. A non-empty queue that does not match is left as it
	 * is.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			
			// The service runs in this process, so its binder hands out the service itself.
			Radio46227.this.audioService = (AudioService) ((LocalBinder) service).getService();
			Radio46227.this.serviceBound = true;
			
			// Set the now playing message.
			updateNowPlaying();
			
			if (Radio46227.this.audioService != null && isPlayingPlaylist() && Radio46227.this.audioService.getState() == PlayerState.Paused) {
				startBlinking();
			}
			
			final Playlist serviceQueue;
			if (Radio46227.this.playlist != null && Radio46227.this.audioService != null) {
				serviceQueue = Radio46227.this.audioService.getPlaylist();
				if (serviceQueue != null && serviceQueue.size() != 0) {
					if (Radio46227.this.playlist.matches(serviceQueue)) {

						Radio46227.this.playlist = serviceQueue;
						Radio46227.this.audioService.notifyPlaylistChanged();

						Radio46227.this.audioService.setAutoResume(false);
						
						final PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceQueue);
						}
					}
				} else {
					Radio46227.this.audioService.setPlaylist(Radio46227.this.playlist);
					Radio46227.this.audioService.notifyPlaylistChanged();
					Radio46227.this.audioService.setAutoResume(false);
				}
				
				if (Radio46227.this.pendingPlayback) {
					playTrack(0);
					Radio46227.this.pendingPlayback = false;
				}
			}
		}

		// Only the bound flag is cleared. The audioService reference stays until onDestroy.
		public final void onServiceDisconnected(final ComponentName className) {
			Radio46227.this.serviceBound = false;
		}
		
	};
	
	/**
	 * On connect, the cache service is switched to this screen's own cache file before any use. A
	 * disconnect clears the bound flag and the cacheManager field.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		
		public final void onServiceConnected(final ComponentName className, final IBinder service) {
			
			// The service runs in this process, so its binder hands out the service itself.
			Radio46227.this.cacheService = (AudioCacheService) ((LocalBinder) service).getService();
			Radio46227.this.cacheBound = true;
		    
			Radio46227.this.cacheService.switchCache("Radio46227_cache.dat");
		}

		public final void onServiceDisconnected(final ComponentName className) {
			Radio46227.this.cacheBound = false;
			
			Radio46227.this.cacheManager = null;
		}
	};
	
	private static ActionBarHelper.ListActionHelper actionBarHelper = new ActionBarHelper.ListActionHelper();

	private PlaylistManagerReceiver playlistReceiver;
	
	/** 
	 * The theme color.
	 */
	int themeColor = -1;
	
	/** 
	 * The player type preference.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	
	/**
	 * One Toast is created on first use and reused, and its text is replaced before each show.
	 */
	private Toast statusToast = null;
	
	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	
	private boolean cacheBound;
	private AudioCacheService cacheService;
	
	/**
	 * bindingService is set when bindService is called and serviceBound once the connection
	 * arrives. onStop clears both, and together they keep onStart from binding twice.
	 */
	private boolean serviceBound = false;
	private boolean bindingService = false;
	
	/**
	 * These flags decide which long-press actions are offered and carried out. Ringtone,
	 * notification and alarm start off; share starts on.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean hasShareAction = false;
	
	private boolean blinkVisible = false;
	/**
	 * The handler is created with the activity on the main thread and is used to post dialog
	 * follow-ups from onPrepareDialog.
	 */
	private final Handler handler = new Handler();

	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			// Every broadcast is ignored unless the service is playing this playlist. The STATE
			// extra must name a PlayerState constant, because valueOf throws for null or an
			// unknown name.
			if (isPlayingPlaylist()) {
				if ("com.mivorio.dev245803.app307264.broadcast.STATE_CHANGED".equals(action)) {
					
					final String stateName = intent.getStringExtra("com.mivorio.dev245803.app307264.extra.STATE");
					
					switch (PlayerState.valueOf(stateName)) {
					case Preparing:
						// Update the track title.
						if (Radio46227.this.audioService != null) {
							setTrackTitle(Radio46227.this.audioService.getNowPlayingText());
						}
						
						// Update the play/pause button.
						updatePlayPauseButtons(true);
						stopBlinking();
						if (Radio46227.this.seekBar != null) {
							Radio46227.this.seekBar.setProgress(0);
						}
						setTimeText("0:00");
						break;
					case Stopped:
						// Set the seek bar to zero.
						resetSeekBar();
						
						// Update the play/pause button.
						updatePlayPauseButtons(false);
						stopBlinking();
						
						// Clear the track title unless it shows "no track".
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updateNowPlaying();
						
						// Update the play/pause button.
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						// Update the play/pause button.
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
					}
					// After any state change the list is redrawn, so the rows' playback indicators
					// follow the service.
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
					
				} else if ("com.mivorio.dev245803.app307264.broadcast.POSITION_CHANGED".equals(action)) {
					if (Radio46227.this.seekBar != null) {
						final int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app307264.extra.SEEK_POSITION", 0);
						Radio46227.this.seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						final int seekPosition = intent.getIntExtra("com.mivorio.dev245803.app307264.extra.SEEK_POSITION", 0);
						setTimeText(TimeFormatter.format(seekPosition));
					}
				} else if ("com.mivorio.dev245803.app307264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					// Display the latest now playing text.
					String nowPlayingText = intent.getStringExtra("com.mivorio.dev245803.app307264.extra.NOW_PLAYING_TEXT");  
					// An empty text is shown as the no_track string. While the service is stopped,
					// a new text blanks the title instead, unless the title already shows
					// no_track.
					if (nowPlayingText == null || nowPlayingText.length() == 0) {
						nowPlayingText = getString(R.string.no_track);
					} else if (Radio46227.this.audioService != null && Radio46227.this.audioService.getState() == PlayerState.Stopped) {
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							nowPlayingText = "";
						}
					}
					setTrackTitle(nowPlayingText);
				} else if ("com.mivorio.dev245803.app307264.broadcast.TRACK_CHANGED".equals(action)) {
					
				} else if ("com.mivorio.dev245803.app307264.broadcast.ERROR".equals(action)) {
					// Set the status message to the error message.
					final String message = intent.getStringExtra("com.mivorio.dev245803.app307264.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}
		
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
		
		Radio46227 activity;
		
	}
	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent broadcastIntent) {
			
			final String action = broadcastIntent.getAction();
			if ("com.mivorio.dev245803.app307264.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.mivorio.dev245803.app307264.SetRingtoneService.ERROR".equals(action)) {
			}
		}
		
	}
	
	/**
	 * Handles playlist manager broadcasts.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(final Context context, final Intent broadcastIntent) {
			
			final String action = broadcastIntent.getAction();
			if ("com.mivorio.dev245803.app307264.Radio46227.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				
				// updateService is decided before the playlist is replaced. It is false when there
				// is no service, or when the service holds a playlist other than the current one.
				// The modes are also captured beforehand, so the loaded playlist inherits them
				// from the current playlist or the service.
				final Radio46227 activity = Radio46227.this;
				
				// Hand the new playlist to the service only if it has none
				// or is already playing this playlist.
				boolean updateService = true;
				if (activity.audioService == null
						|| activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
					updateService = false;
				}
				
				// Use the current repeat and shuffle modes.
				final RepeatMode currentRepeatMode = Radio46227.this.getRepeatMode();
				final ShuffleMode currentShuffleMode = Radio46227.this.getPlaylistMode();
				final Playlist playlist = Radio46227_PlaylistManager.getLoadedPlaylist();
				if (playlist != null) {
					activity.playlist = playlist;
					// A loaded playlist takes its repeat and shuffle modes from getRepeatMode and
					// getPlaylistMode.
					activity.playlist.setRepeatMode(currentRepeatMode);
					activity.playlist.setShuffleMode(currentShuffleMode);
					activity.applyServiceState(activity.playlist);
					
					bindListAdapter(activity.getListView());
					
					// After a load, the reconciled playlist is handed back to the manager to be
					// saved again.
					savePlaylist();
					
					if (updateService) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.notifyPlaylistChanged();
					}
					
					updateNowPlaying();
					if (activity.audioService != null && isPlayingPlaylist() && activity.audioService.getState() == PlayerState.Paused) {
						startBlinking();
					}
				}
				
			} else if ("com.mivorio.dev245803.app307264.Radio46227.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist.
				expandPlaylist();
				
			} else if ("com.mivorio.dev245803.app307264.Radio46227.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				// The same hand-over runs for an expanded playlist, without the save or the
				// now-playing refresh. The spinner is hidden even when the manager returned no
				// playlist.
				final Radio46227 activity = Radio46227.this;
				
				// Hand the new playlist to the service only if it has none
				// or is already playing this playlist.
				boolean updateService = true;
				if (activity.audioService == null
						|| activity.audioService.getPlaylist() != null && !activity.audioService.getPlaylist().isSamePlaylist(activity.playlist)) {
					updateService = false;
				}
				
				// Use the current repeat and shuffle modes.
				final RepeatMode currentRepeatMode = Radio46227.this.getRepeatMode();
				final ShuffleMode currentShuffleMode = Radio46227.this.getPlaylistMode();
				final Playlist playlist = Radio46227_PlaylistManager.getLoadedPlaylist();
				if (playlist != null) {
					activity.playlist = playlist;
					activity.playlist.setRepeatMode(currentRepeatMode);
					activity.playlist.setShuffleMode(currentShuffleMode);
					activity.applyServiceState(activity.playlist);
					
					bindListAdapter(activity.getListView());
					
					if (updateService) {
						activity.audioService.setPlaylist(activity.playlist);
						activity.audioService.notifyPlaylistChanged();
					}
				}
				
				activity.hideRefreshProgress();

			} else if ("com.mivorio.dev245803.app307264.Radio46227.PlaylistManager.broadcast.ERROR".equals(action)) {
				
				// Only ERROR_EXPANDING hides the spinner. The STATUS extra must name a
				// PlaylistManagerStatus constant or valueOf throws.
				final String statusName = broadcastIntent.getStringExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					final PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(statusName);
					if (status == PlaylistManagerStatus.ERROR_EXPANDING) {
						Radio46227.this.hideRefreshProgress();
					}
				}
			}
		}
		
	}
	
	/**
	 * Each tick reads the service position. A value of -1 shows "0:00" and is also passed to the
	 * seek bar. The runnable posts itself again one second later while playback continues, so the
	 * loop stops by itself when playback stops. onStop and updateNowPlaying remove it.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		public void run() {
			
			if (Radio46227.this.audioService != null) {
				if (Radio46227.this.seekBar != null) {
					
					// Update the time indicator.
					final int seekPosition = Radio46227.this.audioService.getPosition();
					if (seekPosition != -1) {
						Radio46227.this.seekBar.setProgress(seekPosition);
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						Radio46227.this.seekBar.setProgress(seekPosition);
						setTimeText("0:00");
					}
					
					// Schedule another update while playing.
					if (Radio46227.this.audioService.isPlaying()) {
						Radio46227.this.seekBar.postDelayed(this, 1000);
					}
				} else {
					
					// Update the time indicator.
					final int seekPosition = Radio46227.this.audioService.getPosition();
					if (seekPosition != -1) {
						setTimeText(TimeFormatter.format(seekPosition));
					} else {
						setTimeText("0:00");
					}
					
					// Schedule another update while playing.
					if (Radio46227.this.audioService.isPlaying()) {
						Radio46227.this.currentTimeView.postDelayed(this, 1000);
					}
				}
			}
		}
	};
	
	/**
	 * A null or empty message shows nothing.
	 */
	private void showStatusToast(final String message) {
		if (message != null && message.length() > 0) {
			if (this.statusToast == null) {
				this.statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (this.statusToast != null) {
				this.statusToast.setText(message);
				this.statusToast.show();
			}
		}
	}
	
	private void setTimeText(final String time) {
		if (this.currentTimeView == null) {
			this.currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (this.currentTimeView != null) {
			this.currentTimeView.setText(time);
		}
	}

	/**
	 * statusText is updated even when the title view is missing, so the text is still saved with
	 * the instance state.
	 */
	private void setTrackTitle(final String title) {
		
		this.statusText = title;
		if (this.trackTitleView == null) {
			this.trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (this.trackTitleView != null) {
			this.trackTitleView.setText(title);
		}
	}
	
	private void updatePlayPauseButtons(final boolean showPause) {
			// The pause button shows, and the play button hides, only when pause was requested and
			// the service is playing this playlist. In every other case play is visible and pause
			// is hidden.
			final boolean showPauseButton = showPause && isPlayingPlaylist();
			if (Radio46227.this.playButton == null) {
				Radio46227.this.playButton = (ImageButton) findViewById(R.id.play);
			}
			if (Radio46227.this.playButton != null) {
				if (showPauseButton) {
					playButton.setVisibility(View.GONE);
				} else {
					playButton.setVisibility(View.VISIBLE);
				}
			}
			
			if (Radio46227.this.pauseButton == null) {
				Radio46227.this.pauseButton = (ImageButton) findViewById(R.id.pause);
			}
			if (Radio46227.this.pauseButton != null) {
				if (showPauseButton) {
					pauseButton.setVisibility(View.VISIBLE);
				} else {
					pauseButton.setVisibility(View.GONE);
				}
			}

	}
	
	/**
	 * The display rotation is recorded in onCreate and stays -1 until then.
	 */
	private int displayRotation = -1;
	/**
	 * Each tick flips the time view between visible and invisible. startBlinking runs it while
	 * paused, and stopBlinking ends it with the view visible.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		
		@Override
		public final void run() {
			if (Radio46227.this.currentTimeView != null) {
				if (blinkVisible) {
					Radio46227.this.currentTimeView.setVisibility(View.VISIBLE);
				} else {
					Radio46227.this.currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * A null value means the title has not been written since the last reset. updateNowPlaying
	 * writes the title only in that case, and setTrackTitle looks the view up again.
	 */
	private TextView trackTitleView;
	
}
