/*
 * Plays MP3 files chosen by browsing device storage, with an optional mode that plays a track in
 * fragments, each repeated a chosen number of times. onCreate shows a splash layout, and
 * playerOnCreate then swaps in the main layout, finds the views and wires their listeners, either
 * at once when read-storage permission is held or after onRequestPermissionsResult reports a
 * grant. The file list and the player panel share one screen area: updatePlayList fills the list
 * from the storage roots or from the current folder, and tapping an MP3 hides the list, shows the
 * player and prepares the single MediaPlayer. Two Handlers on the main thread drive playback, one
 * refreshing the position every 100 ms and one chaining the pause and replay runnables of fragment
 * mode. Playback state lives in shared fields, so stopplay and releaseMP clear pending runnables
 * along with stopping or releasing the player.
 */
package ru.sysazo.lp;

import android.Manifest;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class MainActivity extends AppCompatActivity implements MediaPlayer.OnCompletionListener {


    /**
     * Ties the storage request in setPermissions to its answer in onRequestPermissionsResult; any
     * other code is passed to the superclass.
     */
    private final int MY_PERMISSIONS_REQUEST_CODE = 1;



/**
 * A grant builds the player screen the same way onCreate does when permission is already held. On
 * a refusal, a false rationale flag means the user chose not to be asked again, so never_ask is
 * shown; otherwise permissions_not_granted is shown. Both OK buttons only dismiss, leaving the
 * splash layout in place.
 */
@Override
public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    if (requestCode == MY_PERMISSIONS_REQUEST_CODE) {
        // Only one permission is requested, so the first result decides. An interrupted request
        // has no results and counts as refused.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            playerOnCreate();
        } else {
            // shouldShowRequestPermissionRationale exists only from API 23, hence the version
            // guard.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                if (!shouldShowRequestPermissionRationale(Manifest.permission.READ_EXTERNAL_STORAGE)){
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(R.string.never_ask);
                    builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialogInterface, int i){

                        }
                    });
                    builder.show();
                }
                else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setMessage(R.string.permissions_not_granted);
                    builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick (DialogInterface dialogInterface, int i){

                        }
                    });
                    builder.show();
                }
            }
        }
    } else {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
}

    /**
     * True only when READ_EXTERNAL_STORAGE is currently granted to this app.
     */
    private boolean checkSelfPermissions() {
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){
        return true;
        }
        return false;
     }

    /**
     * Asks only on Android M and later; on older versions nothing is requested, so no result
     * callback arrives and the splash layout stays.
     */
    private void setPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},MY_PERMISSIONS_REQUEST_CODE);
        }
    }

    /**
     * The player layout is never set here: playerOnCreate replaces the splash layout either now or
     * later from the permission result. Without permission, the next button of the information
     * dialog starts the request.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_splash);

        if (checkSelfPermissions()) {
            playerOnCreate();
        }
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setTitle("Information").setMessage(R.string.information);
            builder.setPositiveButton(R.string.next, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    setPermissions();
                }
            });
            builder.show();
        }
    }


/**
 * SD_PATH1 holds the primary external storage root and SD_PATH2 the SECONDARY_STORAGE environment
 * value, which is null when that variable is unset.
 */
private static String SD_PATH1 = "";
private static String SD_PATH2 = "";
/**
 * Root chosen in the storage list; every file path is SD_PATH + dopPath + "/" + name.
 */
private static String SD_PATH = "";
/**
 * Folder below SD_PATH now shown, built as "/a/b": a folder tap appends "/name", the fab strips
 * the last segment, and the storage list resets it to empty.
 */
private static String dopPath="";

/**
 * Created in playerOnCreate and reloaded each time it is closed; updatePlayList(0) shows it only
 * once a load has finished.
 */
InterstitialAd mInterstitialAd;

/**
 * Starts an asynchronous load; isLoaded stays false until it completes, so an early return to the
 * storage list shows no ad.
 */
private void requestNewInterstitial() {
    AdRequest adRequest = new AdRequest.Builder().build();

    mInterstitialAd.loadAd(adRequest);
}

