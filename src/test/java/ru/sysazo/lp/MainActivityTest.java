/*
 * Drives MainActivity end to end under Robolectric. Before each test a small external-storage tree
 * of folders and tracks is built and every track is given a 65 s length. Each test then starts the
 * activity with or without the read permission and works through the permission dialogs, the
 * splash, folder browsing, playback, fragment repetition, the menu, back presses, audio focus and
 * interstitial ads. Simulated time moves only when a test idles the main looper, so every playback
 * position checked follows from the idled milliseconds. Helpers read list items, icons and dialog
 * messages, and reach the activity's media player through its audio focus listener.
 */
package ru.sysazo.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The external storage root as Robolectric reports it; all test files, and the SD card folder
     * of the storage test, are placed relative to it.
     */
    private final File root = Environment.getExternalStorageDirectory();

    /**
     * Runs before each test, so every test starts from the same tree: Music holding the empty
     * folder Rock and four files, plus song.mp3 at the root.
     */
    @Before
    public void makeFiles() throws Exception {
        new File(root, "Music/Rock").mkdirs();
        // The mixed extensions are checked by the browsing test, which expects a.mp3 and b.MP3 to
        // be listed but c.Mp3 and d.txt to be left out.
        for (String name : new String[]{"Music/a.mp3", "Music/b.MP3", "Music/c.Mp3", "Music/d.txt", "song.mp3"}) {
            new File(root, name).createNewFile();
        }
        // Every track lasts 65 s.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(65000, 0));
    }

    /**
     * The grant has to come before setupActivity, which takes the activity through create, start
     * and resume in one call; without it the activity opens the information dialog instead of the
     * player layout.
     */
    private static MainActivity start(boolean granted) {
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        return Robolectric.setupActivity(MainActivity.class);
    }

    /** Starts with the permission granted and waits until the splash has gone. */
    private static MainActivity player() {
        MainActivity activity = start(true);
        // 2000 ms is the delay SplashFragment posts before popping itself, so idling that long
        // lets the splash leave and uncovers the list.
        idle(2000);
        return activity;
    }

    /**
     * Advances the main looper's clock by the given time and runs every task due by then; idle(0)
     * runs only tasks that are already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The list's items in alphabetical order, since folders come in no fixed order. */
    private static List<String> items(MainActivity activity) {
        ListView list = activity.findViewById(R.id.list);
        List<String> items = new ArrayList<>();
        // Each item is cast to String, so this works only while the list's adapter holds strings.
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add((String) list.getAdapter().getItem(i));
        Collections.sort(items);
        return items;
    }

    /**
     * Finds the position by the item's own text, so tests need not know the list's order; the
     * click carries no view and id 0, only that position.
     */
    @SuppressWarnings("unchecked")
    private static void tap(MainActivity activity, String item) {
        ListView list = activity.findViewById(R.id.list);
        list.performItemClick(null, ((ArrayAdapter<String>) list.getAdapter()).getPosition(item), 0);
    }

    private static void click(MainActivity activity, int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * True only for VISIBLE; both GONE and INVISIBLE count as hidden.
     */
    private static boolean shows(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Gives the resource id the ImageView's drawable was loaded from, so tests compare icons by
     * resource id.
     */
    private static int image(MainActivity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Reads the message view of the most recently shown dialog; with no dialog shown since the
     * last reset the lookup has nothing to read and the call throws.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Reaches the player field mpL on afListenerMusic, the same object the playback test sees the
     * activity abandon audio focus with.
     */
    private static MediaPlayer mediaPlayer(MainActivity activity) {
        return activity.afListenerMusic.mpL;
    }

    /**
     * Items come from the toolbar's menu, so this works only once the player layout with its
     * toolbar is set, which needs the permission.
     */
    private static MenuItem menuItem(MainActivity activity, int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    /**
     * Opens the internal storage first, then taps each name in turn; a track name as the last
     * element opens the player.
     */
    private static MainActivity openSong(String... path) {
        MainActivity activity = player();
        tap(activity, "Internal Storage");
        for (String item : path) tap(activity, item);
        return activity;
    }

    /**
     * Depth-first and in child order, so the fragments dialog yields its length picker before its
     * repeats picker.
     */
    private static void collectPickers(View view, List<NumberPicker> pickers) {
        if (view instanceof NumberPicker) pickers.add((NumberPicker) view);
        else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectPickers(((ViewGroup) view).getChildAt(i), pickers);
        }
    }

    /**
     * The position may differ by up to 100 ms.
     */
    private static void assertPlayer(MediaPlayer mp, boolean playing, int position) {
        assertEquals(playing, mp.isPlaying());
        assertEquals(position, mp.getCurrentPosition(), 100);
    }

    /**
     * Changes SECONDARY_STORAGE for the rest of this JVM, so every caller must set it back to null
     * afterwards.
     */
    @SuppressWarnings("unchecked")
    private static void setSecondaryStorage(String value) throws Exception {
        Map<String, String> env = System.getenv();
        // Reads the private field m of the map System.getenv returns, which holds the map it
        // wraps; edits there show in later getenv lookups.
        Field field = env.getClass().getDeclaredField("m");
        field.setAccessible(true);
        Map<String, String> map = (Map<String, String>) field.get(env);
        if (value == null) map.remove("SECONDARY_STORAGE");
        else map.put("SECONDARY_STORAGE", value);
    }

    @Test
    public void startWithoutPermissionShowsInformationAndNextAsksForIt() {
        MainActivity activity = start(false);
        // Without the permission the player layout is never set, so the toolbar does not exist.
        assertNull(activity.findViewById(R.id.toolbar));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.information), dialogMessage());
        assertEquals("Information", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());

        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs whatever the button click queued, without moving the clock, before the last
        // permission request is read.
        idle(0);
        assertEquals(Arrays.asList(Manifest.permission.READ_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void permissionAnswerOpensThePlayerOrTellsWhy() {
        MainActivity activity = start(false);
        String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE};
        // Whether a rationale should be shown picks the message: permissions_not_granted while it
        // is true, never_ask once it is false.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], true);
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permissions_not_granted), dialogMessage());
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[0], false);
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.never_ask), dialogMessage());
        // An interrupted request answers with no results.
        activity.onRequestPermissionsResult(1, permissions, new int[0]);
        // After the two denials and the empty answer the player layout is still not set, so no
        // list view exists.
        assertNull(activity.findViewById(R.id.list));

        // A grant sets the player layout; after the splash delay only Internal Storage is listed,
        // as SECONDARY_STORAGE is unset.
        activity.onRequestPermissionsResult(1, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle(2000);
        assertEquals(Arrays.asList("Internal Storage"), items(activity));

        // Clears the latest dialog, so the null check below catches any dialog the second start
        // opens.
        ShadowDialog.reset();
        activity = start(true);
        assertNull(ShadowDialog.getLatestDialog());
        // With the permission held before start, the player view exists at once, even while the
        // splash still covers the frame.
        assertNotNull(activity.findViewById(R.id.player));
    }

    @Test
    public void splashShowsAtStartUnlessTheMenuItemHidesIt() {
        MainActivity activity = start(true);
        // At start the splash sits in content_frame.
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof SplashFragment);
        idle(2000);
        // After 2000 ms the splash has popped itself and the frame is empty.
        assertNull(activity.getFragmentManager().findFragmentById(R.id.content_frame));

        MenuItem splash = menuItem(activity, R.id.action_splash);
        assertFalse(splash.isChecked());
        // Selecting the item flips its check mark from unchecked to checked.
        activity.onOptionsItemSelected(splash);
        assertTrue(splash.isChecked());

        // A new activity starts with no splash and the item checked, so the choice is kept outside
        // the activity.
        activity = start(true);
        assertNull(activity.getFragmentManager().findFragmentById(R.id.content_frame));
        splash = menuItem(activity, R.id.action_splash);
        assertTrue(splash.isChecked());
        // Selecting the checked item unchecks it again, and the next start shows the splash.
        activity.onOptionsItemSelected(splash);

        activity = start(true);
        assertTrue(activity.getFragmentManager().findFragmentById(R.id.content_frame) instanceof SplashFragment);
    }

    @Test
    public void storageListHasTheSdCardOnlyWhenSecondaryStorageIsSet() throws Exception {
        assertEquals(Arrays.asList("Internal Storage"), items(player()));
        // The card folder sits beside the storage root; its Podcasts folder is the only entry the
        // card should list.
        File sdCard = new File(root.getParentFile(), "sdcard");
        new File(sdCard, "Podcasts").mkdirs();
        // Set before player() so the new activity reads the variable when it builds the storage
        // list.
        setSecondaryStorage(sdCard.getPath());
        try {
            MainActivity activity = player();
            assertEquals(Arrays.asList("Internal Storage", "SD Card"), items(activity));
            tap(activity, "SD Card");
            assertEquals(Arrays.asList("Podcasts"), items(activity));
            // A card taken out leaves the variable set and its folder unreadable.
            click(activity, R.id.fab);
            // The child is deleted first because File.delete fails on a folder that is not empty.
            new File(sdCard, "Podcasts").delete();
            sdCard.delete();
            tap(activity, "SD Card");
            assertEquals(Arrays.asList(), items(activity));
        } finally {
            // Runs even when an assertion fails, so later tests see the variable unset.
            setSecondaryStorage(null);
        }
    }

    @Test
    public void browsingListsFoldersAndMp3FilesAndTheButtonStepsBack() {
        MainActivity activity = player();
        // On the storage list the back button is hidden.
        assertFalse(shows(activity, R.id.fab));
        tap(activity, "Internal Storage");
        List<String> rootItems = items(activity);
        // The root lists the Music folder and song.mp3 by name, with no path.
        assertEquals(Arrays.asList("Music", "song.mp3"), rootItems);
        assertTrue(shows(activity, R.id.fab));
        tap(activity, "Music");
        // Music lists Rock and the two matching tracks; c.Mp3 and d.txt are left out.
        assertEquals(Arrays.asList("Rock", "a.mp3", "b.MP3"), items(activity));
        tap(activity, "Rock");
        assertEquals(Arrays.asList(), items(activity));

        // Each press steps up one folder, from Rock to Music to the root.
        click(activity, R.id.fab);
        assertEquals(Arrays.asList("Rock", "a.mp3", "b.MP3"), items(activity));
        click(activity, R.id.fab);
        assertEquals(rootItems, items(activity));
        // From the storage root, one more press returns to the storage list and hides the button.
        click(activity, R.id.fab);
        assertEquals(Arrays.asList("Internal Storage"), items(activity));
        assertFalse(shows(activity, R.id.fab));
    }

    @Test
    public void openingATrackShowsThePlayerAndTheButtonReturnsToTheFolder() {
        MainActivity activity = openSong("Music", "b.MP3");
        assertTrue(shows(activity, R.id.player));
        assertFalse(shows(activity, R.id.list));
        assertEquals("b.MP3", text(activity, R.id.textViewTitleSong));
        // 65000 ms is 1 min 5 s, written as minutes, " : ", seconds and a space, with no zero
        // padding.
        assertEquals("1 : 5 ", text(activity, R.id.textViewSongLength));
        // The background may be any of these five images, so only membership is checked.
        assertTrue(Arrays.asList(R.mipmap.r102, R.mipmap.r302, R.mipmap.r404, R.mipmap.r602, R.mipmap.r1602)
                .contains(image(activity, R.id.imageViewFon)));
        assertEquals(R.mipmap.ic_play_circle_outline_white_48dp, image(activity, R.id.imageButtonPlay));

        // From the player the button returns to the folder holding the track, hiding the player.
        click(activity, R.id.fab);
        assertTrue(shows(activity, R.id.list));
        assertFalse(shows(activity, R.id.player));
        assertEquals(Arrays.asList("Rock", "a.mp3", "b.MP3"), items(activity));
        click(activity, R.id.fab);
        assertEquals(Arrays.asList("Music", "song.mp3"), items(activity));
    }

    @Test
    public void playPausesResumesFollowsTheClockAndSeeksByTouch() {
        MainActivity activity = openSong("song.mp3");
        MediaPlayer mp = mediaPlayer(activity);
        SeekBar seekBar = activity.findViewById(R.id.seekBar);
        click(activity, R.id.imageButtonPlay);
        assertTrue(mp.isPlaying());
        assertEquals(R.mipmap.ic_pause_circle_outline_white_48dp, image(activity, R.id.imageButtonPlay));
        idle(1500);
        // 1500 ms shows as 0 : 1, so the seconds are cut down, not rounded.
        assertEquals("0 : 1 ", text(activity, R.id.textViewCurPosition));
        // The seek bar's progress is counted in milliseconds and follows the player's position.
        assertEquals(mp.getCurrentPosition(), seekBar.getProgress());

        click(activity, R.id.imageButtonPlay);
        assertFalse(mp.isPlaying());
        assertEquals(R.mipmap.ic_play_circle_outline_white_48dp, image(activity, R.id.imageButtonPlay));
        int paused = mp.getCurrentPosition();
        idle(1000);
        // While paused, 1000 ms of idling leaves the position unchanged.
        assertEquals(paused, mp.getCurrentPosition());
        click(activity, R.id.imageButtonPlay);
        idle(1000);
        // After resuming, exactly 1000 ms of idling adds exactly 1000 to the position and the seek
        // bar.
        assertEquals(paused + 1000, mp.getCurrentPosition());
        assertEquals(paused + 1000, seekBar.getProgress());

        // A touch at half the width asks for roughly half the track; half of 65000 is 32500, and
        // the check below only asks for more than 20000.
        float x = seekBar.getWidth() / 2f;
        long now = SystemClock.uptimeMillis();
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 1, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1, 0));
        idle(0);
        // idle(0) runs the work the touch queued; the player then sits exactly at the seek bar's
        // progress.
        assertTrue(seekBar.getProgress() > 20000);
        assertEquals(seekBar.getProgress(), mp.getCurrentPosition());

        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        assertNull(shadowOf(audioManager).getLastAbandonedAudioFocusListener());
        // 65000 ms covers the rest of the track from any seek point, so the track has ended and
        // audio focus is abandoned.
        idle(65000);
        assertEquals(activity.afListenerMusic, shadowOf(audioManager).getLastAbandonedAudioFocusListener());
        // At the end the player shows ready again, and play starts the track over.
        assertEquals(R.mipmap.ic_play_circle_outline_white_48dp, image(activity, R.id.imageButtonPlay));
        click(activity, R.id.imageButtonPlay);
        idle(1000);
        // Play after the end starts from 0, so 1000 ms later the position is 1000.
        assertPlayer(mp, true, 1000);
    }

    @Test
    public void loopButtonTurnsLoopingOnAndOff() {
        MainActivity activity = openSong("song.mp3");
        // Each press flips looping, with the black icon meaning on and the white one off.
        click(activity, R.id.imageButtonLoop);
        assertTrue(mediaPlayer(activity).isLooping());
        assertEquals(R.mipmap.ic_loop_black_48dp, image(activity, R.id.imageButtonLoop));
        click(activity, R.id.imageButtonLoop);
        assertFalse(mediaPlayer(activity).isLooping());
        assertEquals(R.mipmap.ic_loop_white_48dp, image(activity, R.id.imageButtonLoop));
    }

    @Test
    public void fragmentsPlayEachFragmentRepeatedWithSilenceThenTheTailAndWrap() {
        MainActivity activity = openSong("song.mp3");
        MediaPlayer mp = mediaPlayer(activity);
        click(activity, R.id.buttonFragments);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        List<NumberPicker> pickers = new ArrayList<>();
        collectPickers(dialog.getWindow().getDecorView(), pickers);
        // The dialog holds exactly two pickers, found as length first and repeats second.
        assertEquals(2, pickers.size());
        NumberPicker length = pickers.get(0), repeats = pickers.get(1);
        // Length runs 0 to 20 and starts at 0; repeats run 1 to 10 and start at 1.
        assertEquals(Arrays.asList(0, 20, 0), Arrays.asList(length.getMinValue(), length.getMaxValue(), length.getValue()));
        assertEquals(Arrays.asList(1, 10, 1), Arrays.asList(repeats.getMinValue(), repeats.getMaxValue(), repeats.getValue()));
        // Length 20 means 20 s fragments, as the timings below show.
        length.setValue(20);
        repeats.setValue(2);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);

        // 65 s in fragments of 20 s, each played twice: 0, 20, 40, then the 5 s tail from 60.
        click(activity, R.id.imageButtonPlay);
        // The wake lock taken when play starts is held during fragment play.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        idle(10000);
        assertPlayer(mp, true, 10000);
        // While fragments play, the loop and fragments buttons are disabled.
        assertFalse(activity.findViewById(R.id.imageButtonLoop).isEnabled());
        assertFalse(activity.findViewById(R.id.buttonFragments).isEnabled());
        idle(20000);
        // Each play is followed by silence as long as the piece just played: at 30 s the first
        // play of 0–20 s ended at 20 s and its silence runs to 40 s, so the player stands at
        // 20000.
        assertPlayer(mp, false, 20000);
        idle(20000);
        // At 50 s: the second play of the first fragment began from 0 at 40 s, giving 10000.
        assertPlayer(mp, true, 10000);
        idle(40000);
        // At 90 s: the second play ran 40–60 s, silence lasted to 80 s, and the 20–40 s fragment
        // started at 80 s, giving 30000.
        assertPlayer(mp, true, 30000);
        idle(152000);
        // At 242 s: the 20–40 s and 40–60 s fragments each played twice, every play and silence
        // taking 20 s, so the tail from 60 s started at 240 s and is 2 s in.
        assertPlayer(mp, true, 62000);
        idle(5000);
        // At 247 s the 5 s tail ended at 245 s and its 5 s of silence runs to 250 s.
        assertFalse(mp.isPlaying());
        // The tail plays again from 250 s (Robolectric's player, started at the very end while its seek
        // is pending, reports completion at once), then everything wraps to 0 at 260 s.
        idle(15000);
        assertPlayer(mp, true, 2000);
        // After the wrap the fragment cycle is still running, so the fragments button stays
        // disabled.
        assertFalse(activity.findViewById(R.id.buttonFragments).isEnabled());

        // Pausing leaves fragment play, which enables the loop and fragments buttons again.
        click(activity, R.id.imageButtonPlay);
        assertTrue(activity.findViewById(R.id.imageButtonLoop).isEnabled());
        assertTrue(activity.findViewById(R.id.buttonFragments).isEnabled());
        idle(30000);
        // While paused, 30 s pass with no silence timer restarting playback.
        assertPlayer(mp, false, 2000);
        click(activity, R.id.imageButtonPlay);
        idle(1000);
        // Resuming continues from the paused 2000, so 1000 ms later the position is 3000.
        assertPlayer(mp, true, 3000);
        click(activity, R.id.fab);
        // Leaving the player through the back button releases the wake lock.
        assertFalse(wakeLock.isHeld());
    }

    @Test
    public void menuMainDirStopsAndShowsTheStoragesAndHelpShowsItsDialog() {
        MainActivity activity = openSong("Music", "a.mp3");
        click(activity, R.id.imageButtonPlay);
        // Chosen while a track plays, the main-directory item stops playback and returns to the
        // storage list.
        activity.onOptionsItemSelected(menuItem(activity, R.id.action_main_dir));
        assertFalse(mediaPlayer(activity).isPlaying());
        assertEquals(Arrays.asList("Internal Storage"), items(activity));
        assertTrue(shows(activity, R.id.list));
        assertFalse(shows(activity, R.id.player));
        // The background image is hidden along with the player.
        assertFalse(shows(activity, R.id.imageViewFon));
        // Left by the menu, the player no longer counts: the button steps back from a folder.
        tap(activity, "Internal Storage");
        tap(activity, "Music");
        click(activity, R.id.fab);
        assertEquals(Arrays.asList("Music", "song.mp3"), items(activity));

        activity.onOptionsItemSelected(menuItem(activity, R.id.action_help));
        // DialogFragment.show commits a fragment transaction that runs later on the main looper,
        // so idle(0) lets it run before the lookup by tag.
        idle(0);
        assertTrue(activity.getFragmentManager().findFragmentByTag("HelpFragment") instanceof HelpFragment);
        assertEquals(activity.getString(R.string.help), dialogMessage());
    }

    @Test
    public void backClosesOnlyWhenPressedTwiceWithinFourSeconds() throws Exception {
        MainActivity activity = player();
        activity.onBackPressed();
        // The first press only shows the double_press toast.
        assertEquals(activity.getString(R.string.double_press), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // The app reads the wall clock, which Robolectric leaves running in app code.
        Thread.sleep(4100);
        // This press comes more than 4 s after the first, so it counts as a new first press and
        // shows the toast again.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        // Made at once after the previous press, this one falls inside the window and finishes the
        // activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void audioFocusLossClosesTransientLossMutesAndGainRestores() {
        MainActivity activity = openSong("song.mp3");
        click(activity, R.id.imageButtonPlay);
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // The listener is the one in the audio focus request made when play started.
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audioManager).getLastAudioFocusRequest().listener;
        ShadowMediaPlayer mp = shadowOf(mediaPlayer(activity));
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Only the left channel's volume is checked.
        assertEquals(1f, mp.getLeftVolume(), 0);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        // A transient loss sets the volume to 0, and the next gain brings it back to 1.
        assertEquals(0f, mp.getLeftVolume(), 0);
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1f, mp.getLeftVolume(), 0);
        assertFalse(activity.isFinishing());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // A permanent loss finishes the activity.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void interstitialShowsOnTheReturnToTheStoragesAndLoadsAgainWhenClosed() {
        MainActivity activity = player();
        // The stand-in loads at once, so the start already showed one, and closing it loaded the next.
        assertTrue(activity.mInterstitialAd.isLoaded());

        final int[] shown = {0};
        // The subclass counts every show call the activity makes; a new instance starts with its
        // loaded flag false.
        activity.mInterstitialAd = new InterstitialAd(activity) {
            @Override public void show() { shown[0]++; }
        };
        tap(activity, "Internal Storage");
        click(activity, R.id.fab);
        // Returning to the storages while the ad is not loaded calls show zero times, so the
        // activity checks isLoaded first.
        assertEquals(0, shown[0]);
        activity.mInterstitialAd.loadAd(new AdRequest.Builder().build());
        tap(activity, "Internal Storage");
        click(activity, R.id.fab);
        // With the ad loaded, the same return to the storages calls show once.
        assertEquals(1, shown[0]);
    }
}
