/*
 * Runs the FileDownloader intent service under Robolectric against a local MediaServer and checks
 * its broadcasts and the files it writes under the cache "downloads" folder. setUp registers a
 * receiver that appends every download broadcast to `received`, and of() filters that list by
 * action. Most tests build a start intent with download() and run it synchronously with run(). The
 * cancel test instead drives onStartCommand so the download runs on the service's worker thread,
 * and it polls with await().
 */
package com.mivorio.dev24957.app175583;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import stubs.server.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
    /**
     * X is the prefix of every extra key and B the prefix of every broadcast action; each is
     * joined to a bare suffix such as "TO_PATH" or "ERROR".
     */
    static final String X = "com.mivorio.dev24957.app175583.extra.";
    static final String B = "com.mivorio.dev24957.app175583.FileDownloader.broadcast.";

    private MediaServer server;
    private File folder;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Every URL is built from baseUrl(), so the tests do not depend on which port the server
        // gets.
        server = MediaServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        folder = new File(app.getCacheDir(), "downloads");
        folder.mkdirs();
        IntentFilter filter = new IntentFilter();
        // Only the actions listed here reach `received`; a broadcast with an unlisted suffix would
        // leave of() empty for it.
        for (String action : new String[]{"DOWNLOADING", "PROGRESS", "DOWNLOADED", "ERROR", "CANCELLED"})
            filter.addAction(B + action);
        // A filter matches only if every category of the intent is in the filter, so broadcasts
        // that carry CATEGORY_DEFAULT would not match without this line.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver runs on the main looper, so `received` only grows when that looper is
        // idled, as run() and await() do.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private Intent download(String url, String toPath) {
        return new Intent(RuntimeEnvironment.getApplication(), FileDownloader.class)
                .putExtra(X + "FROM_URI", url).putExtra(X + "TO_PATH", toPath);
    }

    private void run(Intent intent) {
        // handleIntent runs the download on the test thread, so it has finished before idle()
        // delivers the broadcasts that were queued on the main looper.
        Robolectric.buildIntentService(FileDownloader.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<Intent> of(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent intent : received)
            if ((B + action).equals(intent.getAction()))
                list.add(intent);
        return list;
    }

    /**
     * Polls up to 500 times at 10 ms, about 5 s in all, idling each time; the failure message
     * reads, for example, "PROGRESS x1".
     */
    private void await(String action, int count) throws InterruptedException {
        for (int i = 0; i < 500 && of(action).size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(action + " x" + count, of(action).size() >= count);
    }

    @Test
    public void downloadsTrackToFolderUnderNameFromUrl() throws Exception {
        // TO_PATH names a folder here, so the file takes its name from the last segment of the
        // URL.
        run(download(server.baseUrl() + "/tracks/track1.wav", folder.getPath()));

        File file = new File(folder, "track1.wav");
        assertEquals(1, of("DOWNLOADING").size());
        // The last PROGRESS broadcast reports equal progress and total, both the file's length,
        // which shows the transfer ran to the end.
        Intent last = of("PROGRESS").get(of("PROGRESS").size() - 1);
        assertEquals(file.length(), last.getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(file.length(), last.getLongExtra(X + "TOTAL_BYTES", 0));
        assertEquals(file.getAbsolutePath(), of("DOWNLOADED").get(0).getStringExtra(X + "TO_PATH"));
        // A WAV file starts with the ASCII bytes "RIFF", so this confirms that the server's data
        // was written.
        assertEquals("RIFF", new String(Files.readAllBytes(file.toPath()), 0, 4, StandardCharsets.US_ASCII));
        assertTrue(of("ERROR").isEmpty());
    }

    @Test
    public void existingFileIsFetchedAgainOnlyWithOverwrite() throws Exception {
        File file = new File(folder, "track2.wav");
        Files.write(file.toPath(), "old".getBytes(StandardCharsets.US_ASCII));
        String url = server.baseUrl() + "/tracks/track2.wav";

        // With OVERWRITE false, the 3-byte file stays, no DOWNLOADING is sent, and DOWNLOADED is
        // still sent once.
        run(download(url, file.getPath()).putExtra(X + "OVERWRITE", false));
        assertEquals(3, file.length());
        assertTrue(of("DOWNLOADING").isEmpty());
        assertEquals(1, of("DOWNLOADED").size());

        // without the extra, overwrite is on
        run(download(url, file.getPath()));
        assertEquals(1, of("DOWNLOADING").size());
        assertEquals(2, of("DOWNLOADED").size());
        // The served track is far larger than the 3-byte stub, so this length shows the file was
        // replaced.
        assertTrue(file.length() > 3 * 8000);
    }

    @Test
    public void refusedContentFailedConnectionAndMissingExtrasBroadcastError() throws Exception {
        ArrayList<String> html = new ArrayList<>();
        html.add("text/html");
        run(download(server.baseUrl() + "/7.html", folder.getPath() + "/status.html")
                .putStringArrayListExtra(X + "UNACCEPTABLE_MIME_TYPES", html));
        assertEquals("Unacceptable content-type.", of("ERROR").get(0).getStringExtra(X + "ERROR_MESSAGE"));
        assertFalse(new File(folder, "status.html").exists());

        run(download(server.baseUrl() + "/tracks/none.wav", folder.getPath() + "/none.wav"));
        String closed = server.baseUrl() + "/tracks/track1.wav";
        server.stop();
        run(download(closed, folder.getPath() + "/track1.wav"));
        // This intent has no TO_PATH, so it is reported with the invalid-parameters message.
        run(new Intent().putExtra(X + "FROM_URI", closed));

        // The errors arrive in run order: refused content, missing track, closed server, missing
        // extras; indexes 2 and 3 refer to that order.
        assertEquals(4, of("ERROR").size());
        assertEquals(closed, of("ERROR").get(2).getStringExtra(X + "FROM_URI"));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.error_invalid_parameters),
                of("ERROR").get(3).getStringExtra(X + "ERROR_MESSAGE"));
        assertFalse(new File(folder, "none.wav").exists());
        assertTrue(of("DOWNLOADED").isEmpty());
    }

    @Test
    public void cancelOfRunningUrlStopsIt() throws Exception {
        String live = server.baseUrl() + "/live";
        IntentServiceController<FileDownloader> controller = Robolectric.buildIntentService(FileDownloader.class);
        FileDownloader downloader = controller.create().get();
        // as the system starts it: the download runs on the service's worker thread
        downloader.onStartCommand(download(live, folder.getPath() + "/live.mp3"), 0, 1);
        await("PROGRESS", 1);

        Intent cancel = new Intent("com.mivorio.dev24957.app175583.FileDownloader.action.CANCEL");
        // A cancel for a different URI ("?other") must leave the live download running, so three
        // more PROGRESS broadcasts are awaited.
        downloader.onStartCommand(new Intent(cancel).putExtra(X + "FROM_URI", live + "?other"), 0, 2);
        await("PROGRESS", of("PROGRESS").size() + 3);
        assertTrue(of("CANCELLED").isEmpty());
        assertFalse(shadowOf(downloader).isStoppedBySelf());

        downloader.onStartCommand(new Intent(cancel).putExtra(X + "FROM_URI", live), 0, 3);
        // A cancel for the running URI stops the service at once, before the worker has reported
        // the cancellation.
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        await("CANCELLED", 2);
        assertEquals(live, of("CANCELLED").get(1).getStringExtra(X + "FROM_URI"));
        // Gives the server up to about 1 s to see the connection close.
        for (int i = 0; i < 100 && server.openStreams() > 0; i++)
            Thread.sleep(10);
        assertEquals(0, server.openStreams());
        // The partly written live.mp3 must not stay after a cancel.
        assertFalse(new File(folder, "live.mp3").exists());
        assertTrue(of("DOWNLOADED").isEmpty());
        controller.destroy();
    }
}