ListView list;
FloatingActionButton fab;
/**
 * Row texts of list in row order, so a click position indexes straight into it; cleared and
 * refilled on each updatePlayList call.
 */
private List<String> songs = new ArrayList<String>();
/**
 * k is 0 for the storage list, which also resets level and dopPath, and 1 for the folder SD_PATH +
 * dopPath; any other k leaves the list empty. Each call wraps songs in a new adapter, so the rows
 * always match its latest contents.
 */
private void updatePlayList(int k){

    // Looked up on each call, which is what sets list before playerOnCreate attaches its click
    // listener.
    list = findViewById(R.id.list);
    songs.clear();

    if (k==0) {
        if(mInterstitialAd.isLoaded()) mInterstitialAd.show();
        // The fab goes up a level, so it is hidden at the storage list, where there is nothing
        // above.
        fab.setVisibility(View.INVISIBLE);
    list.setVisibility(View.VISIBLE);
    player.setVisibility(View.INVISIBLE);

    level=0;
    dopPath="";

    // SD_PATH1 comes from String.valueOf and so is never null, which makes Internal Storage the
    // first row; SD Card appears only when SECONDARY_STORAGE is set.
    if(SD_PATH1!=null) songs.add("Internal Storage");
    if(SD_PATH2!=null) songs.add("SD Card");
    if(SD_PATH1==null&&SD_PATH2==null) songs.add("No available storages");
    }
    if (k==1){
        fab.setVisibility(View.VISIBLE);

            // With dopPath empty this is the storage root itself; e.g. SD_PATH "/x" and dopPath
            // "/Music" give "/x/Music".
            File home = new File(SD_PATH+dopPath);

        // Only folders and files ending in exactly ".mp3" or ".MP3" are listed. A folder that
        // can't be read, such as a card taken out, lists nothing.
        File[] files = home.listFiles();
        if (files != null) for (File file : files) {
            // Folders and MP3 files are mixed in the order listFiles returns them, which is not
            // sorted.
            if (file.isDirectory()) songs.add(file.getName());
            else if (file.getName().endsWith(".mp3"))
                songs.add(file.getName());
            else if(file.getName().endsWith(".MP3"))
               songs.add(file.getName());
        }
    }

    // This ArrayAdapter constructor expects song_item to be a single TextView.
    ArrayAdapter<String> songList = new ArrayAdapter<String>(this, R.layout.song_item, songs);
    list.setAdapter(songList);
    }

/**
 * Set in playerOnCreate before the menu or the splash reads it; splash_is_invisible is the only
 * key used here.
 */
PreferenceHelper preferenceHelper;
/**
 * The platform FragmentManager, matching the android.app DialogFragment used for help.
 */
FragmentManager fragmentManager;
/**
 * The check mark mirrors the stored splash preference, so it shows what was last saved.
 */
@Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_main, menu);
    MenuItem splashItem = menu.findItem(R.id.action_splash);
    splashItem.setChecked(preferenceHelper.getBoolean("splash_is_invisible"));
    return true;
}

/**
 * The splash toggle flips and saves its own check state and consumes the event; other items act
 * first and then defer to the superclass.
 */
@Override public boolean onOptionsItemSelected(MenuItem item) {

    int id = item.getItemId();
    if (id == R.id.action_splash) {
        item.setChecked(!item.isChecked());
        preferenceHelper.putBoolean("splash_is_invisible", item.isChecked());
    }
    else {
        // Stops playback and returns to the storage list; flagPlayer is cleared so a later fab
        // press treats the screen as a folder list.
        if(id == R.id.action_main_dir){
            stopplay();
            imageViewFon.setVisibility(View.INVISIBLE);
            list.setVisibility(View.VISIBLE);
            player.setVisibility(View.INVISIBLE);
            updatePlayList(0);
            flagPlayer = false;
        }
        if(id == R.id.action_help) {
            DialogFragment dialog=new HelpFragment();
            dialog.show(fragmentManager, "HelpFragment");
        }
        return super.onOptionsItemSelected(item);
    }
    return true;
}

