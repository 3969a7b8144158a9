/*
 * Robolectric tests of the audio cache service, which keeps per-address cache entries and hands
 * downloads, saves and loads to separate intent services. Tests drive it through start commands or
 * its public methods, then run any started downloader, saver or loader synchronously with run().
 * Results are read from the service's getters and from the broadcasts captured in setUp. Every
 * action and extra name is the package prefix P, or X for extras, plus a name. cached() puts a
 * three-byte file where a download would go and marks the entry downloaded, so tests reach cached
 * states without a server.
 */
package com.mivorio.dev24957.app175583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v7.preference.PreferenceManager;

import com.mivorio.dev24957.app175583.CacheItem.CacheItemState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    static final String P = "com.mivorio.dev24957.app175583.";
    static final String X = P + "extra.";
    /**
     * Used only as a cache key; no test here runs the downloader for it.
     */
    static final String URL = "http://127.0.0.1:1/tracks/song.wav";

    private Application app;
    private AudioCacheService service;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The service is only created, not bound or started, so each test sends commands itself.
        service = Robolectric.buildService(AudioCacheService.class).create().get();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"ALREADY_IN_CACHE", "DOWNLOADED", "DELETED", "STATUS_CHANGE", "SAVED", "LOADED", "ERROR"})
            filter.addAction(P + "AudioCache.broadcast." + action);
        // Adding CATEGORY_DEFAULT still matches broadcasts that carry no category, because only
        // the intent's categories must all appear in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Records every matching broadcast in arrival order; of() and statuses() filter this list.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    private void command(String action, String extra, String value) {
        // Flags 0 and start id 1; idling afterwards delivers any broadcasts the command sent.
        service.onStartCommand(new Intent(P + "AudioCache.action." + action).putExtra(X + extra, value), 0, 1);
        idle();
    }

    /**
     * Sends a result broadcast under the package prefix, so tests can deliver results for files
     * the service did not ask for.
     */
    private void send(String action, String fileName, AudioCacheMap map) {
        app.sendBroadcast(new Intent(P + action).addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(X + "FILENAME", fileName).putExtra(X + "AUDIO_CACHE", map));
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextStarted(Class<?> type) {
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static <T extends IntentService> void run(Class<T> type, Intent intent) {
        // Creates the intent service and handles the intent on the test thread, then idles so the
        // cache service's reaction broadcasts arrive.
        Robolectric.buildIntentService(type, intent).create().handleIntent();
        idle();
    }

    private List<Intent> of(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : received)
            if ((P + "AudioCache.broadcast." + action).equals(intent.getAction()))
                list.add(intent);
        return list;
    }

    /**
     * Returns the statuses announced for one address, oldest first.
     */
    private List<String> statuses(String uri) {
        List<String> list = new ArrayList<>();
        for (Intent intent : of("STATUS_CHANGE"))
            if (uri.equals(intent.getStringExtra(X + "FILE")))
                list.add(intent.getStringExtra(X + "STATUS"));
        return list;
    }

    private File cached(String uri) throws Exception {
        // createPath gives the location the service would choose for this address, and its parent
        // folder may not exist yet.
        File file = new File(service.createPath(uri));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        service.setPath(uri, file.getPath());
        service.setDownloaded(uri, true);
        service.setState(uri, CacheItemState.DOWNLOADED);
        return file;
    }

    @Test
    public void downloadPutsTrackInCacheFolderAndMarksItDownloaded() throws Exception {
        MediaServer server = MediaServer.start(0);
        try {
            String url = server.baseUrl() + "/tracks/track2.wav";
            // The DOWNLOAD command starts FileDownloader with a target path inside the cache
            // folder.
            command("DOWNLOAD", "FROM_URI", url);
            Intent download = nextStarted(FileDownloader.class);
            File file = new File(download.getStringExtra(X + "TO_PATH"));
            assertEquals(new File(service.getCacheFolder()), file.getParentFile());

            run(FileDownloader.class, download);
            assertEquals(CacheItemState.DOWNLOADED, service.getState(url));
            assertTrue(service.getItem(url).keepOnDisk);
            assertTrue(file.length() > 3 * 8000);
            assertEquals(file.getPath(), of("DOWNLOADED").get(0).getStringExtra(X + "TO_PATH"));
            // State changes for the address are announced in the order queued, downloading,
            // downloaded.
            assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));

            // a failed download reports the track and the downloader's message
            String missing = server.baseUrl() + "/tracks/missing.wav";
            command("DOWNLOAD", "FROM_URI", missing);
            run(FileDownloader.class, nextStarted(FileDownloader.class));
            assertEquals(CacheItemState.ERROR, service.getState(missing));
            Intent error = of("ERROR").get(0);
            assertEquals(missing, error.getStringExtra(X + "FILE"));
            // The error message must name the file that could not be fetched.
            assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("missing.wav"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void cachedFileIsReportedUnlessOverwriteOrGone() throws Exception {
        File file = cached(URL);
        // startDownload(address, overwrite, autoplay) finds the existing file and reports it with
        // ALREADY_IN_CACHE, carrying the autoplay flag. The entry turns READY, and no downloader
        // starts.
        assertTrue(service.startDownload(URL, false, true));
        idle();
        Intent already = of("ALREADY_IN_CACHE").get(0);
        assertEquals(file.getPath(), already.getStringExtra(X + "TO_PATH"));
        assertTrue(already.getBooleanExtra(X + "AUTOPLAY", false));
        assertEquals(CacheItemState.READY, service.getState(URL));
        assertNull(shadowOf(app).getNextStartedService());

        // overwrite skips the check; the downloader itself never overwrites
        service.startDownload(URL, true, false);
        assertFalse(nextStarted(FileDownloader.class).getBooleanExtra(X + "OVERWRITE", true));

        // Once the file is gone the check fails, the downloader starts, and no second
        // ALREADY_IN_CACHE is sent.
        file.delete();
        service.startDownload(URL, false, false);
        nextStarted(FileDownloader.class);
        assertEquals(1, of("ALREADY_IN_CACHE").size());
    }

    @Test
    public void cacheSettingsComeFromPreferences() throws Exception {
        // Both settings are true before any preference is written.
        assertTrue(CacheSettings.canDownload());
        assertTrue(CacheSettings.isEnabled());
        cached(URL);
        // commit writes synchronously, so the reads that follow see false.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.cache_downloads_allowed_key), false)
                .putBoolean(app.getString(R.string.cache_auto_download_key), false).commit();

        assertFalse(CacheSettings.canDownload());
        assertFalse(CacheSettings.isEnabled());
        // With both settings off, starting and deleting both return false and start no service,
        // even with overwrite set.
        assertFalse(service.startDownload(URL, true, false));
        assertFalse(service.deleteCachedFile(URL));
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void deleteRemovesFileOrOnlyUnmarksAMissingOne() throws Exception {
        // Running AsyncTasks inline lets the deletion finish before the next assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File file = cached(URL);
        command("DELETE", "FROM_URI", URL);
        assertFalse(file.exists());
        assertEquals(URL, of("DELETED").get(0).getStringExtra(X + "FROM_URI"));
        assertEquals(file.getPath(), of("DELETED").get(0).getStringExtra(X + "TO_PATH"));
        assertEquals(CacheItemState.READY, service.getState(URL));
        assertFalse(service.getItem(URL).keepOnDisk);

        String gone = URL + "?2";
        cached(gone).delete();
        // A known entry whose file is missing still returns true and is reset to READY without
        // keepOnDisk, but no DELETED broadcast is sent. An unknown address returns false.
        assertTrue(service.deleteCachedFile(gone));
        idle();
        assertEquals(1, of("DELETED").size());
        assertFalse(service.getItem(gone).keepOnDisk);
        assertEquals(CacheItemState.READY, service.getState(gone));
        assertFalse(service.deleteCachedFile(URL + "?unknown"));
    }

    @Test
    public void saveThenLoadBringsTheSameMapBack() {
        service.setPath(URL, "/music/song.wav");
        service.setDownloaded(URL, true);
        service.setState(URL, CacheItemState.DOWNLOADED);
        service.setPlaybackPosition(URL, 4200);
        // The save runs in AudioCacheSaver, and the service passes its result on as its own SAVED
        // broadcast with the file name.
        command("SAVE_CACHE", "FILENAME", "test_cache.dat");
        run(AudioCacheSaver.class, nextStarted(AudioCacheSaver.class));
        assertEquals("test_cache.dat", of("SAVED").get(0).getStringExtra(X + "FILENAME"));

        // The entry is removed, so the load must bring it back.
        service.evict(URL, false);
        assertFalse(service.hasItem(URL));
        command("LOAD_CACHE", "FILENAME", "test_cache.dat");
        run(AudioCacheLoader.class, nextStarted(AudioCacheLoader.class));
        assertEquals(1, of("LOADED").size());
        assertEquals("test_cache.dat", service.loadedFile);
        CacheItem item = service.getItem(URL);
        assertEquals("/music/song.wav", item.path);
        assertTrue(item.keepOnDisk);
        assertEquals(CacheItemState.DOWNLOADED, item.state);
        assertEquals(4200, item.playbackPosition);

        // the loaded map reports its changes too
        service.setState(URL, CacheItemState.PLAYING);
        idle();
        // statuses() holds every announcement for the address since the test began, so the list
        // covers the first setState as well as the one made after loading.
        assertEquals(Arrays.asList("DOWNLOADED", "NONE", "PLAYING"), statuses(URL));
    }

    @Test
    public void resultsCountOnlyForTheSaveOrLoadInFlight() {
        service.loadedFile = "a.dat";
        // Switching files first saves the loaded file, a.dat, and only loads b.dat once that save
        // reports back.
        service.switchCache("b.dat");
        Intent save = nextStarted(AudioCacheSaver.class);
        assertEquals("a.dat", save.getStringExtra(X + "FILENAME"));
        // A save request while a save is in flight starts nothing, and a SAVED result for a file
        // not being saved is neither acted on nor passed on.
        service.saveCache("a.dat");
        send("AudioCacheSaver.broadcast.SAVED", "other.dat", null);
        assertNull(shadowOf(app).getNextStartedService());
        assertTrue(of("SAVED").isEmpty());

        run(AudioCacheSaver.class, save);
        // The matching save result starts the pending load of b.dat and clears pendingFile.
        Intent load = nextStarted(AudioCacheLoader.class);
        assertEquals("b.dat", load.getStringExtra(X + "FILENAME"));
        assertEquals("", service.pendingFile);

        service.setState(URL, CacheItemState.QUEUED);
        // A LOADED result for another file leaves the map, with its queued entry, and loadedFile
        // untouched.
        send("AudioCacheLoader.broadcast.LOADED", "other.dat", new AudioCacheMap());
        assertTrue(service.hasItem(URL));
        assertEquals("a.dat", service.loadedFile);

        // b.dat was never saved: it loads as an empty map
        run(AudioCacheLoader.class, load);
        assertEquals("b.dat", service.loadedFile);
        // The load replaces the whole map, so the entry set before it is gone.
        assertFalse(service.hasItem(URL));
    }

    @Test
    public void mapSurvivesParcelRoundTrip() {
        AudioCacheMap map = new AudioCacheMap();
        map.setPath(URL, "/music/song.wav");
        map.setDownloaded(URL, true);
        // setProgress sets the progress and the state in one call.
        map.setProgress(URL, 40, CacheItemState.DOWNLOADING);
        map.setPlaybackPosition(URL, 1234);
        map.setState(URL + "?2", CacheItemState.QUEUED);
        Parcel parcel = Parcel.obtain();
        map.writeToParcel(parcel, 0);
        // Rewinds the parcel so the creator reads from the start.
        parcel.setDataPosition(0);

        AudioCacheMap copy = AudioCacheMap.CREATOR.createFromParcel(parcel);
        CacheItem item = copy.getItem(URL);
        assertEquals("/music/song.wav", item.path);
        assertTrue(item.keepOnDisk);
        assertEquals(CacheItemState.DOWNLOADING, item.state);
        assertEquals(40, item.progress);
        assertEquals(1234, item.playbackPosition);
        assertEquals(CacheItemState.QUEUED, copy.getState(URL + "?2"));
        // An entry with no path reports an empty string rather than null.
        assertEquals("", copy.getFilePath(URL + "?2"));
        parcel.recycle();
    }
}
