/*
 * Shows a radio playlist as a list with play, pause and stop controls, and drives playback through
 * a bound AudioService by sending it action intents and reacting to its state, position,
 * now-playing text and error broadcasts. The playlist is either built straight from resource
 * arrays or, when expandable, loaded, expanded and saved as a JSON file by
 * Radio46224_PlaylistManager, whose broadcasts replace the playlist field and hand it to the
 * service. onStart binds the service and registers three receivers; onStop undoes both and may
 * request a save. Long-pressing a row opens a context menu for track info or sharing, among other
 * actions.
 */
package com.mivorio.dev245803.app307264;

import android.app.AlarmManager;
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
import android.content.res.AssetFileDescriptor;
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

import java.io.File;
import java.io.IOException;

/**
 * Also acts as the click listener that onCreate attaches to the play, pause and stop buttons.
 */
public class Radio46224 extends SherlockListActivity implements View.OnClickListener {
	private static boolean debugEnabled = true;

	/**
	 * Builds the screen and picks the playlist source. It restores dialog and status state from
	 * the bundle, then does one of three things: asks the playlist manager to load a saved file
	 * (expandable playlist), builds the playlist from resource arrays, or, when the manager is
	 * already busy, only shows refresh progress if it is expanding. It ends by recording the
	 * display rotation in lastRotation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null ) {
			stub.setLayoutResource(R.layout.radio_controls);
			// With NO_ID the inflated root keeps the id it has in radio_controls instead of taking
			// an id from the stub.
			stub.setInflatedId(ViewStub.NO_ID);
			View view = stub.inflate();
			if (view != null) {
				final TextView text = (TextView) view.findViewById(R.id.track_title);
				if (text != null) {
					try {
						// parseColor throws IllegalArgumentException for a string it can't parse;
						// the empty catch then leaves the layout's own text color.
						int color = Color.parseColor("#bebebe");
						text.setTextColor(color);
					}
					catch (IllegalArgumentException e) { }
				}
			}
			else
				stub.setVisibility(View.GONE);
		}

		// Each button is looked up only while its field is null and then gets this activity as
		// click listener; a layout without the button leaves the field null, and
		// updatePlayPauseButtons skips it.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		if (stopButton == null)
			stopButton = (ImageButton) findViewById(R.id.stop);
		if (stopButton != null)
			stopButton.setOnClickListener(this);

		// -1 marks the theme color as not yet read, so it is fetched once per activity instance
		// and reused by onStart.
		if (themeColor == -1)
			themeColor = ActionBarHelper.getThemeColor(this);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			// listHelper is a static field, so one helper serves every instance of this activity.
			ActionBarHelper.setup(actionBar, false, listHelper.shouldUseLogo(this, "list"));
			ActionBarHelper.applyThemeColor(actionBar, themeColor);
		}

		ListView listView = getListView();
		// Registering the list makes a long press on a row call onCreateContextMenu with that
		// row's AdapterContextMenuInfo.
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
			ImageLoader.load(backgroundImage, getResources(), R.drawable.radio46224_background_image);

		View frostingView = findViewById(R.id.background_frosting);
		// The ARGB value has alpha 0x7f out of 0xff, so the background image shows through the
		// frosting at about half strength.
		if (frostingView != null)
			frostingView.setBackgroundColor(0x7f333333);

		// True when the bundle says a track info dialog was showing or its fetch was pending; it
		// only affects the max age passed to requestPlaylistLoad below.
		boolean showTrackInfo = false;

		if (savedInstanceState != null) {
			// The chained assignment restores the field and seeds the local from the same saved
			// flag.
			showTrackInfo = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

			// A non-null item means a track info fetch was running when the state was saved;
			// onPrepareDialog starts a new fetch from this field when the progress dialog is
			// prepared again.
			pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
				showTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			// Defaults to 0 because onSaveInstanceState writes this key only while the info dialog
			// is showing.
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			// setTrackTitle also writes statusText again, so the saved text is both shown and kept
			// for the next save.
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			// Set when showRefreshProgress ran before the options menu existed;
			// onCreateOptionsMenu checks it and starts the progress then.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		// Cleared on every create; restoreListState and onServiceConnected start track 0 only
		// while it is true.
		resumePlaybackPending = false;

		// When the manager is neither loading nor expanding, this activity starts the work itself;
		// otherwise it waits for the manager's result broadcast, which PlaylistManagerReceiver
		// handles once onStart has registered it.
		if (!Radio46224_PlaylistManager.isLoadingOrExpanding(this)) {
			// Whether the playlist can expand is decided from the track types and files arrays
			// alone.
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Radio46224_track_types,
					R.array.Radio46224_track_files);
			if (playlistExpandable) {
				// Keeps the refresh item in the options menu, which onCreateOptionsMenu removes
				// when this flag is false.
				needRefreshAction = true;
				boolean freshStart = !showingTrackInfo && !showTrackInfo;
				// A saved playlist up to a day old is accepted when no track info dialog is showing
				// or pending; otherwise a max age of 0 is passed to the manager instead.
				requestPlaylistLoad(freshStart ? AlarmManager.INTERVAL_DAY : 0l);
			}
			else {
				// In a new instance both playlist and audioService are still null here, so
				// getPlaylistMode returns SEQUENTIAL for the shuffle mode. The four arrays are
				// parallel: entry n of files, titles, descriptions and types describes track n.
				playlist = new Playlist.Builder(this)
								.setId("Radio46224/radio_playlist_307264_245803_46224")
								.setTracks(this,
									R.array.Radio46224_track_files,
									R.array.Radio46224_track_titles,
									R.array.Radio46224_track_descriptions,
									R.array.Radio46224_track_types)
								.setExpandMode(Playlist.ExpandMode.AUTOMATIC)
								.setShuffleMode(getPlaylistMode())
								.setRepeatMode(Playlist.RepeatMode.OFF)
								.setOwner(getClass().getName())
								.build();
				// Installs the adapter for the playlist just built and scrolls to the saved list
				// position.
				restoreListState(listView);
			}
		}
		else {
			// With the manager busy and no bundle the expandable flag is computed fresh; after
			// recreation from a bundle the saved flags restored above are kept instead.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Radio46224_track_types,
						R.array.Radio46224_track_files);
				needRefreshAction = playlistExpandable;
			}
			// The options menu doesn't exist yet during onCreate, so this usually only sets
			// startProgressWhenReady for onCreateOptionsMenu.
			if (Radio46224_PlaylistManager.isExpanding(this))
				showRefreshProgress();
		}
		
		// Makes the hardware volume keys change the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleHelper.onCreate(this);
		StartupHelper.init(this);

		// getRotation gives one of the Surface rotation constants; lastRotation keeps its -1
		// default when no display is returned.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();
	}

	/**
	 * Runs each time the screen becomes visible and is undone by onStop: binds AudioService unless
	 * it is bound or a bind is pending, registers each receiver not yet registered, and refreshes
	 * the playback controls.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		LifecycleHelper.onStart(this);
		// Reapplied on each start with the color read once in onCreate.
		ActionBarHelper.applyThemeColor(getSupportActionBar(), themeColor);

		// Read again on every start, so a changed player type preference takes effect after
		// returning to the screen.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// serviceBinding is set before bindService so a second onStart before onServiceConnected
		// does not bind again; onServiceConnected then sets serviceBound.
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intentService = new Intent("com.mivorio.dev245803.app307264.audio.action.START", null, this, AudioService.class);
			// The play intents built in onClick send the same PLAYER_TYPE value.
			intentService.putExtra("com.mivorio.dev245803.app307264.extra.PLAYER_TYPE", 3);
			bindService(intentService, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// A null field means the receiver is not registered; onStop unregisters and nulls each
		// one, so every registration here is paired with exactly one unregistration there.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app307264.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev245803.app307264.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev245803.app307264.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev245803.app307264.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev245803.app307264.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, filter);
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app307264.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev245803.app307264.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				registerReceiver(ringtoneReceiver, filter);
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev245803.app307264.Radio46224.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev245803.app307264.Radio46224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev245803.app307264.Radio46224.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev245803.app307264.Radio46224.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev245803.app307264.Radio46224.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				registerReceiver(playlistReceiver, filter);
		}

		// On a first start audioService is still null and this does nothing; onServiceConnected
		// calls it again once the service is bound.
		updatePlaybackUi();
	}

	/**
	 * Only an expandable playlist reacts: a manager status of EXPANDED leads to a new expansion,
	 * SAVED to a load that accepts a file up to a day old, and any other status changes nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			PlaylistManagerStatus playlistStatus = Radio46224_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistManagerStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistManagerStatus.SAVED)
				requestPlaylistLoad(AlarmManager.INTERVAL_DAY);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// listState comes from onRestoreInstanceState or onSaveInstanceState; it is applied once
		// and cleared so a later resume doesn't jump back to an old position.
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		
		LifecycleHelper.onResume(this);
	}
	
	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		// Tracking stops before the superclass pause.
		LifecycleHelper.onPause();
		LifecycleHelper.stopTracking();
		super.onPause();
		// Stores the scroll position in preferences on every pause; restoreListState reads it back
		// when the playlist is shown again.
		saveListPosition();
		// onRetainNonConfigurationInstance sets this flag to true.
		retainingInstance = false;
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		// A save is requested only for an expandable playlist and only when the manager is not
		// already saving or expanding; an expansion started by expandPlaylist already asks the
		// manager to save afterwards.
		if (playlistExpandable && !Radio46224_PlaylistManager.isSavingOrExpanding(this))
			requestPlaylistSave();
			
		// Cancelling with true may interrupt doInBackground; its loop also checks isCancelled and
		// stops early.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bound or still pending connection is unbound, and both flags are cleared so the next
		// onStart binds again.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Nulling these cached views makes setTrackTitle and the Stopped broadcast case look them
		// up again after the next start.
		trackTitleView = null;
		seekBar = null;

		// The blink and the progress loop stop with the screen; onStart's bind starts them again.
		blinkTimer.stop();
		if (currentTimeView != null) {
			// The blink may have left the time view invisible, so it is shown again before the
			// progress loop is removed.
			currentTimeView.setVisibility(View.VISIBLE);
			currentTimeView.removeCallbacks(progressUpdater);
		}
		
		// Also clears startProgressWhenReady, so a progress request made before the menu existed
		// is not replayed after a restart.
		hideRefreshProgress();

		LifecycleHelper.onStop();
	}
	
	@Override
	protected void onDestroy() {
		// LifecycleHelper is told before the superclass destroy, mirroring onPause where it is
		// called first.
		LifecycleHelper.onDestroy();
		super.onDestroy();
		
		if (audioService != null)
			audioService = null;
			
		// Cancelling the running track info fetch keeps its listener from showing a dialog on a
		// destroyed activity.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;
		// Dropping both drawables releases the background bitmap together with the activity.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	/**
	 * Reports that the activity is being kept across a configuration change; onPause resets the
	 * flag to false.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Writes every key that onCreate reads back, plus listState for onRestoreInstanceState.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Kept in the field as well, so onResume reapplies the position just saved when the
		// activity continues without being recreated.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);

		if (pendingTrackInfoItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read and stored only while the info dialog is up; otherwise the key
		// is left out and onCreate falls back to 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	 
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// This runs after onStart and before onResume, which applies and clears the restored list
		// state.
		listState = savedInstanceState.getParcelable("listState");
	}

	/**
	 * Starts the manager's EXPAND action. A playlist with this id and modes but no tracks is
	 * handed over through setLastPlaylist, the four array ids and the JSON file name go as extras,
	 * and SAVE_AFTER_EXPANDING asks for a save when done. The result comes back as
	 * PLAYLIST_EXPANDED or ERROR in PlaylistManagerReceiver, which hides the progress started
	 * here.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.mivorio.dev245803.app307264.Radio46224.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio46224_PlaylistManager.class);
		Playlist expandedPlaylist = new Playlist.Builder(this)
										.setId("Radio46224/radio_playlist_307264_245803_46224")
										.setExpandMode(Playlist.ExpandMode.AUTOMATIC)
										.setShuffleMode(getPlaylistMode())
										.setRepeatMode(Playlist.RepeatMode.OFF)
										.setOwner(getClass().getName())
										.build();
		// When build gives null the expansion is skipped, a toast explains it, and the current
		// playlist is shown again.
		if (expandedPlaylist != null) {
			Radio46224_PlaylistManager.setLastPlaylist(expandedPlaylist);
			expandIntent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILES_RES_ID", R.array.Radio46224_track_files);
			expandIntent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio46224_track_titles);
			expandIntent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio46224_track_descriptions);
			expandIntent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio46224_track_types);
			expandIntent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME", "Radio46224_playlist.json");
			expandIntent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);
			showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
	        restoreListState(getListView());
		}
	}
	
	/**
	 * Shows the playlist field in the list: the first call creates a PlaylistAdapter, later calls
	 * give the existing adapter the current playlist. The scroll position comes from the listIndex
	 * and listTop preferences that saveListPosition writes, and falls back to the top of the list
	 * (0, 0).
	 */
	private void restoreListState(ListView listView) {
		if (listView != null) {
			if (getListAdapter() == null)
				setListAdapter(new PlaylistAdapter(this, playlist, R.layout.audio_list_row_radio46224));
			else {
				PlaylistAdapter audioAdapter = (PlaylistAdapter) getListAdapter();
				if (audioAdapter != null)
					audioAdapter.setPlaylist(playlist);
			}			

			SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
			if (preferences != null) {
				int listIndex = preferences.getInt("listIndex", 0);
				int listTop = preferences.getInt("listTop", 0);
				// Uses getListView rather than the parameter; the parameter only decides whether
				// anything is done at all.
				getListView().setSelectionFromTop(listIndex, listTop);
			}
			
			if (resumePlaybackPending && playlist != null && audioService != null) {
				boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				// && binds tighter than ||, so a stopped service always starts track 0, while a
				// paused one starts it only when it holds a different playlist.
				if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
					playTrack(0);
				resumePlaybackPending = false;
			}
		}
	}