/**
 * Unless turned off in the menu, places SplashFragment in content_frame and adds the change to the
 * back stack.
 */
public void runSplash() {
    if(!preferenceHelper.getBoolean("splash_is_invisible")) {
        SplashFragment splashFragment = new SplashFragment();
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, splashFragment)
                .addToBackStack(null)
                .commit();
    }
}

/**
 * playerOnCreate has already set the toolbar as action bar; this sets the white title and sets it
 * again.
 */
private void setUI() {
    Toolbar toolbar = findViewById(R.id.toolbar);
    toolbar.setTitleTextColor(getResources().getColor(R.color.white));
    if (toolbar != null) {
        setSupportActionBar(toolbar);
    }
}

// Dialog for choosing fragment length (seconds) and number of repeats
private void numberPickerDialog()
{
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    LinearLayout mainLayout = new LinearLayout(this);
    mainLayout.setOrientation(LinearLayout.VERTICAL);
    mainLayout.setGravity(Gravity.CENTER);
    mainLayout.setLayoutParams(params);
    mainLayout.setPadding(10, 10, 10, 10);

    LinearLayout numberPickerLayout = new LinearLayout(this);
    numberPickerLayout.setOrientation(LinearLayout.HORIZONTAL);
    numberPickerLayout.setGravity(Gravity.CENTER);
    numberPickerLayout.setLayoutParams(params);
    numberPickerLayout.setPadding(110, 30, 30, 30);

    TextView tv1 = new TextView(this);
    tv1.setText(R.string.fragments_repeats);
    tv1.setPadding(20, 10, 10, 20);
    tv1.setTextSize(18f);

    params.gravity = Gravity.TOP;
    tv1.setLayoutParams(params);

    mainLayout.addView(tv1);

    // np[0] picks the fragment length in seconds, 0 to 20, where 0 means plain playback; np[1]
    // picks repeats, 1 to 10.
    final NumberPicker[] np = new NumberPicker[2];
    for (int i = 0; i < np.length; i++) {

        np[i] = new NumberPicker(this);

        if (i == 0) {
            np[i].setMaxValue(20);
            np[i].setMinValue(0);
            np[i].setValue(0);
        }
        if (i == 1) {
            np[i].setMaxValue(10);
            np[i].setMinValue(1);
            np[i].setValue(1);
        }
        // Keeps the pickers' text fields from taking focus and opening the keyboard, so values
        // change only by scrolling.
        np[i].setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);

        numberPickerLayout.addView(np[i]);
    }
    mainLayout.addView(numberPickerLayout);

    AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setView(mainLayout);
    builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
        // Values apply only on OK and take effect at the next play press: e.g. 5 and 3 give period
        // 5000 ms, each fragment played three times. Opening a new track resets both in
        // initMediaPlayer.
        period = np[0].getValue()*1000;
        repeats = np[1].getValue();
        }
    });
    builder.show();}

ImageButton imageButtonPlay, imageButtonLoop, buttonFragments;
ImageView imageViewFon;
TextView textViewSongLength, textViewTitleSong, textViewCurPosition;
private SeekBar seekBar;
TableLayout player;

String getpos;

/**
 * One player for the activity's whole life: initMediaPlayer resets and reuses it for each track,
 * and releaseMP releases it in onDestroy.
 */
private MediaPlayer mp = new MediaPlayer();
/**
 * Browsing depth: 0 at the storage list, then one more for each root, folder or file tapped; the
 * fab subtracts one.
 */
private int level=0;

/**
 * Play-button states: NotStarter after a successful prepare or at a track's end, then Playing and
 * Pausing toggled by the button.
 */
private final int stateMP_Error = 0, stateMP_NotStarter = 1, stateMP_Playing = 2, stateMP_Pausing=3;
private int stateMP;
private final int state_Looping=0, state_notLooping=1;
private int stateLoop;
/**
 * True while the player panel shows instead of the list, so the fab knows whether to show the same
 * folder again or go up one.
 */
boolean flagPlayer = false;

