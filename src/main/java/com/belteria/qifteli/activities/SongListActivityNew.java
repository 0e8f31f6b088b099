/*
 * Shows songs in two tabs of a ViewPager, built-in songs at position 0 and the user's saved songs
 * at position 1, each a SimpleFragment that owns an ArrayAdapter over its own list. onCreate
 * starts a background download whose result goes to MusicManager.setAllSongs and then reload(),
 * which onResume also calls to refresh both fragments. Tapping a row opens MainActivity, and the
 * create button opens CreateSongActivity, each behind an interstitial when one is loaded; a new
 * one is requested on every onResumeFragments. Rows in the user tab can be swiped away to delete
 * them, and back must be pressed twice within 2000 ms to leave.
 */
package com.belteria.qifteli.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.belteria.qifteli.R;
import com.belteria.qifteli.common.FirebaseRemoteUtils;
import com.belteria.qifteli.common.SwipeDismissListViewTouchListener;
import com.belteria.qifteli.domain.Music;
import com.belteria.qifteli.google.AdUtils;
import com.belteria.qifteli.google.MyApp;
import com.belteria.qifteli.google.TrackerName;
import com.belteria.qifteli.services.HttpConstantant;
import com.belteria.qifteli.services.MusicManager;
import com.belteria.qifteli.task.GetAllSongsAsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * An activity that presents a list of Music. When the user clicks an item, a
 * {@link MainActivity} activity is presented with relevant values. This
 * activity presents songs using tabs.
 */

public class SongListActivityNew extends AppCompatActivity implements OnCompleteListener<Void> {

    /**
     * The pager whose adapter serves the two fragments; loadCreate moves it to the user tab.
     */
    private ViewPager mViewPager;

    /**
     * Created once in onCreate and kept for the activity's life: the adapter hands out these same
     * instances, and reload() refreshes them directly.
     */
    private SimpleFragment userFragment, preloadFragment;
    private AdUtils adUtils;
    /**
     * Set by the interstitial load callback and read by gotoCreate and by the fragments'
     * gotoMainActivity; an ad is shown only when this flag is true and the ad is non-null,
     * otherwise navigation goes straight on.
     */
    boolean fullScreenLoaded = false;
    InterstitialAd fullScreenAd = null;

    /**
     * Set to INTENT_CREATE_SONG or INTENT_MAIN_INTENT when a navigation starts, and put back to 0
     * by loadCreate.
     */
    private int SELECTED_INTENT = 0;
    private static final int INTENT_CREATE_SONG = 98;
    private static final int INTENT_MAIN_INTENT = 97;
    /**
     * Armed by the first back press and cleared by a delayed task 2000 ms later.
     */
    private boolean secondClick = false;

    /**
     * Requests a new interstitial each time the fragments resume, so another can be loaded after
     * returning from MainActivity or CreateSongActivity.
     */
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        initFullScreenAd();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // No fragment is restored: the tabs are always the two that init() fills below.
        super.onCreate(null);
        setContentView(R.layout.activity_song_list_new);

        // Set up here, ahead of initAds, which reads the banner flag from the same instance.
        FirebaseRemoteUtils.getInstance().init(this);


        // The download runs in the background; its result replaces the shared song list through
        // MusicManager.setAllSongs, and reload() then redraws both tabs.
        getAllSongs();
        initAds();
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        // The fragments are filled before the pager exists: init loads each one's songs, with
        // false giving the built-in tab and true the user tab.
        preloadFragment = new SimpleFragment();
        preloadFragment.init(this, getBaseContext(), false);
        userFragment = new SimpleFragment();
        userFragment.init(this, getBaseContext(), true);

        // Position 0 is the built-in tab and 1 the user tab; the TabLayout takes its titles from
        // the adapter after setupWithViewPager.
        CollectionPagerAdapter cpa = new CollectionPagerAdapter(
                getSupportFragmentManager());

        mViewPager = findViewById(R.id.pager);
        mViewPager.setAdapter(cpa);

        TabLayout tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        // Logs one screen view to the global analytics tracker on each creation.
        Tracker t = ((MyApp) getApplication()).getTracker(
                TrackerName.GLOBAL_TRACKER);
        t.setScreenName("SongListActivityNew");
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Its View parameter fits the signature that a layout onClick attribute calls.
     */
    public void sendSongs(View view) {
        new MusicManager(getBaseContext()).sendSongs();
    }

    private void getAllSongs() {
        // A null list, on any failure, brings back the built-in songs.
        new GetAllSongsAsyncTask(new GetAllSongsAsyncTask.GetAllListener() {
            @Override
            public void onGetAllComplete(List<Music> data) {
                MusicManager.setAllSongs(data);
                reload();
            }
        }).execute(HttpConstantant.getMusicList());
    }

