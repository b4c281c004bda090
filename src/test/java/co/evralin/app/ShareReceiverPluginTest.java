/*
 * Exercises the ShareReceiver plugin. Shared audio that arrives at launch or through a new intent
 * is copied to a temp file, held as the pending share, reported to listeners and cleared on
 * request, while non-audio or stream-less shares leave nothing. A content provider defined here
 * serves the shared file and its display name. Robolectric's metadata and extractor shadows supply
 * the title and track format that end up in callMetadata. The upload test posts a pending share to
 * a local MediaApiServer, checks the stored bytes and the echoed metadata, then checks the
 * rejections for a bad token, a missing file and a missing option.
 */
package co.evralin.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.MediaApiServer;

@RunWith(RobolectricTestRunner.class)
public class ShareReceiverPluginTest {

    /**
     * The bytes include a NUL, 0xff, CRLF and dashes, so the copy and the upload must pass raw
     * bytes through unchanged.
     */
    private static final byte[] CALL = { 'c', 'a', 'l', 'l', 0, (byte) 0xff, '\r', '\n', '-', '-' };
    private static final Uri DIALER_URI = Uri.parse("content://com.example.dialer.files/call-with-anna.m4a");

    /** The app that shares: its provider names the file and hands over its bytes. */
    public static class DialerProvider extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers any query with one row that holds the last path segment as the display name,
         * ignoring projection and selection.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
            cursor.addRow(new Object[] { uri.getLastPathSegment() });
            return cursor;
        }
        /**
         * Opens, read-only, the file in its own files folder named by the last path segment.
         */
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), uri.getLastPathSegment()),
                ParcelFileDescriptor.MODE_READ_ONLY);
        }
        /**
         * Reports audio/mp4 for every URI.
         */
        @Override public String getType(Uri uri) { return "audio/mp4"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * An ACTION_SEND aimed at MainActivity with title and subject extras. A null stream leaves
     * EXTRA_STREAM unset.
     */
    private static Intent share(String type, Uri stream) {
        Intent intent = new Intent(Intent.ACTION_SEND).setClass(RuntimeEnvironment.getApplication(), MainActivity.class)
            .setType(type).putExtra(Intent.EXTRA_TITLE, "Call with Anna").putExtra(Intent.EXTRA_SUBJECT, "Weekly sync");
        return stream == null ? intent : intent.putExtra(Intent.EXTRA_STREAM, stream);
    }

    private static JSObject pending(WebApp app) {
        return WebApp.data(app.call("ShareReceiver", "getPendingShare", "{}"));
    }

    /**
     * Writes CALL where the provider reads it and registers the provider under the URI's
     * authority. It then gives the retriever a padded title and the extractor a 48 kHz two-channel
     * track for that source, all before launching with the share.
     */
    private static WebApp launchWithDialerShare() throws Exception {
        android.app.Application context = RuntimeEnvironment.getApplication();
        Files.write(new File(context.getFilesDir(), DIALER_URI.getLastPathSegment()).toPath(), CALL);
        Robolectric.setupContentProvider(DialerProvider.class, DIALER_URI.getAuthority());
        DataSource source = DataSource.toDataSource(context, DIALER_URI);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, " Anna ");
        ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/mp4a-latm", 48_000, 2), new byte[0]);
        return WebApp.launch(share("audio/mp4", DIALER_URI));
    }

    @Test
    public void sharedAudioIsCopiedAndHeldAtLaunchAndOnNewIntentThenCleared() throws Exception {
        WebApp app = launchWithDialerShare();
        JSObject first = pending(app);
        assertEquals("call-with-anna.m4a", first.getString("name"));
        assertEquals("audio/mp4", first.getString("mimeType"));
        assertEquals(CALL.length, (int) first.getInteger("size"));
        // The temp copy holds exactly the shared bytes, and size is their count.
        assertArrayEquals(CALL, Files.readAllBytes(new File(first.getString("tempPath")).toPath()));
        JSObject meta = first.getJSObject("callMetadata");
        // The padded media title comes back trimmed. The two-channel track gives
        // audio_channel_count 2 along with a channel_layout value.
        assertEquals("{\"display_name\":\"call-with-anna.m4a\",\"source_authority\":\"com.example.dialer.files\","
            + "\"share_title\":\"Call with Anna\",\"share_subject\":\"Weekly sync\",\"media_title\":\"Anna\","
            + "\"audio_channel_count\":2,\"channel_layout\":\"remote_left_local_right\"}", meta.toString());

        // A second share without a provider name, to a listening web app.
        Uri notes = Uri.parse("content://com.example.notes/audio/7");
        // A bare 4096-byte stream with no provider means no display name. The name then falls back
        // to recording_ and digits, and the temp file ends in .m4a although the type is audio/ogg.
        shadowOf(app.activity.getContentResolver()).registerInputStream(notes, new ByteArrayInputStream(new byte[4096]));
        String listener = app.listen("ShareReceiver", "shareReceived");
        app.controller.newIntent(share("audio/ogg", notes));
        JSObject event = WebApp.data(app.next(listener));
        assertTrue(event.getString("name").matches("recording_\\d+"));
        assertTrue(event.getString("tempPath").endsWith(".m4a"));
        assertEquals(4096, (int) event.getInteger("size"));
        // The event and the pending share carry the same fields.
        assertEquals(event.toString(), pending(app).toString());

        WebApp.data(app.call("ShareReceiver", "clearPendingShare", "{}"));
        // Clearing deletes the temp file and empties the pending share.
        assertFalse(new File(event.getString("tempPath")).exists());
        assertEquals(0, pending(app).length());
    }

    @Test
    public void aShareThatIsNotAudioOrHasNoStreamLeavesNothingPending() {
        // A text/plain share with a stream, and then an audio share without one, both leave
        // nothing pending.
        WebApp app = WebApp.launch(share("text/plain", Uri.parse("content://com.example.notes/text/1")));
        assertEquals(0, pending(app).length());
        app.controller.newIntent(share("audio/mp4", null));
        assertEquals(0, pending(app).length());
    }

    @Test
    public void uploadPostsTheFileAndMetadataToTheMediaApi() throws Exception {
        WebApp app = launchWithDialerShare();
        JSObject share = pending(app);
        Path received = Files.createTempDirectory("media-api");
        // Port 0 lets the server pick a free port, which is read back for apiBaseUrl; uploaded
        // files land in received.
        HttpServer server = MediaApiServer.start(0, received);
        try {
            JSObject options = new JSObject().put("apiBaseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/")
                .put("authToken", "t0ken").put("tempPath", share.getString("tempPath"))
                .put("fileName", share.getString("name")).put("mimeType", share.getString("mimeType"))
                .put("callMetadata", share.getJSObject("callMetadata"));
            JSObject done = WebApp.data(app.call("ShareReceiver", "uploadSharedFile", options.toString()));
            assertTrue(done.getBool("success"));
            // The server's reply arrives as a string and is parsed to check the stored name, the
            // byte count and the echoed metadata.
            JSObject response = new JSObject(done.getString("response"));
            assertEquals("call-with-anna.m4a", response.getString("file"));
            assertEquals(CALL.length, (int) response.getInteger("bytes"));
            assertEquals(share.getJSObject("callMetadata").toString(), response.getJSObject("call_metadata").toString());
            assertArrayEquals(CALL, Files.readAllBytes(received.resolve("call-with-anna.m4a")));

            // With an empty token the server answers 401. options.put changes the object itself,
            // so the next call still has the empty token and fails on the missing file instead.
            assertEquals("Upload failed with HTTP 401", WebApp.error(
                app.call("ShareReceiver", "uploadSharedFile", options.put("authToken", "").toString())));
            assertEquals("File not found: /nowhere.m4a", WebApp.error(
                app.call("ShareReceiver", "uploadSharedFile", options.put("tempPath", "/nowhere.m4a").toString())));
            options.remove("apiBaseUrl");
            // With apiBaseUrl removed, the required-options check comes before everything else.
            assertEquals("apiBaseUrl, authToken, and tempPath are required",
                WebApp.error(app.call("ShareReceiver", "uploadSharedFile", options.toString())));
        } finally {
            // Stopping in finally with no delay frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