/**
 * Set from the start of fragment mode until stopplay; onCompletion and the seek bar act
 * differently while it is set.
 */
private boolean flag_repeat = false;

PowerManager pm;
/**
 * Partial wake lock that keeps the CPU running in fragment mode, whose timed pauses and replays
 * rely on Handler callbacks.
 */
PowerManager.WakeLock wl;
private boolean flag_wl = false;

/**
 * tpred is the start in ms of the fragment being repeated, and kpowt counts its plays, going back
 * to 0 when the next fragment starts.
 */
private int tpred=0;
private int kpowt=0;
/**
 * Fragment length in ms; 0 means plain playback.
 */
private long period = 0;
/**
 * Length in ms of the short last fragment, what is left after whole periods; 0 when the length
 * divides evenly.
 */
private long ostat = 0;
private int repeats = 0;


/**
 * Track length in ms from the prepared player; it is also the seek bar's maximum, so progress is
 * in ms.
 */
private double finalTime = 0;
/**
 * Resume point in ms: the seek bar listener, the 100 ms updater and the fragment runnables all
 * write it, and stopplay sets it to 0.
 */
private double startTime = 0;

AudioManager audioManager;
AFListener afListenerMusic;

/**
 * Prepares the tapped file synchronously on the main thread and resets every per-track mode: loop
 * off, fragments off with period 0 and repeats 1, seek bar from 0 to the duration.
 */
private void initMediaPlayer(){
    // reset puts the player in the idle state that setDataSource requires, whatever it held
    // before.
    mp.reset();
    try {
        mp.setDataSource(SD_PATH+dopPath + "/" + getpos);
        mp.prepare();
        mp.setOnCompletionListener(this);
        finalTime = mp.getDuration();
        Locale l = Locale.getDefault();
        // Shown as whole minutes and leftover seconds, unpadded: 185000 ms gives 3 minutes and 185
        // - 180 = 5 seconds, so "3 : 5 ".
        textViewSongLength.setText(String.format(l, "%d : %d ",
                TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
                TimeUnit.MILLISECONDS.toSeconds((long) finalTime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime))));
        textViewCurPosition.setText(String.format(l, "%d : %d ", 0, 0));
        stateMP = stateMP_NotStarter;

    } catch (IOException e) {
        e.printStackTrace();
        // The play button does nothing in this state, so it never starts an unprepared player.
        stateMP = stateMP_Error;
    }

    seekBar.setMax((int)finalTime);
    seekBar.setProgress(0);

    imageButtonPlay.setImageResource(R.mipmap.ic_play_circle_outline_white_48dp);
    mp.setLooping(false);
    imageButtonLoop.setImageResource(R.mipmap.ic_loop_white_48dp);
    stateLoop = state_notLooping;
    imageButtonLoop.setEnabled(true);
    buttonFragments.setEnabled(true);

    period = 0;
    repeats=1;

}

/**
 * Moves playback to the bar's progress, which is in ms.
 */
private void seekChange(View v){
  SeekBar sb = (SeekBar)v;
  mp.seekTo(sb.getProgress());
}

/**
 * Plays from startTime, so play after a pause resumes where the updater last read the position,
 * and a seek while stopped starts from the chosen point. Each call also requests audio focus and
 * starts the 100 ms position updater.
 */
private void startplay (){
    mp.setOnCompletionListener(this);

    audioManager.requestAudioFocus(afListenerMusic, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);

    mp.seekTo((int)startTime);
    mp.start();
    seekBar.setProgress((int)startTime);
    myHandler1.postDelayed(UpdateSongTime,100);

    Locale l = Locale.getDefault();
    textViewCurPosition.setText(String.format(l, "%d : %d ",
            TimeUnit.MILLISECONDS.toMinutes((long) startTime),
            TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))));
    }