    /**
     * Adds a banner to the adView layout only when the remote banner flag is on; the AdUtils
     * instance is shared with initFullScreenAd.
     */
    public void initAds() {
        if (FirebaseRemoteUtils.getInstance().ADSENSE_ENABLE_OR_DISBLED()) {
            if (adUtils == null) {
                adUtils = new AdUtils(this);
            }
            LinearLayout adLayout = findViewById(R.id.adView);

            adLayout.addView(adUtils.getBanner());
        }
    }

    /**
     * Asks AdUtils for an interstitial; on success the ad and flag are stored for the next tap,
     * and on failure both are cleared so taps navigate without an ad.
     */
    public void initFullScreenAd() {
        if (FirebaseRemoteUtils.getInstance().ADSENSE_ENABLE_OR_DISBLED_FULLSCREEN()) {
            if (adUtils == null) {
                adUtils = new AdUtils(this);
            }

            adUtils.getFullScreen(new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    fullScreenLoaded = true;
                    fullScreenAd = ad;
                    super.onAdLoaded(ad);
                }

                @Override
                public void onAdFailedToLoad(LoadAdError adError) {
                    fullScreenLoaded = false;
                    fullScreenAd = null;
                    super.onAdFailedToLoad(adError);
                }
            });

        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }

    /**
     * Reloads before super.onResume so that songs saved or deleted in another screen show when
     * this one returns.
     */
    @Override
    protected void onResume() {
        reload();
        super.onResume();
    }

    /**
     * The null checks make this harmless if the download finishes before onCreate has created the
     * fragments.
     */
    private void reload() {
        if (preloadFragment != null) {
            preloadFragment.reload();
        }
        if (userFragment != null) {
            userFragment.reload();
        }
    }

    /**
     * Serves the two fragments held by the activity rather than building new ones; any position
     * other than 0 or 1 yields null or an empty title.
     */
    public class CollectionPagerAdapter extends FragmentPagerAdapter {
        public CollectionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {


            if (i == 0) {
                return preloadFragment;
            } else if (i == 1) {
                return userFragment;
            } else return null;
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position == 0) {
                return getResources().getString(R.string.default_songs);
            } else if (position == 1) {
                return getResources().getString(R.string.your_songs);
            } else return "";
        }
    }

    /**
     * One tab's list: init picks the song source, onCreateView builds the ListView, and reload
     * re-reads the source and rebuilds the adapter.
     */
    public static class SimpleFragment extends Fragment {

        /**
         * Host activity, used to read its ad state, set SELECTED_INTENT and show the interstitial.
         */
        SongListActivityNew mActivity;
        Context mBaseContext;
        MusicManager mm;
        List<Music> currentSongs;
        boolean isUser = false;
        /**
         * -1 until a row is tapped, then MusicManager.TYPE_USERS or TYPE_PRELOADED.
         */
        private int type = -1;
        ListView listSongs;

        ArrayAdapter<Music> musicAdapter;

        AdapterView.OnItemClickListener mListener = new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                if (isUser) {
                    type = MusicManager.TYPE_USERS;
                } else {
                    type = MusicManager.TYPE_PRELOADED;
                }
                // Extras: "songIndex" is the tapped row's position and "type" is TYPE_PRELOADED for
                // the default tab, TYPE_USERS for the user tab.
                mainActivityIntent = new Intent(getActivity(),
                        MainActivity.class);
                mainActivityIntent.putExtra("songIndex", position);
                mainActivityIntent.putExtra("type", type);
                gotoMainActivity();
            }
        };

        /**
         * Must run before the fragment is shown, since onCreateView builds its adapter over
         * currentSongs. User songs come from preferences as JSON; a parse error is logged and
         * leaves an empty list, so the user tab shows no rows.
         */
        public void init(SongListActivityNew mActivity, Context mBaseContext, boolean isUser) {
            mm = new MusicManager(mBaseContext);

            this.isUser = isUser;
            if (isUser) {
                try {
                    currentSongs = mm.getSongsFromPrefs();
                } catch (JSONException jsone) {
                    Log.e("Q", "user_songs", jsone);
                    currentSongs = new ArrayList<>();
                }
            } else {
                currentSongs = mm.allStaticSongs();
            }
            this.mActivity = mActivity;
            this.mBaseContext = mBaseContext;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.fragment_tab, container,
                    false);

            listSongs = view.findViewById(R.id.listSongs);
            initAdapters();
            return view;
        }

        /**
         * Builds a new adapter from currentSongs on each call. Returns early while the view does
         * not exist yet, so a reload before onCreateView only refreshes currentSongs, and the
         * later onCreateView draws them.
         */
        private void initAdapters() {

            if (listSongs == null) {
                return;
            }
            try {
                musicAdapter = new ArrayAdapter<>(getActivity(),
                        android.R.layout.simple_list_item_1, currentSongs);
                listSongs.setAdapter(musicAdapter);
                listSongs.setOnItemClickListener(mListener);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Only the user tab gets swipe-to-delete; the built-in list has no swipe handling.
            if (isUser) {

                SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
                        listSongs,
                        new SwipeDismissListViewTouchListener.DismissCallbacks() {
                            // Every row of the user tab may be swiped.
                            @Override
                            public boolean canDismiss(int position) {
                                return true;
                            }

                            @Override
                            public void onDismiss(ListView listView,
                                                  int[] reverseSortedPositions) {

                                // Positions arrive highest first, so removing one does not shift
                                // the indices still to be removed: for [4, 1], row 4 goes before
                                // row 1, which is still at index 1. A row leaves the adapter only
                                // when MusicManager reports the stored song deleted.
                                for (int position : reverseSortedPositions) {
                                    if (mm.deleteSongByIndex(position)) {
                                        musicAdapter
                                                .remove(musicAdapter.getItem(position));
                                    }
                                }

                                musicAdapter.notifyDataSetChanged();
                            }
                        });
                listSongs.setOnTouchListener(touchListener);
                // Setting this scroll listener is required to ensure that during
                // ListView scrolling,
                // we don't look for swipes.
                try {
                    listSongs.setOnScrollListener(touchListener.makeScrollListener());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            musicAdapter.notifyDataSetChanged();
        }

        Intent mainActivityIntent = null;

        /**
         * The intent is built by mListener just before this call. With a loaded ad, MainActivity
         * opens only after the ad is dismissed or fails to show; otherwise it opens at once.
         */
        private void gotoMainActivity() {
            mActivity.SELECTED_INTENT = INTENT_MAIN_INTENT;
            if (mActivity.fullScreenLoaded && mActivity.fullScreenAd != null) {
                mActivity.fullScreenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        startActivity(mainActivityIntent);
                        super.onAdFailedToShowFullScreenContent(adError);
                    }

                    @Override
                    public void onAdShowedFullScreenContent() {
                        super.onAdShowedFullScreenContent();
                    }

                    @Override
                    public void onAdDismissedFullScreenContent() {
                        startActivity(mainActivityIntent);
                        super.onAdDismissedFullScreenContent();
                    }

                    @Override
                    public void onAdImpression() {
                        super.onAdImpression();
                    }
                });
                mActivity.fullScreenAd.show(mActivity);
            } else {
                startActivity(mainActivityIntent);
            }
        }

        /**
         * Re-reads the same source that init chose; if init never ran, mm is null and the current
         * list is kept before the adapter is rebuilt.
         */
        public void reload() {
            if (mm != null) {
                if (isUser) {
                    try {
                        currentSongs = mm.getSongsFromPrefs();
                    } catch (JSONException jsone) {
                        Log.e("Q", "user_songs", jsone);
                        currentSongs = new ArrayList<>();
                    }
                } else {
                    currentSongs = mm.allStaticSongs();
                }
            }
            initAdapters();
        }

    }

    /**
     * Button handler for creating a song; uses the same ad-then-navigate pattern as
     * gotoMainActivity and calls loadCreate when the ad is dismissed or fails to show.
     */
    public void gotoCreate(View view) {
        if (fullScreenLoaded && fullScreenAd != null) {
            SELECTED_INTENT = INTENT_CREATE_SONG;

            fullScreenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdFailedToShowFullScreenContent(AdError adError) {
                    Log.d("AD", "\n\nonAdFailedToShowFullScreenContent\n\n");
                    loadCreate();
                    super.onAdFailedToShowFullScreenContent(adError);
                }

                @Override
                public void onAdShowedFullScreenContent() {
                    Log.d("AD", "\n\nnonAdShowedFullScreenContent\n\n");
                    super.onAdShowedFullScreenContent();
                }

                @Override
                public void onAdDismissedFullScreenContent() {
                    Log.d("AD", "\n\nnonAdDismissedFullScreenContent\n\n");
                    loadCreate();
                    super.onAdDismissedFullScreenContent();
                }

                @Override
                public void onAdImpression() {
                    Log.d("AD", "\n\nonAdImpression\n\n");
                    super.onAdImpression();
                }
            });
            fullScreenAd.show(this);
        } else {
            loadCreate();
        }

    }


    /**
     * Switches the pager to the user tab, so the user's songs are in view on return from
     * CreateSongActivity.
     */
    private void loadCreate() {
        SELECTED_INTENT = 0;
        startActivity(new Intent(this, CreateSongActivity.class));
        if (mViewPager != null) {
            mViewPager.setCurrentItem(1);
        }
    }

    @Override
    public void onBackPressed() {


        // A second press within the 2000 ms window closes the activity; otherwise the press only
        // arms the flag and shows a toast.
        if (secondClick) {
            finish();
        } else {
            secondClick = true;
            Toast.makeText(this, "Press back again to exit!", Toast.LENGTH_SHORT).show();
            new Handler().postDelayed(new Runnable() {
                // Resets the double-back flag after the delay.
                public void run() {
                    secondClick = false;
                }
            }, 2000);
        }
    }

    /**
     * Called when a task this activity listens to completes: the fetched remote values are
     * activated and the song list is downloaded again.
     */
    @Override
    public void onComplete(Task<Void> task) {
        FirebaseRemoteUtils.getInstance().activateFetched();
        getAllSongs();

    }
}
