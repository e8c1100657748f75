/*
 * Drives the expansion-file download screen against a local HTTP server and checks its states: a
 * full download that hands the file to the engine, pause and resume with a Range request, cancel,
 * destroying the screen mid-download, data saver on a metered network, a 404, and no network. The
 * server serves a generated stored zip and records each Range header. With stall set, a full
 * request sends half the file and then blocks on the release latch, so a test can click a button
 * while the download is under way. Tests poll with waitFor or await while idling the main looper,
 * since the transfer runs off it.
 */
package com.eldelia.UtopiaGL;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eldelia.UtopiaGL.GooglePlayExpansion.GooglePlayExpansionActivity;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import standin.Engine;

public class ExpansionDownloadTest extends AppTest {
    /**
     * Each request's Range header as text, or "null" when it is absent. It is a concurrent list
     * because server threads add to it while the test reads it.
     */
    private final List<String> ranges = new CopyOnWriteArrayList<>();
    /**
     * Counted down once by the test. Until then, a stalled response holds back its second half,
     * for at most ten seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private byte[] obb;

    /**
     * A stored entry needs its size and CRC set before putNextEntry. Seed 7 makes the same 96 KiB
     * of data on each run.
     */
    private static byte[] zip() throws Exception {
        byte[] data = new byte[96 * 1024];
        new Random(7).nextBytes(data);
        CRC32 crc = new CRC32();
        crc.update(data);
        ZipEntry entry = new ZipEntry("data/level.bin");
        entry.setMethod(ZipEntry.STORED);
        entry.setSize(data.length);
        entry.setCrc(crc.getValue());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(entry);
            zip.write(data);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    /** Serves the expansion file, honouring Range; a first full request stalls halfway until released. */
    private void serve(HttpExchange exchange, boolean stall) throws Exception {
        String range = exchange.getRequestHeaders().getFirst("Range");
        ranges.add(String.valueOf(range));
        // Strips every non-digit character, so "bytes=40000-" becomes 40000; this reads only the
        // start offset of an open-ended range.
        int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D", ""));
        // 200 for a full body and 206 for a resumed one, with a length equal to what remains after
        // the offset.
        exchange.sendResponseHeaders(from == 0 ? 200 : 206, obb.length - from);
        try (OutputStream out = exchange.getResponseBody()) {
            // A stalled full request sends the first half and flushes it so the app sees progress,
            // then waits for the release. The short sleep after the release gives the app time to
            // act on the click before the second half is written.
            if (stall && from == 0) {
                out.write(obb, 0, obb.length / 2);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                Thread.sleep(100);
                out.write(obb, obb.length / 2, obb.length / 2);
            } else {
                out.write(obb, from, obb.length - from);
            }
        } catch (java.io.IOException e) {
            // the app closed the connection
        }
    }

    private LoopbackServer expansionServer(boolean stall) throws Exception {
        // The zip is built before the server starts, and obb_size gets its length, so the engine's
        // expected size matches what is served.
        obb = zip();
        Engine.set("obb_size", String.valueOf(obb.length));
        return new LoopbackServer(exchange -> {
            try {
                serve(exchange, stall);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** The expansion screen, with the licence check's answer still on its way. */
    private void startExpansionScreen(String sourceUrl) {
        // Launches and sets up with no expansion file on disk, which brings up the download
        // screen. The source address is then pointed at the local server through reflection.
        launch();
        setNetwork(ConnectivityManager.TYPE_WIFI);
        activity.PreInitAndSetupGLView();
        ReflectionHelpers.setField(GooglePlayExpansionActivity.class, activity, "_expansionSourceURL", sourceUrl);
    }

    private File obbFile() {
        // The same name that AppTest.writeObb uses.
        return new File(activity.getObbDir(), "main.3.com.eldelia.utopia.obb");
    }

    private String status() {
        return ((TextView) activity.findViewById(R.id.status_message_textview)).getText().toString();
    }

    private int progress() {
        return ((ProgressBar) activity.findViewById(R.id.download_progress_bar)).getProgress();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Polls every 10 ms for up to ten seconds, idling the main looper each turn so that posted UI
     * updates land.
     */
    private void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            Thread.sleep(10);
        }
    }

    private boolean downloading() {
        // Reads the activity's static _downloadTask; the tests treat null as no download in
        // progress.
        return ReflectionHelpers.getStaticField(GooglePlayExpansionActivity.class, "_downloadTask") != null;
    }

    @Test
    public void withoutTheFileTheExpansionScreenShowsAndTheRefusedCheckLeadsToTheFailureActivity() {
        // No file and no server: the download screen appears, and the licence check is expected to
        // fail, leading to the failure dialog and finishing the activity.
        launch();
        activity.PreInitAndSetupGLView();

        assertTrue(activity.findViewById(R.id.download_progress_bar) != null);
        assertEquals(app().getString(R.string.string_license_failed), shadowMessage(licenceFailureDialog()));
        assertTrue(activity.isFinishing());
    }

    private static String shadowMessage(android.app.AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void downloadFillsTheProgressBarAndLoadsTheFile() throws Exception {
        try (LoopbackServer server = expansionServer(false)) {
            startExpansionScreen(server.url("/main.obb"));
            ProgressBar bar = (ProgressBar) activity.findViewById(R.id.download_progress_bar);
            // The retry button starts the download.
            click(R.id.retry_button);

            // The engine must receive the downloaded file's path, the file must be complete, the
            // bar must be at 100, and the GL view must be in place.
            List<Object[]> zips = await("utopiaPreInitAddEmbeddedZipFilePath", 1);
            assertEquals(obbFile().getPath(), zips.get(0)[0]);
            assertEquals((long) obb.length, obbFile().length());
            assertEquals(100, bar.getProgress());
            assertTrue(activity.getViewLayout().getChildAt(0) instanceof AppGLSurfaceView);
        }
    }

    @Test
    public void pauseThenResumeContinuesWithARangeRequest() throws Exception {
        try (LoopbackServer server = expansionServer(true)) {
            startExpansionScreen(server.url("/main.obb"));
            click(R.id.retry_button);
            // Progress above zero means the first half has arrived and the server is now stalled.
            waitFor(() -> progress() > 0);

            // Pause is clicked before the stalled response is released, so the download stops with
            // only part of the file.
            click(R.id.pause_resume_button);
            release.countDown();
            waitFor(() -> !downloading());
            assertEquals(app().getString(R.string.state_paused_by_request), status());
            // The partial file stays on disk, with a length strictly between zero and the full
            // size.
            long kept = obbFile().length();
            assertTrue(kept > 0 && kept < obb.length);

            // Resume must ask for the rest starting at the kept length: with 40000 bytes kept, the
            // second recorded header must read bytes=40000-.
            click(R.id.pause_resume_button);
            await("utopiaPreInitAddEmbeddedZipFilePath", 1);
            assertEquals("bytes=" + kept + "-", ranges.get(1));
            assertEquals((long) obb.length, obbFile().length());
        }
    }

    @Test
    public void cancelDeletesThePartialFile() throws Exception {
        try (LoopbackServer server = expansionServer(true)) {
            startExpansionScreen(server.url("/main.obb"));
            click(R.id.retry_button);
            waitFor(() -> progress() > 0);

            // Cancel is clicked while the server is stalled. Once the task ends, the partial file
            // must be gone, the cancelled state shown and retry offered again.
            click(R.id.cancel_button);
            release.countDown();
            waitFor(() -> !downloading());

            assertFalse(obbFile().exists());
            assertEquals(app().getString(R.string.state_failed_cancelled), status());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.retry_button).getVisibility());
        }
    }

    @Test
    public void screenDestroyedMidDownloadLetsTheNextOneDownload() throws Exception {
        try (LoopbackServer server = expansionServer(true)) {
            startExpansionScreen(server.url("/main.obb"));
            click(R.id.retry_button);
            waitFor(() -> progress() > 0);
            // Destroying the screen while the server is stalled must leave no data-saver receiver
            // registered.
            controller.pause().stop().destroy();
            for (org.robolectric.shadows.ShadowApplication.Wrapper receiver : org.robolectric.Shadows.shadowOf(app()).getRegisteredReceivers()) {
                assertFalse(receiver.getBroadcastReceiver() instanceof com.eldelia.UtopiaGL.GooglePlayExpansion.DataSaverStatusReceiver);
            }

            // A new screen's retry must start a download even though the first request may still
            // be stalled. The release then lets both responses finish.
            startExpansionScreen(server.url("/main.obb"));
            click(R.id.retry_button);
            release.countDown();
            await("utopiaPreInitAddEmbeddedZipFilePath", 1);
            assertEquals((long) obb.length, obbFile().length());
        }
    }

    @Test
    public void dataSaverOnAMeteredNetworkStopsTheDownload() throws Exception {
        try (LoopbackServer server = expansionServer(true)) {
            startExpansionScreen(server.url("/main.obb"));
            click(R.id.retry_button);
            waitFor(() -> progress() > 0);

            // Switches to a mobile network, turns data saver on, and broadcasts the change the app
            // listens for.
            setNetwork(ConnectivityManager.TYPE_MOBILE);
            ConnectivityManager cm = (ConnectivityManager) app().getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            org.robolectric.Shadows.shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED);
            app().sendBroadcast(new android.content.Intent(ConnectivityManager.ACTION_RESTRICT_BACKGROUND_CHANGED));
            idle();
            release.countDown();
            // The download must stop in the paused state with the file still short of full length.
            waitFor(() -> !downloading());

            assertEquals(app().getString(R.string.state_paused_by_request), status());
            assertTrue(obbFile().length() < obb.length);
            // Turns data saver back off at the end of the test.
            org.robolectric.Shadows.shadowOf(cm).setRestrictBackgroundStatus(ConnectivityManager.RESTRICT_BACKGROUND_STATUS_DISABLED);
        }
    }

    @Test
    public void failedDownloadShowsTheFailedStateWithRetry() throws Exception {
        try (LoopbackServer server = new LoopbackServer(exchange -> {
            // Every request gets a 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        })) {
            startExpansionScreen(server.url("/missing.obb"));
            click(R.id.retry_button);
            waitFor(() -> !downloading());

            // A failed transfer shows the failed state, with retry visible and cancel gone.
            assertEquals(app().getString(R.string.state_failed), status());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.retry_button).getVisibility());
            assertEquals(View.GONE, activity.findViewById(R.id.cancel_button).getVisibility());
        }
    }

    @Test
    public void withoutANetworkTheDownloadWaits() {
        // The address on port 1 is never reached. With no network, retry leaves the screen in the
        // network-unavailable state and no task starts.
        startExpansionScreen("http://localhost:1/main.obb");
        setNetwork(null);
        click(R.id.retry_button);
        idle();

        assertEquals(app().getString(R.string.state_paused_network_unavailable), status());
        assertFalse(downloading());
    }
}