// Plays the track in fragments of "period" ms, each repeated "repeats" times
private void repeats(){
    flag_repeat = true;
    // flag_wl records that the partial wake lock is held, so stopplay releases it only then. A resume
    // calls repeats again and must not take the counted lock a second time.
    if(!flag_wl) wl.acquire();
    flag_wl = true;
    imageButtonLoop.setEnabled(false);
    buttonFragments.setEnabled(false);
    // Fragment mode starts from the current position: the first fragment begins at startTime, not
    // at a period boundary.
    kpowt=0;
    tpred=(int)startTime;
    // Tail left after whole periods from the start point: finalTime 23000, startTime 0 and period
    // 5000 give 23000 % 5000 = 3000.
    ostat = (long)((finalTime-startTime)%period);
    startplay();
    // Times a full period unless the current fragment is the short tail: with the numbers above,
    // tpred 0 < 23000 - 3000 = 20000, so the first pause comes after 5000 ms.
    if(tpred<(finalTime-ostat)||ostat==0)myHandler.postDelayed(repeatePause,period);
    else myHandler.postDelayed(repeatePause,ostat);
}

/**
 * myHandler runs the fragment pause and replay chain and myHandler1 only the position updater, so
 * each can be cancelled on its own.
 */
private Handler myHandler = new Handler();
private Handler myHandler1 = new Handler();

/**
 * Every pending runnable is cancelled first, since each one calls into mp, which is released and
 * set to null here.
 */
private void releaseMP() {
    myHandler1.removeCallbacks(UpdateSongTime);
    myHandler.removeCallbacks(repeatePause);
    myHandler.removeCallbacks(repeatePause1);
    myHandler.removeCallbacks(repeateLast);
    if (mp != null) {
        try {
            mp.release();
            mp = null;
        } catch (Exception e) { e.printStackTrace(); }
    }
}

/**
 * Stops the player and ends fragment mode: the wake lock is released if held, flag_repeat cleared,
 * all runnables removed and startTime reset so the next play starts at 0. stateMP, period and the
 * play button image are left as they were.
 */
private void stopplay(){
    mp.seekTo(0);
    mp.stop();

    if(flag_wl){
        wl.release();
        flag_wl = false;
    }
    flag_repeat = false;



    myHandler.removeCallbacks(repeatePause);
    myHandler.removeCallbacks(repeatePause1);
    myHandler.removeCallbacks(repeateLast);
    myHandler1.removeCallbacks(UpdateSongTime);

    startTime = 0;

 }

/**
 * stopplay must run first: it calls mp, which releaseMP sets to null, and it is the step that
 * releases a held wake lock.
 */
@Override
public void onDestroy() {
    stopplay();
    releaseMP();
    // afListenerMusic and audioManager are set only in playerOnCreate, so both are null if
    // permission was never granted.
    if(afListenerMusic!=null)
    audioManager.abandonAudioFocus(afListenerMusic);
    super.onDestroy();
}

/**
 * In fragment mode only audio focus is given up; the Handler chain keeps control of the next
 * start.
 */
@Override
public void onCompletion(MediaPlayer mp) {
 if(afListenerMusic!=null)
    audioManager.abandonAudioFocus(afListenerMusic);
 // In normal play the track has ended: the position timer stops, and play starts it over from 0.
 if(!flag_repeat){
    myHandler1.removeCallbacks(UpdateSongTime);
    stateMP = stateMP_NotStarter;
    imageButtonPlay.setImageResource(R.mipmap.ic_play_circle_outline_white_48dp);
    seekBar.setProgress(0);
 }
}

/**
 * Ends the current fragment by pausing, then stays silent for as long as the fragment played:
 * period for full fragments, ostat for the tail. The tail's replay goes through repeateLast, which
 * advances by ostat instead of period.
 */
private Runnable repeatePause = new Runnable() {
    public void run() {
        if(tpred<(finalTime-ostat)||ostat==0) {
            mp.pause();
            myHandler.postDelayed(repeatePause1,period);
        }
        else {
            mp.pause();
            myHandler.postDelayed(repeateLast,ostat);
        }
    }
};
/**
 * Counts one more play; until repeats is reached it replays from tpred, then moves tpred on by one
 * period. E.g. with repeats 2, kpowt goes to 1 and the fragment replays, then to 2, which advances
 * and resets it to 0.
 */