	/**
	 * itemNumber indexes both the playlist and the adapter. The current index is set first, so the
	 * service starts from it once it holds this playlist. Playing goes through an intent carrying
	 * TRACK_INDEX. If serviceBound is false while audioService is still set, as after onStop or a
	 * disconnect, the same intent is also used to bind again, and onServiceConnected refreshes the
	 * controls.
	 */
	private void playTrack(final int itemNumber) {
		if (playlist != null)
			playlist.setCurrentIndex(itemNumber);

		AudioItem item = (AudioItem) getListAdapter().getItem(itemNumber);		
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.notifyPlaylistChanged();
			audioService.setAutoResume(false);

			Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev245803.app307264.extra.TRACK_INDEX", itemNumber);
			startService(playIntent);

			// Nulling the title view makes updatePlaybackUi write the now-playing title again,
			// since it sets the title only when this view is null.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE); 
			}
			else
				updatePlaybackUi();
		}
	}

	@Override 
	protected void onListItemClick(ListView listView, View view, int itemNumber, long id) {
		// listOffset is never assigned in this class, so it is 0 and the row number is the track
		// index; row 3 plays track 3.
		int track = listOffset + itemNumber;
		if (track >= 0)
			playTrack(track);
		super.onListItemClick(listView, view, itemNumber, id);
	}

	/**
	 * Applies the mode to both the service and the playlist, then stores its enum name under
	 * REPEAT_MODE in the AudioActivity preferences file. commit writes the file synchronously. A
	 * null or empty message shows no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String message) {
		if (audioService != null)
			audioService.setRepeatMode(newMode);
		if (playlist != null)
			playlist.setRepeatMode(newMode);

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev245803.app307264.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);
	}

	/**
	 * The service gets the mode through the playlist object it holds, which can be a different
	 * object from this activity's playlist.
	 */
	private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {
		if (playlist != null)
			playlist.setShuffleMode(newMode);
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null)
			servicePlaylist.setShuffleMode(newMode);

		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev245803.app307264.AudioActivity", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0)
			showToast(message);		
	}

	/**
	 * Falls back from the playlist's mode to the service's mode, then to SEQUENTIAL when neither
	 * exists.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		Playlist.ShuffleMode order = null;
		if (order == null) {
			if (playlist != null)
				order = playlist.getShuffleMode();
			else if (audioService != null)
				order = audioService.getShuffleMode();
			else
				order = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return order;
	}

	/**
	 * listTop is the pixel offset of the first visible row's top edge, negative when the row is
	 * partly scrolled off. restoreListState passes both values to setSelectionFromTop; for
	 * example, index 5 and top -20 puts row 5 back 20 pixels above the list's top edge. An empty
	 * list stores index 0 and top 0.
	 */
	private void saveListPosition() {
		int listIndex = getListView().getFirstVisiblePosition();
		View item = getListView().getChildAt(0);
		int listTop = (item == null ? 0 : item.getTop());
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					// The player state is stored by enum name, so it can be read back with
					// valueOf.
					editor.putString("playerState", playlist.getPlayerState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}
	
	/**
	 * Inflates the radio menu and then the default menu into the same Menu. shareEnabled starts
	 * false and nothing in this class sets it, so the share item is removed. The refresh item is
	 * kept only while needRefreshAction is true.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
				shareProvider.setShareHistoryFileName("share_history.xml");
				shareProvider.setShareIntent(buildShareIntent());
			}
		}
		else
			menu.removeItem(R.id.share);

		menuInflater.inflate(R.menu.default_options_menu, menu);

		if (needRefreshAction) {
			// The item is kept so showRefreshProgress can put the progress view on it;
			// startProgressWhenReady replays a progress request made before the menu existed.
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
				showRefreshProgress();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Cases that leave handled false fall through to ActionBarHelper and then the superclass. The
	 * shuffle cases never set the flag, so they change the mode and still pass the item on. The
	 * repeat items count as handled only while a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		boolean handled = false;

		switch (menuItem.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(stopIntent);
				}
				handled = true;
				break;
			case R.id.refresh:
				// The position is saved first so restoreListState, run after PLAYLIST_EXPANDED,
				// returns the list to the same spot.
				saveListPosition();
				expandPlaylist();
				handled = true;
				break;
			case R.id.share:
				startActivity(buildShareIntent());
				handled = true;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track:
				// This item always shows the no-current-track toast and nothing else.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
		}
		
		if (!handled) {
			handled = ActionBarHelper.handleOptionsItem(this, menuItem);
			if (!handled)
				handled = super.onOptionsItemSelected(menuItem);
		}
		return handled;
	}
	
	/**
	 * True only when the service holds a playlist that isSamePlaylist with this one;
	 * AudioServiceReceiver ignores broadcasts when it is false.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * Every entry uses the row position as its item id and a CONTEXTMENU_GROUP value as its group
	 * id; onContextItemSelected adds listOffset back to get the track. An item without a title
	 * skips the info entry. The ringtone, notification and alarm flags start false and nothing in
	 * this class sets them, so only info and share can appear.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int itemNumber = info.position + listOffset;
		if (playlist != null && playlist.isValidIndex(itemNumber)) {
			AudioItem item = playlist.getItem(itemNumber);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(CONTEXTMENU_GROUP_INFO, info.position, 0, R.string.audio_context_menu_track_info);
			}
			else
				menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (ringtoneMenuEnabled && hasTelephony())
				menu.add(CONTEXTMENU_GROUP_RINGTONE, info.position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(CONTEXTMENU_GROUP_NOTIFICATION, info.position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(CONTEXTMENU_GROUP_ALARM, info.position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(CONTEXTMENU_GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
		}
	}

	/**
	 * The item id is the row position stored by onCreateContextMenu, and the group picks the
	 * action. An id of -1 goes to the superclass, and an unknown group returns the superclass
	 * result directly without setting handled.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem) {
		boolean handled = false;
		int itemNumber = menuItem.getItemId();
		if (itemNumber != -1) {
			itemNumber += listOffset;
			switch (menuItem.getGroupId()) {
				case CONTEXTMENU_GROUP_RINGTONE:
					if (ringtoneMenuEnabled)
						setRingtone(itemNumber, RingtoneManager.TYPE_RINGTONE);
					break;
				case CONTEXTMENU_GROUP_NOTIFICATION:
					if (notificationMenuEnabled)
						setRingtone(itemNumber, RingtoneManager.TYPE_NOTIFICATION);
					break;
				// Context menu group ids and the RingtoneManager types passed to setRingtone are
				// separate numberings.
				case CONTEXTMENU_GROUP_ALARM:
					if (alarmMenuEnabled)
						setRingtone(itemNumber, RingtoneManager.TYPE_ALARM);
					break;
				case CONTEXTMENU_GROUP_SHARE:
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(itemNumber);
							if (item != null) {
								String trackDescription = getTrackDescription(item);
								if (trackDescription.length() == 0)
									trackDescription = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeColor));
								// The share text goes out as a plain-text ACTION_SEND for the user
								// to pick a target app.
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");						
								shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
							}
							else
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
						else
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				case CONTEXTMENU_GROUP_INFO:
					AudioItem infoItem = null;
					if (playlist != null) {
						infoItem = playlist.getItem(itemNumber);
						if (infoItem != null) {
							// The item must be stored before showDialog, because onPrepareDialog
							// reads this field to start the fetch.
							pendingTrackInfoItem = infoItem;
							showDialog(GET_TRACK_INFO_DIALOG);		// Show progress until data arrives
						}
					}
					break;
				case CONTEXTMENU_GROUP_CACHE_DOWNLOAD_PLAY:
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemNumber);
						// Only cacheable items that are not streams are downloaded. With a bound
						// cache service the call is direct; otherwise an intent to
						// AudioCacheService carries the URI and AUTOPLAY true.
						if (item != null && item.isCacheable() && !item.getType().isStream()) {
							if (cacheService != null)
								cacheService.download(item.getUri(), false, true);
							else {
								Intent intent = new Intent("com.mivorio.dev245803.app307264.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev245803.app307264.extra.FROM_URI", item.getUri());
								intent.putExtra("com.mivorio.dev245803.app307264.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				case CONTEXTMENU_GROUP_CACHE_DOWNLOAD:
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemNumber);
						// Same as the case above, but the download does not autoplay (AUTOPLAY
						// false).
						if (item != null && item.isCacheable() && !item.getType().isStream()) {
							if (cacheService != null)
								cacheService.download(item.getUri(), false, false);
							else {
								Intent intent = new Intent("com.mivorio.dev245803.app307264.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev245803.app307264.extra.FROM_URI", item.getUri());
								intent.putExtra("com.mivorio.dev245803.app307264.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				case CONTEXTMENU_GROUP_CACHE_CANCEL:
					// Cancelling needs a bound cache service; unlike download and delete, this
					// case has no intent fallback.
					if (playlist != null && cacheService != null) {
						AudioItem item = playlist.getItem(itemNumber);
						if (item != null)
							cacheService.cancelDownload(item.getUri());
					}
					break;
				// Both play groups start the selected track in the same way.
				case CONTEXTMENU_GROUP_MENU_PLAY:
					playTrack(itemNumber);
					break;
				case CONTEXTMENU_GROUP_MENU_PLAY_STOP:
					playTrack(itemNumber);
					break;
				case CONTEXTMENU_GROUP_MENU_PAUSE:
					// Pausing applies only when the row is the current track of the playlist the
					// service holds; on any other row this case does nothing.
					boolean playingThisTrack = audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentTrack(itemNumber);
					if (playingThisTrack) {
						audioService.notifyPlaylistChanged();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getPauseAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;	
				case CONTEXTMENU_GROUP_MENU_STOP:
					playingThisTrack = audioService != null && playlist != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentTrack(itemNumber);
					if (playingThisTrack) {
						audioService.notifyPlaylistChanged();
						audioService.setAutoResume(false);
						Intent intent = new Intent(audioService.getStopAction(), null,
								this, audioService.getClass());
						startService(intent);
					}
					break;
				case CONTEXTMENU_GROUP_MENU_RESET:
					// Resetting the current track stops playback and, if the cache service is
					// bound, zeroes the saved progress. For any other track only the progress is
					// zeroed. The list redraws only when one of these happened.
					boolean update = false;
					if (audioService != null && playlist != null) {
						playingThisTrack = playlist.isSamePlaylist(audioService.getPlaylist())
								&& playlist.isCurrentTrack(itemNumber);
						if (playingThisTrack) {
							audioService.notifyPlaylistChanged();
							audioService.setAutoResume(false);
							audioService.stop();
							if (cacheService != null)
								cacheService.setProgress(playlist.getTrackId(itemNumber), 0);
							update = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getTrackId(itemNumber), 0);
							update = true;
						}

						if (update) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
					}
					break;
				case CONTEXTMENU_GROUP_MENU_DELETE:
					// Deletes the cached file of the item, directly or through a DELETE intent
					// when no cache service is bound.
					if (playlist != null) {
						AudioItem item = playlist.getItem(itemNumber);
						if (item != null) {
							if (cacheService != null)
								cacheService.deleteCachedFile(item.getUri());
							else {
								Intent deleteIntent = new Intent("com.mivorio.dev245803.app307264.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev245803.app307264.extra.FROM_URI", item.getUri());
								startService(deleteIntent);
							}
						}
					}
					break;
				default:
					return super.onContextItemSelected(menuItem);
			}
			handled = true;
		}
		else
			handled = super.onContextItemSelected(menuItem);
		return handled;
	}

	/**
	 * Managed dialogs are created once per id and reused; onPrepareDialog fills them each time
	 * they are shown. The info dialog is removed and recreated after each fetch, because the
	 * listeners call removeDialog on the progress dialog and showDialog on the view dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case CONFIRM_DIALOG:
				dialog = DialogFactory.create(this);
				break;
							
			case GET_TRACK_INFO_DIALOG:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Backing out of the progress dialog cancels the fetch and clears the pending
				// item, so saved state won't restart the fetch. removeDialog drops the cached
				// dialog, so the next request builds a new one.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(GET_TRACK_INFO_DIALOG);
						}
					}
				});
				break;
			
			case VIEW_TRACK_INFO_DIALOG:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The inflated view is kept in a field so onPrepareDialog and onSaveInstanceState
				// can reach its text and scroll views.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cleared on OK and on cancel, so saved state won't reopen the dialog
						// after it has been closed.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	/**
	 * For the info dialog, each of artist, album, year, shoutcast and description is shown with
	 * its heading and divider line when non-empty, and all three views are hidden otherwise. The
	 * title falls back to a no-title string. For the progress dialog, preparing starts the fetch
	 * that later fills these fields.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		if (id == VIEW_TRACK_INFO_DIALOG) {
			// Filled only while showingTrackInfo is true, which the fetch listeners set just
			// before calling showDialog.
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
						textView.setText(trackInfoTitle);
					else
						textView.setText(getString(R.string.track_has_no_title));
				}

				View heading = trackInfoView.findViewById(R.id.artist_heading);
				View line = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.album_heading);
				line = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.year_heading);
				line = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
				line = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}

				heading = trackInfoView.findViewById(R.id.description_heading);
				line = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (line != null)
						line.setVisibility(View.VISIBLE);
					if (textView != null) {
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);

						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null) {
							// The scroll is posted so it runs after the dialog is laid out, when
							// the content height that limits scrollTo is known. It is restored
							// only when a description is shown.
							scrollView.post(new Runnable() {
							    @Override
							    public void run() {
							    	scrollView.scrollTo(0, trackInfoScrollY);
							    }
							});
						}
					}
				}
				else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (line != null)
						line.setVisibility(View.GONE);
					if (textView != null)
						textView.setVisibility(View.GONE);
				}
			}
		}
		else if (id == GET_TRACK_INFO_DIALOG) {
			// Preparing this dialog is what starts the fetch. Each
			// showDialog(GET_TRACK_INFO_DIALOG) begins a new task for pendingTrackInfoItem.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null) {
				// Streams get station metadata through MetadataTask; other items read tag info
				// from the file, either from the assets or through StreamTrackInfoTask.
				if (item.getType().isStream()) {
					pendingTrackInfoItem = item;
					MetadataTask.MetadataListener metadataListener = new MetadataTask.MetadataListener() {
						public void onMetadataLoaded(StreamMetadata metadata) {
							removeDialog(GET_TRACK_INFO_DIALOG);
							pendingTrackInfoItem = null;
							// The comparison is by reference against the shared empty instance. A
							// non-empty song title is placed under the item title after two line
							// separators, so the dialog shows the station name, a blank line, and
							// then the song.
							if (metadata != null && metadata != StreamMetadata.empty()) {
								String newLine = System.getProperty("line.separator");
								if (metadata.getSongTitle().length() > 0)
									trackInfoTitle = item.getTitle() + newLine + newLine + metadata.getSongTitle();
								else
									trackInfoTitle = item.getTitle();
								// A status of 0 counts as offline and anything else as online; the
								// listener counts and the bitrate follow, one per line.
								trackInfoShoutcast = (metadata.getStatus() != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline))
										+ newLine
										+ getString(R.string.metadata_current_listeners, metadata.getCurrentListeners(), metadata.getUniqueListeners())
										+ newLine
										+ getString(R.string.metadata_peak_listeners, metadata.getPeakListeners())
										+ newLine
										+ getString(R.string.metadata_max_listeners, metadata.getMaxListeners())
										+ newLine
										+ getString(R.string.metadata_bitrate, metadata.getBitrate());
							}
							else {
								trackInfoTitle = item.getTitle();
								trackInfoShoutcast = "";
							}
							// Stream metadata has no artist, album or year, so those sections are
							// hidden by onPrepareDialog.
							trackInfoArtist = "";
							trackInfoAlbum = "";
							trackInfoYear = "";
							trackInfoDescription = item.getDescription();
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							// The task is cleared before showDialog, so the cancel listener of a
							// later progress dialog finds no stale task.
							trackInfoTask = null;
							showDialog(VIEW_TRACK_INFO_DIALOG);
						}
					};
					MetadataTask metadataTask = new MetadataTask(metadataListener);
					trackInfoTask = metadataTask;
					metadataTask.execute(new String[] { item.getUri() });
				}
				else {
					pendingTrackInfoItem = item;
					TrackInfoListener trackInfoListener = new TrackInfoListener() {
						public void onTrackInfoLoaded(TrackInfo trackInfo) {
							removeDialog(GET_TRACK_INFO_DIALOG);
							pendingTrackInfoItem = null;
							trackInfoTitle = item.getTitle();
							if (trackInfo != null) {
								trackInfoArtist = trackInfo.getArtist();
								trackInfoAlbum = trackInfo.getAlbum();
								trackInfoYear = trackInfo.getYear();
							}
							else {
								trackInfoArtist = "";
								trackInfoAlbum = "";
								trackInfoYear = "";
							}
							trackInfoShoutcast = "";
							trackInfoDescription = item.getDescription();
							trackInfoScrollY = 0;
							showingTrackInfo = true;
							trackInfoTask = null;
							showDialog(VIEW_TRACK_INFO_DIALOG);
						}
					};
					// Assets are opened as file descriptors from the APK; anything else goes by
					// URI to StreamTrackInfoTask.
					if (item.isAsset()) {
						AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
						trackInfoTask = assetTask;
						try {
							String fileName = item.getUri();
							// A non-empty playlist folder is prefixed; folder "audio" with URI
							// "a.mp3" opens "audio/a.mp3".
							String folder = playlist.getFolder();
							if (folder != null && !"".equals(folder))
								fileName = folder + "/" + fileName;
							// openFd throws IOException when the asset can't be opened as a
							// descriptor, which sends control to the fallback below.
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(fileName) });
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								// On failure the dialog still opens with the title and description
								// only. The work is posted because this code is still running
								// inside onPrepareDialog for the progress dialog it removes.
								handler.post(new Runnable() {
									public void run() {
										removeDialog(GET_TRACK_INFO_DIALOG);
										pendingTrackInfoItem = null;
										trackInfoTask = null;
										trackInfoTitle = item.getTitle();
										trackInfoArtist = "";
										trackInfoAlbum = "";
										trackInfoYear = "";
										trackInfoShoutcast = "";
										trackInfoDescription = item.getDescription();
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										showDialog(VIEW_TRACK_INFO_DIALOG);
									}
								});
							}
						}
					}
					else {
						StreamTrackInfoTask streamTask = new StreamTrackInfoTask(trackInfoListener);
						trackInfoTask = streamTask;
						streamTask.execute(new String[] { item.getUri() });
					}
				}
			}
			else if (handler != null) {
				// Without a pending item, such as after the cancel listener cleared it, the
				// progress dialog is removed and a toast is shown; this is posted for the same
				// reason as above.
				handler.post(new Runnable() {
					public void run() {
						removeDialog(GET_TRACK_INFO_DIALOG);
						Toast.makeText(Radio46224.this, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {		
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Assumes a phone radio when no TelephonyManager is returned; only PHONE_TYPE_NONE gives
	 * false.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager;
		boolean hasTelephony = true;
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				hasTelephony = false;
		}
		return hasTelephony;
	}

	/**
	 * The type is TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM, the values getRingtoneTypeName
	 * accepts. Needs mounted external storage and a non-stream item, and TYPE_RINGTONE also needs
	 * a phone radio.
	 */
	private void setRingtone(int itemNumber, int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			AudioItem item = null;
			if (playlist != null) {
				if (playlist.isValidIndex(itemNumber))
					item = playlist.getItem(itemNumber);
				if (item != null) {
					if (item.getType().isStream())
						Toast.makeText(
								this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					else {
						// SetRingtoneReceiver, registered in onStart, listens for this service's
						// RINGTONE_SET and ERROR actions.
						Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
						ringtoneIntent.putExtra("com.mivorio.dev245803.app307264.SetRingtoneService.AUDIO_ITEM", item);
						ringtoneIntent.putExtra("com.mivorio.dev245803.app307264.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
						ringtoneIntent.putExtra("com.mivorio.dev245803.app307264.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(ringtoneIntent);
					}
				}
				else
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else
			Toast.makeText(
					this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Gives the display name used in the storage and live-stream toasts of setRingtone; any type
	 * other than the three RingtoneManager types throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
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
			default:
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return name;
	}
	
	/**
	 * With a started service, the text is "listening to" plus its now-playing text (unless empty
	 * or the no-track text), followed by the URI for a remote item; with a remote item and no
	 * title, the text is the URI alone. Without a started service, the text describes the
	 * playlist's current item. If all of these give nothing, it names the app title.
	 */
	private Intent buildShareIntent() {
		String trackDescription = "";
		if (audioService != null && audioService.hasStarted()) {
			String title = audioService.getNowPlayingText();
			if (title != null && title.length() > 0
					&& !title.equals(getString(R.string.no_track)))
				trackDescription = getString(R.string.listening_to, title);

			AudioItem item = audioService.getCurrentItem();
			if (item != null && item.isRemote()) {
				if (trackDescription.length() > 0)
					trackDescription = trackDescription + " ";
				trackDescription = trackDescription + item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1)
			trackDescription = getTrackDescription(playlist.getCurrentItem());

		if (trackDescription.length() == 0)
			trackDescription = getString(R.string.listening_to, ActionBarHelper.getAppTitle(this, themeColor));

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		shareIntent.putExtra(Intent.EXTRA_TEXT, trackDescription);
		return shareIntent;
	}
	
	/**
	 * For example, title "Song" with album "A", artist "B" and no year gives "Song (A, B)". A
	 * remote item then gets a space and its URI appended. An empty title gives the URI alone, and
	 * a null item gives an empty text. The result is always wrapped in the listening_to string.
	 */
	private String getTrackDescription(AudioItem item) {
		String trackDescription = "";
		if (item != null) {
			trackDescription = item.getTitle();
			if (trackDescription != null && trackDescription.length() > 0) {
				String album = item.getAlbum();
				String artist = item.getArtist();
				String year = item.getYear();
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					trackDescription += " (";
					if (hasAlbum) {
						trackDescription += album;
						if (hasArtist)
							trackDescription += ", " + artist;
						if (hasYear)
							trackDescription += ", " + year;
					}
					else if (hasArtist) {
						trackDescription += artist;
						if (hasYear)
							trackDescription += ", " + year;
					}
					else if (hasYear)
						trackDescription += year;
					trackDescription += ")";
				}

				if (item.isRemote()) {
					if (trackDescription.length() > 0)
						trackDescription = trackDescription + " ";
					trackDescription = trackDescription + item.getUri();
				}
			}
			else {
				String url = item.getUri();
				if (url != null && url.length() > 0)
					trackDescription = item.getUri();
				else
					trackDescription = "";
			}
		}
		
		return getString(R.string.listening_to, trackDescription);
	}
	
	/**
	 * Play hands the playlist to the service and plays its current index. Pause and stop only send
	 * the action. Prev and next send rewind or skip when the service plays this playlist;
	 * otherwise they only move the playlist's current index and redraw the list. Each action needs
	 * a bound service or an existing playlist.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
	        int id = view.getId();
	        if (id == R.id.play) {
		        if (audioService != null) {
		            audioService.setPlaylist(playlist);
		            audioService.notifyPlaylistChanged(); 
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					// Falls back to index 0 when there is no playlist; a null playlist has been
					// handed to the service just above.
					intent.putExtra("com.mivorio.dev245803.app307264.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.mivorio.dev245803.app307264.extra.PLAYER_TYPE", 3);
					startService(intent);
				}
	        }
	        else if (id == R.id.pause) {
		        if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
	        }
	        else if (id == R.id.stop) {
		        if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
	        }
	        else if (id == R.id.prev) {
	        	if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(intent);
	        	}
	        	else if (playlist != null) {
	        		playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
	        	}
	        	else
	        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
	        else if (id == R.id.next) {
	        	if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
	        	}
	        	else if (playlist != null) {
	        		playlist.advance(Playlist.AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
						adapter.notifyDataSetChanged();
	        	}
	        	else
	        		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	        }
	        else if (id == R.id.indicator_shuffle_box) {
	        	// Shuffle toggles between the two modes; the messages here are literal strings,
	        	// while repeat uses string resources.
	        	if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
	        		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, "Shuffle is on.");
	        	else
	        		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, "Shuffle is off.");
	        }
	        else if (id == R.id.indicator_repeat_box) {
	        	Playlist.RepeatMode mode = getRepeatMode();
	        	// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step showing
	        	// its own toast.
	        	switch (mode) {
	        		case OFF:
	        			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	        			break;
	        		case ALL_TRACKS:
	        			setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
	        			break;
	        		case ONE_TRACK:
	        			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	        			break;
	        		default:
	        			break;
	        	}
	        }
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app307264.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev245803.app307264.SetRingtoneService.ERROR".equals(action)) {
			}
		}
		
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		Radio46224 activity;

		@Override
		public void onReceive(Context context, Intent intent) {
		}

	}

	/**
	 * Turns manager broadcasts into playlist swaps. LOADED and EXPANDED replace the playlist with
	 * the manager's last one and keep the current repeat and shuffle modes. NOT_LOADED falls back
	 * to expanding, and an ERROR with status ERROR_EXPANDING ends the refresh progress.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev245803.app307264.Radio46224.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// updateService must be computed before the playlist field is replaced below,
				// because it compares the service playlist against the playlist this activity held
				// before the load.
				boolean updateService = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				// The modes are read before the playlist is replaced, so the new playlist inherits
				// those of the one shown before.
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode mode = getPlaylistMode();
				Playlist lastPlaylist = Radio46224_PlaylistManager.getLastPlaylist();
				if (lastPlaylist != null) {
					playlist = lastPlaylist;
					playlist.setRepeatMode(repeat);
					playlist.setShuffleMode(mode);
					// Moves the service's current index and player state into the new playlist
					// before the list shows it.
					syncPlaylistWithService(playlist);
					restoreListState(getListView());
					// Hands the loaded playlist back to the manager for saving, as onStop would.
					requestPlaylistSave();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.notifyPlaylistChanged(); 
					}
					updatePlaybackUi();
					// A service paused on this playlist restarts the time blink, as
					// onServiceConnected does.
					if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null)
							blinkTimer.start();
					}
				}
			}
			else if ("com.mivorio.dev245803.app307264.Radio46224.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			}
			else if ("com.mivorio.dev245803.app307264.Radio46224.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = audioService != null
					&& (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode repeat = getRepeatMode();
				Playlist.ShuffleMode mode = getPlaylistMode();
				Playlist lastPlaylist = Radio46224_PlaylistManager.getLastPlaylist();
				if (lastPlaylist != null) {
					playlist = lastPlaylist;
					playlist.setRepeatMode(repeat);
					playlist.setShuffleMode(mode);
					syncPlaylistWithService(playlist);
					restoreListState(getListView());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.notifyPlaylistChanged(); 
					}
				}
				// Progress is hidden even when the manager has no playlist to hand over.
				hideRefreshProgress();
			}
			else if ("com.mivorio.dev245803.app307264.Radio46224.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.mivorio.dev245803.app307264.Radio46224.PlaylistManager.broadcast.ERROR".equals(action)) {
				String strStatus = intent.getStringExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.STATUS");
				if (strStatus != null) {
					// valueOf throws IllegalArgumentException for a status name PlaylistManagerStatus
					// does not define, so the manager must send only enum names in this extra.
					PlaylistManagerStatus status = PlaylistManagerStatus.valueOf(strStatus);					
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}

	}

	/**
	 * Falls back from the playlist's mode to the service's mode, then to OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		if (playlist != null)
			return playlist.getRepeatMode();
		return audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
	}

	/**
	 * The && chain calls getFilePath only with a bound cache service and a non-empty URL.
	 */
	private boolean isCachedFileAvailable(String url) {
		return cacheService != null && url != null && url.length() > 0
				&& new File(cacheService.getFilePath(url)).exists();
	}

	/**
	 * Carries the service's playing position into a new playlist, then gives it to the service.
	 * The receiver sets the playlist field to newPlaylist just before calling this, so the content
	 * check compares the service playlist with the new one. When the contents differ, a different
	 * playlist returns at once and leaves the service untouched. For the same playlist, the
	 * service's index is kept if it still points at its current item; otherwise the item is looked
	 * up in newPlaylist, first as an item and then by URI.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// The static prepareComparison is called before contentEquals each time.
				Playlist.prepareComparison();
				if (!servicePlaylist.contentEquals(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int currentIndex = servicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.sameItem(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							currentIndex = newPlaylist.indexOf(currentItem);
							if (currentIndex == -1)
								currentIndex = newPlaylist.indexOf(currentItem.getUri());
						}
						else
							currentIndex = -1;
					}
					// A lookup that finds nothing gives -1, which isValidIndex rejects, so
					// newPlaylist keeps its own index.
					if (newPlaylist.isValidIndex(currentIndex))
						newPlaylist.setCurrentIndex(currentIndex);
				}
				// Copied even when the contents matched, so the list shows the service's playing
				// or paused state.
				newPlaylist.setPlayerState(audioService.getState());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.notifyPlaylistChanged();
		}
	}

	private boolean resumePlaybackPending;
	private boolean retainingInstance;
	/**
	 * Replaced in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private CacheSyncTask cacheSyncTask;
	private ImageView backgroundImage;
	private boolean cacheServiceBound;
	private AudioCacheService cacheService;
	private boolean ringtoneMenuEnabled = false;
	private boolean notificationMenuEnabled = false;
	private boolean alarmMenuEnabled = false;
	private boolean shareMenuEnabled = true;
	private boolean playlistExpandable;
	private MenuItem refreshMenuItem;
	private boolean needRefreshAction;
	/**
	 * -1 until onCreate reads a rotation from the default display.
	 */
	private int lastRotation = -1;
	/**
	 * Group ids compared in onContextItemSelected; each pairs with the row position that
	 * onCreateContextMenu uses as item id.
	 */
	private static final int CONTEXTMENU_GROUP_RINGTONE = 1;
	private static final int CONTEXTMENU_GROUP_NOTIFICATION = 2;
	private static final int CONTEXTMENU_GROUP_ALARM = 3;
	private static final int CONTEXTMENU_GROUP_SHARE = 4;
	private static final int CONTEXTMENU_GROUP_INFO = 6;
	private static final int CONTEXTMENU_GROUP_CACHE_DOWNLOAD_PLAY = 11;
	private static final int CONTEXTMENU_GROUP_CACHE_DOWNLOAD = 12;
	private static final int CONTEXTMENU_GROUP_CACHE_CANCEL = 13;
	private static final int CONTEXTMENU_GROUP_MENU_PLAY = 14;
	private static final int CONTEXTMENU_GROUP_MENU_PLAY_STOP = 15;
	private static final int CONTEXTMENU_GROUP_MENU_PAUSE = 16;
	private static final int CONTEXTMENU_GROUP_MENU_STOP = 17;
	private static final int CONTEXTMENU_GROUP_MENU_RESET = 18;
	private static final int CONTEXTMENU_GROUP_MENU_DELETE = 19;
	/**
	 * Ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
	 */
	private static final int CONFIRM_DIALOG = 0;
	private static final int VIEW_TRACK_INFO_DIALOG = 2;
	private static final int GET_TRACK_INFO_DIALOG = 3;
	private Parcelable listState;
	private View trackInfoView;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a track info fetch is pending; saved under GettingTrackInfo and read by
	 * onPrepareDialog to start the fetch.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	private boolean startProgressWhenReady;
	boolean showingTrackInfo;
	private int listOffset;
	private Playlist playlist;
	private String statusText;
	private SeekBar seekBar;
	private AudioService audioService;
	private AudioCacheStore cacheStore;
	/**
	 * One toast is reused, so quick repeated toggles replace its text instead of queueing new
	 * toasts.
	 */
	private Toast statusToast = null;
	private boolean shareEnabled = false;
	/**
	 * serviceBound is true between onServiceConnected and onStop or a disconnect; serviceBinding
	 * is true from bindService until onStop.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
	/**
	 * Tells the blink runnable which visibility to apply on its next tick.
	 */
	private boolean timeBlinkVisible = false;
	private TextView trackTitleView;
	int themeColor = -1;
	/**
	 * Created while the activity's fields are initialized on the main thread, so posted runnables
	 * run there.
	 */
	private final Handler handler = new Handler();
	private static ActionBarHelper.ListActionHelper listHelper = new ActionBarHelper.ListActionHelper();

	/**
	 * On connect it stores the service, refreshes the controls and starts the blink when the
	 * service is paused on this playlist. It then reconciles playlists: a service with no or an
	 * empty playlist takes this one, and a service playlist that matches this one replaces it in
	 * the activity and adapter, so both share one object. In any other case neither side changes.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((LocalBinder) service).getService();
			serviceBound = true;
			
			updatePlaybackUi();
			boolean pausedOnThisPlaylist = audioService != null && isPlayingThisPlaylist()
					&& audioService.getState() == AudioService.PlayerState.Paused;
			if (pausedOnThisPlaylist && blinkTimer != null)
				blinkTimer.start();

			if (playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.notifyPlaylistChanged();
					audioService.setAutoResume(false);
				}
				else if (playlist.matches(servicePlaylist)) {
					// Sharing the service's object means index and state changes the service makes
					// show up in the list without copying.
					playlist = servicePlaylist;
					audioService.notifyPlaylistChanged();
					audioService.setAutoResume(false);
					PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
					if (adapter != null)
						adapter.setPlaylist(servicePlaylist);
				}

				if (resumePlaybackPending) {
					playTrack(0);
					resumePlaybackPending = false;
				}
			}
		}

		// Only the flag is cleared; audioService keeps its last reference.
		public final void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {
		public final void onServiceConnected(ComponentName name, IBinder service) {
			// switchCache selects the cache file for this playlist as soon as the cache service
			// connects.
			cacheService = (AudioCacheService) ((LocalBinder) service).getService();
			cacheServiceBound = true;
			cacheService.switchCache("Radio46224_cache.dat");
		}

		public final void onServiceDisconnected(ComponentName name) {
			cacheServiceBound = false;
			cacheStore = null;
		}
	};

	/**
	 * Updates the controls from service broadcasts, but only while the service plays this
	 * playlist. Paused starts the time blink; Playing, Preparing and Stopped stop it and show the
	 * time. Every state change redraws the list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		public AudioServiceReceiver() {}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist())
				return;

			if ("com.mivorio.dev245803.app307264.broadcast.STATE_CHANGED".equals(action)) {
				String playerState = intent.getStringExtra("com.mivorio.dev245803.app307264.extra.STATE");
				// valueOf needs the non-null name of a PlayerState constant in the STATE extra;
				// anything else throws.
				switch (AudioService.PlayerState.valueOf(playerState)) {
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkTimer != null)
							blinkTimer.start();
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						break;
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						if (seekBar != null)
							seekBar.setProgress(0);
						// A track being prepared starts from zero, so the seek bar and time are
						// reset before positions arrive.
						setTimeText("0:00");
						break;
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setTimeText("0:00");
						updatePlayPauseButtons(false);
						if (blinkTimer != null && currentTimeView != null) {
							blinkTimer.stop();
							currentTimeView.setVisibility(View.VISIBLE);
						}
						// On stop the title is blanked unless it is already null or the no-track
						// text.
						if (statusText == null || statusText.equals(getString(R.string.no_track)))
							;
						else
							setTrackTitle("");
						break;
					default:
						break;
				}
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else if ("com.mivorio.dev245803.app307264.broadcast.POSITION_CHANGED".equals(action)) {
				// The position extra defaults to 0; the time text is updated even when there is no
				// seek bar.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev245803.app307264.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setTimeText(TimeFormatter.format(position));
				}
				else {
					int position = intent.getIntExtra("com.mivorio.dev245803.app307264.extra.SEEK_POSITION", 0);
					setTimeText(TimeFormatter.format(position));
				}
			}
			else if ("com.mivorio.dev245803.app307264.broadcast.TRACK_CHANGED".equals(action)) {
			}
			else if ("com.mivorio.dev245803.app307264.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev245803.app307264.extra.NOW_PLAYING_TEXT");
				// An empty now-playing text becomes the no-track string. While the service is
				// stopped and a real status text is showing, the title is blanked instead.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else if (audioService != null && audioService.getState() == AudioService.PlayerState.Stopped
						&& statusText != null && !statusText.equals(getString(R.string.no_track)))
					text = "";
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev245803.app307264.broadcast.ERROR".equals(action)) {
				String error = intent.getStringExtra("com.mivorio.dev245803.app307264.extra.ERROR_MESSAGE");
				if (error != null)
					setTrackTitle(error);
			}
		}
	}

	/**
	 * The options menu may not exist yet; in that case the flag makes onCreateOptionsMenu start
	 * the progress once the refresh item exists.
	 */
	private void showRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);
		startProgressWhenReady = false;
    }

	/**
	 * Refreshes the title, time and play/pause buttons, but only while the service plays this
	 * playlist. Before the service has started, the time shows 0:00.
	 */
	private void updatePlaybackUi() {
		if (audioService != null && isPlayingThisPlaylist()) {
			if (audioService.hasStarted()) {
				// The title is rewritten only when the cached view is null, as after playTrack or
				// onStop.
				if (trackTitleView == null)
					setTrackTitle(audioService.getNowPlayingText());
				int position = audioService.getPosition();
				if (position != -1)
					setTimeText(TimeFormatter.format(position));
				else
					setTimeText("0:00");
				// The position updater is started only while playing; it then reposts itself every
				// 1000 ms. A loop already running is replaced, so only one runs.
				if (audioService.isPlaying() && currentTimeView != null) {
					currentTimeView.removeCallbacks(progressUpdater);
					currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
			else
				setTimeText("0:00");
			updatePlayPauseButtons(audioService.isPlaying());
		}
	}

	/**
	 * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the receiver expands the
	 * playlist on the latter.
	 */
	private void requestPlaylistLoad(long maxAgeMillisecs) {
		Intent loadPlaylistIntent = new Intent("com.mivorio.dev245803.app307264.Radio46224.PlaylistManager.action.LOAD", null, this, Radio46224_PlaylistManager.class);
		loadPlaylistIntent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME", "Radio46224_playlist.json");
		loadPlaylistIntent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadPlaylistIntent);
	}

	private void requestPlaylistSave() {
		Intent savePlaylistIntent = new Intent("com.mivorio.dev245803.app307264.Radio46224.PlaylistManager.action.SAVE", null, this, Radio46224_PlaylistManager.class);
		savePlaylistIntent.putExtra("com.mivorio.dev245803.app307264.PlaylistManager.extra.FILENAME", "Radio46224_playlist.json");
		// The playlist goes to the manager through the static setLastPlaylist before the service
		// starts, since the intent carries only the file name.
		Radio46224_PlaylistManager.setLastPlaylist(playlist);
		startService(savePlaylistIntent);		
	}

	/**
	 * Writes the service position to the seek bar and time text, then reposts itself after 1000 ms
	 * while the service is playing, so the loop ends by itself once playback stops. It reposts on
	 * whichever view exists, the seek bar first.
	 */
	private Runnable progressUpdater = new Runnable() {
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setTimeText(TimeFormatter.format(position));
					}
					else {
						seekBar.setProgress(position);
						setTimeText("0:00");
					}
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
				else {
					int position = audioService.getPosition();
					if (position != -1)
						setTimeText(TimeFormatter.format(position));
					else
						setTimeText("0:00");
					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	/**
	 * Each tick toggles the time view's visibility. Starting from false, the first tick makes it
	 * invisible and the next one visible again, so a paused time flashes.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		public void run() {
			if (currentTimeView != null) {
				if (timeBlinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				timeBlinkVisible = !timeBlinkVisible;
			}
		}
	});

	/**
	 * Play and pause are shown one at a time. isPlaying counts only when the service plays this
	 * playlist, so playback of another playlist shows the play button.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean playing = isPlaying && isPlayingThisPlaylist();
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			}
			else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
			
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			}
			else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Empty or null messages are ignored; the single toast is created lazily and then reused.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (statusToast == null)
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (statusToast != null) {				
				statusToast.setText(message);			
				statusToast.show();
			}
		}
	}

	private void setTimeText(String text) {
		// The view is looked up once and cached; onStop does not reset this cache.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so onSaveInstanceState still saves
		// the latest text.
		statusText = title;
		if (trackTitleView == null)
			trackTitleView = (TextView) findViewById(R.id.track_title);
		if (trackTitleView != null)
			trackTitleView.setText(title);
	}

	// Brings the cache entries of the playlist in line with the files on storage and the player state
	final class CacheSyncTask extends AsyncTask {
		Radio46224 activity;

		@Override
		protected final Object doInBackground(Object[] params) {
			// Returns whether any cache entry was changed. Each playlist URL already in the cache
			// loses its downloaded flag when storage is unavailable or the file is missing. Queued
			// entries are downloaded again when progressive download is allowed. A playing or
			// streaming status on a track the service is not playing becomes STOPPED. The loop
			// stops early once the task is cancelled.
			boolean changed;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean storageAvailable = CacheSettings.isStorageAvailable();
				boolean downloadAllowed = CacheSettings.isProgressiveEnabled();
				if (activity.audioService != null) {
					boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// AudioItem.empty() stands in when another playlist is playing, so no playlist
					// item is treated as current.
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.getUri();
							boolean isCurrent = item.isSameAs(currentItem);
							if (activity.cacheService.contains(url)) {
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.isDownloaded() && !(storageAvailable && activity.isCachedFileAvailable(url))) {
									activity.cacheService.setDownloaded(url, false);
									changed = true;
								}
								CacheItem.Status state = cacheItem.getStatus();
								if (downloadAllowed && state == CacheItem.Status.QUEUED) {
									if (item.isCacheable() && !item.getType().isStream())
										activity.cacheService.download(item.getUri(), false, false);
								}
								else if ((state == CacheItem.Status.PLAYING || state == CacheItem.Status.STREAMING)
										&& (!playingThisPlaylist || !isCurrent)) {
									activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
									changed = true;
								}
							}
							// The current item's status follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused, and unchanged otherwise.
							if (playingThisPlaylist && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
										changed = true;
									}
									else {
										activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
										changed = true;
									}
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
				else {
					// Without the audio service only the downloaded flags are checked, since no
					// track can be current.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.getUri();
							if (activity.cacheService.contains(url) && activity.cacheService.getCacheItem(url).isDownloaded()
									&& !(storageAvailable && activity.isCachedFileAvailable(url))) {
								activity.cacheService.setDownloaded(url, false);
								changed = true;
							}
						}
					}
				}
			}
			else {
				changed = false;
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			// The list is redrawn only when something changed and the task was not cancelled.
			if (!isCancelled() && changed) {
				BaseAdapter adapter = (BaseAdapter) activity.getListAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
