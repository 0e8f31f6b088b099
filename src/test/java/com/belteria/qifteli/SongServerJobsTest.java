/*
 * Drives the app under Robolectric against the in-process song server on port 8765 and checks what
 * reaches it over loopback HTTP. Tests that need the server start it and keep it in the server
 * field, which tearDown stops while also restoring System.out. The server holds songs in a static
 * map, so songs PUT by one test can still be there in a later one; assertions therefore read the
 * server's current list or look for one song rather than fixed lists. The song and http helpers
 * build song JSON by hand and send raw requests under /api/, returning the response body.
 */
package com.belteria.qifteli;

import static com.belteria.qifteli.AppHost.names;
import static com.belteria.qifteli.AppHost.tab;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ListView;

import com.belteria.qifteli.services.GetShareLink;
import com.belteria.qifteli.services.PreferencesHelper;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import songserver.SongServer;

/** Jobs 5, 13, 14, 16 and 20: the app against the song server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public class SongServerJobsTest {

    /**
     * Id stored alongside the built-in name "Shota"; the upload tests assert it never reaches the
     * server.
     */
    private static final String BUILT_IN = "b94a1ae9-d5cb-4d96-8214-24a0b57def57";
    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Kept so tearDown can undo the redirect made in openingPlayerRegistersPendingPushToken.
     */
    private final PrintStream stdout = System.out;
    private HttpServer server;

    @After
    public void tearDown() {
        System.setOut(stdout);
        // Null in tests that run with the server down or fail before starting it.
        if (server != null) {
            server.stop(0);
        }
    }

    @Test
    public void songListShowsServersList() throws Exception {
        server = SongServer.start(8765);
        http("PUT", "music/job5", "[" + song("j5", "Job5 song", "qw") + "]");
        // The expected names are the server's whole list in its order, which includes songs left
        // by other tests since the store is static and insertion-ordered.
        JSONArray songs = new JSONArray(http("GET", "music", null));
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < songs.length(); i++) {
            expected.add(songs.getJSONObject(i).getString("name"));
        }
        ListView tab = tab(AppHost.openSongList().get(), 0);
        // waitFor polls because the list fills after an asynchronous GET.
        assertTrue(AppHost.waitFor(() -> names(tab).equals(expected)));
    }

    @Test
    public void songListShowsBuiltInSongsWithServerDown() throws Exception {
        ListView tab = tab(AppHost.openSongList().get(), 0);
        AtomicBoolean fetched = new AtomicBoolean();
        // Runs after the list's GET on the same serial executor; idle then delivers its result.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> fetched.set(true));
        assertTrue(AppHost.waitFor(fetched::get));
        AppHost.idle(0);
        // With the server unreachable the list falls back to the built-in songs; the test pins
        // their count at 12 and the first name.
        assertEquals(12, names(tab).size());
        assertEquals("Shota", names(tab).get(0));
    }

    @Test
    public void savingComposedSongPutsUserSongs() throws Exception {
        server = SongServer.start(8765);
        // Every media source reports a 10 ms duration and no preparation delay, so the composer's
        // note playback works under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10, 0));
        PreferencesHelper.saveUserMusic(ctx, "[" + song(BUILT_IN, "Shota", "e") + "]");
        Activity list = AppHost.openSongList().get();
        list.findViewById(R.id.btnCreate).performClick();
        Activity create = AppHost.follow(list);
        // The two taps produce the notes "fq" that the later assertion expects.
        create.findViewById(R.id.imgF).performClick();
        create.findViewById(R.id.imgQ).performClick();
        ArrayList<View> save = new ArrayList<>();
        create.getWindow().getDecorView().findViewsWithText(save, "Save", View.FIND_VIEWS_WITH_TEXT);
        save.get(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The PUT runs asynchronously after the dialog is confirmed, so the server is polled until
        // the new song appears with the name "My song 1".
        assertTrue(AppHost.waitFor(() -> http("GET", "music", null).contains("\"name\":\"My song 1\",\"stringNotes\":\"fq\"")));
        // The built-in song saved in user music must be left out of the upload.
        assertFalse(http("GET", "music", null).contains(BUILT_IN));
    }

    @Test
    public void sendButtonPutsSavedSongsButBuiltIns() throws Exception {
        server = SongServer.start(8765);
        // Saved music holds one user song and one built-in; only the first should be sent.
        PreferencesHelper.saveUserMusic(ctx, "[" + song("j14", "Job14 song", "qwe") + "," + song(BUILT_IN, "Shota", "e") + "]");
        AppHost.openSongList().get().findViewById(R.id.btnSend).performClick();
        assertTrue(AppHost.waitFor(() -> http("GET", "music", null).contains(song("j14", "Job14 song", "qwe"))));
        assertFalse(http("GET", "music", null).contains(BUILT_IN));
    }

    @Test
    public void openingPlayerRegistersPendingPushToken() throws Exception {
        server = SongServer.start(8765);
        http("PUT", "music/job16", "[" + song("j16", "Job16 song", "q") + "]");
        PreferencesHelper.saveGCMRegIdNeedToSave(ctx, "token-16");
        Activity list = AppHost.openSongList().get();
        ListView tab = tab(list, 0);
        assertTrue(AppHost.waitFor(() -> names(tab).contains("Job16 song")));
        // The server prints each request it gets; restored in tearDown.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The server prints each request's method, path and body, so capturing stdout exposes the
        // POST body sent to /api/gcm.
        System.setOut(new PrintStream(printed, true));
        tab.performItemClick(null, 0, 0);
        AppHost.follow(list);
        // Registration counts as done once the pending token is promoted to the saved one and the
        // pending slot is cleared.
        assertTrue(AppHost.waitFor(() -> "token-16".equals(PreferencesHelper.getGCMRegId(ctx))
                && PreferencesHelper.getGCMRegIdNeedToSave(ctx) == null));
        // Matches only the prefix of the body, with the user id first and the token second.
        assertTrue(printed.toString().contains("POST /api/gcm {\"id\":\"" + PreferencesHelper.getUser(ctx) + "\",\"gcm_id\":\"token-16\""));
    }

    @Test
    public void getShareLinkReportsJsonObjectAndError() throws Exception {
        // Port 0 lets the system pick a free port; a plain server is used because only a /share
        // route is needed, and /missing gets the server's default 404.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/share", exchange -> {
            byte[] body = "{\"link\":\"x\"}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        List<String> calls = new ArrayList<>();
        GetShareLink.GetSettingsListener listener = new GetShareLink.GetSettingsListener() {
            public void onGetSettingsComplete() {
                calls.add("complete");
            }

            public void onRequestFailed() {
                calls.add("failed");
            }
        };
        new GetShareLink(listener).execute(ctx, base + "/share");
        // Each request is awaited before the next starts, so the order complete then failed is
        // fixed.
        assertTrue(AppHost.waitFor(() -> calls.size() == 1));
        new GetShareLink(listener).execute(ctx, base + "/missing");
        assertTrue(AppHost.waitFor(() -> calls.size() == 2));
        assertEquals(List.of("complete", "failed"), calls);
    }

    private static String song(String id, String name, String notes) {
        return "{\"id\":\"" + id + "\",\"name\":\"" + name + "\",\"stringNotes\":\"" + notes + "\"}";
    }

    /**
     * Wraps checked exceptions so it can be called inside waitFor lambdas; the body is returned
     * whatever the status code.
     */
    private static String http(String method, String path, String body) {
        try {
            HttpRequest request = HttpRequest.newBuilder(URI.create("http://localhost:8765/api/" + path))
                    .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body))
                    .build();
            return HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString()).body();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