private Runnable repeatePause1 = new Runnable() {
    public void run() {
        kpowt++;
        if(kpowt<repeats){ startTime = tpred; }
        else{
            kpowt=0;
            tpred = (int) (tpred+period);
            // A start within 500 ms of the end wraps to 0: finalTime 20000 and period 5000 take
            // tpred from 15000 to 20000, which is at least 19500.
            if(tpred>=(finalTime-500)) {
                tpred = 0;
                // After a wrap the tail is measured from 0, not from the first start point, so
                // later passes align fragments to multiples of period.
                ostat = (long)(finalTime%period);
                imageButtonLoop.setEnabled(false);
                buttonFragments.setEnabled(false);
            }
            startTime = tpred;
        }
        // Resumes the paused player at the fragment start; the next pause is timed the same way as
        // in repeats.
        mp.seekTo((int)startTime);
        mp.start();
        if(tpred<(finalTime-ostat)||ostat==0)myHandler.postDelayed(repeatePause,period);
        else myHandler.postDelayed(repeatePause,ostat);
    }
};
/**
 * Same as repeatePause1 but for the short tail: advancing by ostat reaches at least finalTime, so
 * the 500 ms check always wraps to 0. E.g. finalTime 23000, tail at 20000 and ostat 3000 give
 * 23000, which is at least 22500.
 */
private Runnable repeateLast = new Runnable() {
    public void run() {
        kpowt++;
        if(kpowt<repeats){ startTime = tpred; }
        else{
            kpowt=0;
            tpred = (int) (tpred+ostat);
            if(tpred>=(finalTime-500)) {
                tpred = 0;
                ostat = (long)(finalTime%period);
                imageButtonLoop.setEnabled(false);
                buttonFragments.setEnabled(false);
            }
            startTime = tpred;
        }
        mp.seekTo((int)startTime);
        mp.start();
        if(tpred<(finalTime-ostat)||ostat==0)myHandler.postDelayed(repeatePause,period);
        else myHandler.postDelayed(repeatePause,ostat);
    }
};

/**
 * Reposts itself every 100 ms until removed, copying the player position into startTime, the label
 * and the seek bar; setting progress also fires onProgressChanged, which writes the same value to
 * startTime.
 */
private Runnable UpdateSongTime = new Runnable() {
    public void run() {
        startTime = mp.getCurrentPosition();
        Locale l = Locale.getDefault();
        textViewCurPosition.setText(String.format(l, "%d : %d ",
                TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))));
        seekBar.setProgress((int)startTime);
        myHandler1.postDelayed(this, 100);

    }
};

/**
 * Mutes on a temporary loss of audio focus, including one that allows ducking, restores full
 * volume on regain, and closes the activity on a permanent loss.
 */
class AFListener implements AudioManager.OnAudioFocusChangeListener {
    MediaPlayer mpL;
    String label = "";

    public AFListener(MediaPlayer mp, String label) {
        this.label = label;
        this.mpL = mp;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case (AudioManager.AUDIOFOCUS_GAIN): {
                mpL.setVolume(1.0f, 1.0f);
                break;
            }

            case (AudioManager.AUDIOFOCUS_LOSS): {
                // finish leads to onDestroy, which stops and releases the player.
                finish();
                break;
            }

            case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT): {
                mpL.setVolume(0.0f, 0.0f);
                break;
            }

            case (AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK): {
                mpL.setVolume(0.0f, 0.0f);
                break;
            }

            default: {
                break;
            }
        }
    }
}
/**
 * Static, so the last press time outlives this activity instance; it starts at 0, so the first
 * press only shows the toast.
 */
private static long backPressed;
// Exit only on a second back press within 4 seconds
@Override
public void onBackPressed() {
    if (backPressed + 4000 > System.currentTimeMillis()){
        super.onBackPressed();
            // Whatever super.onBackPressed does, finish then closes the activity, with the Handler
            // callbacks removed first.
            myHandler.removeCallbacks(repeatePause);
            myHandler.removeCallbacks(repeatePause1);
            myHandler.removeCallbacks(repeateLast);
            myHandler1.removeCallbacks(UpdateSongTime);
        finish();}
    else{
        Toast.makeText(this, R.string.double_press, Toast.LENGTH_SHORT).show();
        backPressed = System.currentTimeMillis();
    }
}

/**
 * Builds the player screen: replaces the splash layout, starts an ad load, sets up audio focus,
 * the wake lock and preferences, finds the views, shows the storage list and attaches every
 * listener.
 */
public void playerOnCreate() {
    setContentView(R.layout.activity_main);
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);

    mInterstitialAd = new InterstitialAd(this);
    mInterstitialAd.setAdUnitId(getString(R.string.banner_inter));
    mInterstitialAd.setAdListener(new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            requestNewInterstitial();
        }
    });
    requestNewInterstitial();

    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
    // Holds the mp present at this point; setting the field to null later does not change the
    // listener's reference.
    afListenerMusic = new AFListener(mp, "Music");
    pm = (PowerManager) getSystemService(POWER_SERVICE);
    // Only created here; repeats acquires it and stopplay releases it.
    wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");

    textViewTitleSong = findViewById(R.id.textViewTitleSong);
    textViewSongLength = findViewById(R.id.textViewSongLength);
    textViewCurPosition = findViewById(R.id.textViewCurPosition);

    imageButtonLoop = findViewById(R.id.imageButtonLoop);
    imageButtonPlay = findViewById(R.id.imageButtonPlay);
    player = findViewById(R.id.player);

    seekBar = findViewById(R.id.seekBar);

    // init must run before runSplash and the menu read the preference helper.
    PreferenceHelper.getInstance().init(getApplicationContext());
    preferenceHelper = PreferenceHelper.getInstance();
    fragmentManager = getFragmentManager();
    imageViewFon = findViewById(R.id.imageViewFon);

    runSplash();
    setUI();

    // fab must be found before updatePlayList(0), which finds list and uses fab and player.
    // mInterstitialAd must also exist by then.
    fab = findViewById(R.id.fab);

    dopPath = "";
    stateLoop = state_notLooping;

    // Primary root as text; SECONDARY_STORAGE may be unset, leaving SD_PATH2 null and the SD Card
    // row out.
    SD_PATH1 = String.valueOf(Environment.getExternalStorageDirectory());
    SD_PATH2 = System.getenv("SECONDARY_STORAGE");

    updatePlayList(0);

    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            level = level + 1;
            getpos = songs.get(position);
            // A root row sets which storage later paths start from, and the else branch then lists
            // it with dopPath still empty.
            if(getpos=="Internal Storage")SD_PATH=SD_PATH1;
            if(getpos=="SD Card")SD_PATH=SD_PATH2;
            if (getpos!="Internal Storage"&&getpos!="SD Card") {

                    File file = new File(SD_PATH+dopPath+"/" + getpos);
                    // A folder deepens dopPath and lists it; a name ending in .mp3 or .MP3 opens
                    // the player instead.
                    if (file.isDirectory()) {
                        dopPath = dopPath + "/" + getpos;
                        updatePlayList(1);
                    }
                    if (getpos.endsWith(".mp3")||file.getName().endsWith(".MP3")) {
                        // Opening a track leaves dopPath at its folder, so the fab from the player
                        // only shows that folder again.
                        flagPlayer = true;
                        list.setVisibility(View.INVISIBLE);
                        player.setVisibility(View.VISIBLE);

                        // Math.random is in [0, 1), so 1 + r * 5 is below 6 and truncates to 1
                        // through 5, one value per background image.
                        int rand = (int)(1 + Math.random() * 5);
                        imageViewFon.setVisibility(View.VISIBLE);
                        imageViewFon.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        switch (rand) {
                            case 1:
                                imageViewFon.setImageResource(R.mipmap.r102);
                                break;
                            case 2:
                                imageViewFon.setImageResource(R.mipmap.r302);
                                break;
                            case 3:
                                imageViewFon.setImageResource(R.mipmap.r404);
                                break;
                            case 4:
                                imageViewFon.setImageResource(R.mipmap.r602);
                                break;
                            case 5:
                                imageViewFon.setImageResource(R.mipmap.r1602);
                                break;
                        }

                        textViewTitleSong.setText(getpos);
                        initMediaPlayer();
                    }
            }
            else updatePlayList(1);
        }

    });

    // Every progress change, by the user or by the updater, becomes the resume point for the next
    // startplay.
    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            startTime = progress;
        }
        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}
        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
    });

    seekBar.setOnTouchListener(new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Seeking applies in plain mode, and in fragment mode only while paused, since the
            // running chain tracks its own position in tpred. Returning false lets the SeekBar
            // handle the touch as usual.
            if((flag_repeat&&!mp.isPlaying()||!flag_repeat))seekChange(v);
            return false;
        }
    });

    imageButtonPlay.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
            switch(stateMP){
                case stateMP_NotStarter:
                    stateMP=stateMP_Playing;
                    imageButtonPlay.setImageResource(R.mipmap.ic_pause_circle_outline_white_48dp);
                    // period 0 means plain playback; otherwise fragment mode starts again from
                    // startTime.
                    if(period==0)startplay();else repeats();
                    break;
                case stateMP_Playing:
                    // Pausing re-enables loop and fragments so the mode can be changed before
                    // resuming; in fragment mode the pending runnables are removed, so resuming
                    // through repeats starts a new chain with kpowt at 0.
                    imageButtonLoop.setEnabled(true);
                    buttonFragments.setEnabled(true);
                    stateMP=stateMP_Pausing;
                    imageButtonPlay.setImageResource(R.mipmap.ic_play_circle_outline_white_48dp);
                    if(!flag_repeat)mp.pause();
                    else{
                        mp.pause();
                        myHandler.removeCallbacks(repeatePause);
                        myHandler.removeCallbacks(repeatePause1);
                        myHandler.removeCallbacks(repeateLast);
                    }
                    break;
                case stateMP_Pausing:
                    stateMP=stateMP_Playing;
                    imageButtonPlay.setImageResource(R.mipmap.ic_pause_circle_outline_white_48dp);
                    if(period==0)startplay();else repeats();
                    break;
                }}});

    imageButtonLoop.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
            // With looping on, MediaPlayer restarts at the end without calling onCompletion, so
            // the play button stays on pause.
            switch(stateLoop){
                case state_Looping:
                    mp.setLooping(false);
                    imageButtonLoop.setImageResource(R.mipmap.ic_loop_white_48dp);
                    stateLoop = state_notLooping;
                    break;
                case state_notLooping:
                    mp.setLooping(true);
                    imageButtonLoop.setImageResource(R.mipmap.ic_loop_black_48dp);
                    stateLoop = state_Looping;
                    break;
    }}});

    // Found only here, after updatePlayList(0) and the list listener; initMediaPlayer uses it, and
    // that runs only on a later tap.
    buttonFragments = findViewById(R.id.buttonFragments);

    buttonFragments.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {numberPickerDialog();
    }});

    // Always stops playback first, then goes up one level: from level 1 back to the storage list,
    // from the player back to the same folder list, and otherwise to the parent folder.
    fab.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            imageViewFon.setVisibility(View.INVISIBLE);
            stopplay();
            textViewSongLength.setText("0:0");
            imageButtonLoop.setEnabled(true);
            buttonFragments.setEnabled(true);
            if (level == 1) {
                list.setVisibility(View.VISIBLE);
                player.setVisibility(View.INVISIBLE);
                updatePlayList(0);
            } else {
                level = level - 1;
                if(flagPlayer){
                 list.setVisibility(View.VISIBLE);
                 player.setVisibility(View.INVISIBLE);
                }
                else{
                 // Strips the last segment: "/Music/Rock" becomes "/Music", and "/Music" becomes
                 // empty, the storage root.
                 int ind = dopPath.lastIndexOf("/");
                 dopPath=dopPath.substring(0,ind);
                 updatePlayList(1);
               }
            }
            flagPlayer = false;
        }
    });
 }

}
