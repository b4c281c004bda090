/*
 * Receives audio shared into the app through an Android send intent, copies it into the app's
 * cache directory and hands it to the JavaScript side as a Capacitor plugin. handleIntent checks
 * the intent, buildShareObject copies the stream and collects metadata (display name, share
 * extras, embedded tags, channel count), and the result is stored in pendingShare and sent as a
 * "shareReceived" event. The web side can then read it with getPendingShare, upload the copied
 * file as multipart form data with uploadSharedFile, and delete the copy with clearPendingShare.
 * pendingShare is the only state these calls share, and each new share overwrites it.
 */
package co.evralin.app;

import android.content.Intent;
import android.database.Cursor;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

@CapacitorPlugin(name = "ShareReceiver")
public class ShareReceiverPlugin extends Plugin {

    private static final String TAG = "MM_ShareReceiver";
    /**
     * Holds the latest successfully copied share, or null. It lets a listener that attaches after
     * the event still fetch the share, and only clearPendingShare resets it.
     */
    private JSObject pendingShare = null;

    /**
     * Handles ACTION_SEND intents carrying audio content.
     */
    public void handleIntent(Intent intent) {
        if (intent == null) {
            Log.d(TAG, "handleIntent: null intent");
            return;
        }
        Log.d(TAG, "handleIntent: action=" + intent.getAction() + " type=" + intent.getType());

        // Only single-item ACTION_SEND is handled, and any other action returns without logging.
        if (!Intent.ACTION_SEND.equals(intent.getAction())) return;

        String sharedMime = intent.getType();
        // The check uses the type the sender declared, not the bytes themselves: "audio/mp4"
        // passes, while "video/mp4" or a missing type returns here.
        if (sharedMime == null || !sharedMime.startsWith("audio/")) {
            Log.d(TAG, "handleIntent: skipping non-audio type: " + sharedMime);
            return;
        }

        Uri audioUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if (audioUri == null) {
            Log.d(TAG, "handleIntent: no EXTRA_STREAM URI");
            return;
        }
        Log.d(TAG, "handleIntent: got URI " + audioUri);

        JSObject result = buildShareObject(intent, audioUri, sharedMime);
        if (result == null) {
            Log.e(TAG, "handleIntent: buildShareObject failed");
            return;
        }
        Log.d(TAG, "handleIntent: share ready, name=" + result.getString("name"));
        // The share is stored before the event fires, so getPendingShare already returns it to any
        // code reacting to "shareReceived".
        pendingShare = result;

        notifyListeners("shareReceived", result);
    }

    @PluginMethod
    public void getPendingShare(PluginCall call) {
        if (pendingShare != null) {
            call.resolve(pendingShare);
        } else {
            // No pending share resolves with an empty object rather than rejecting, so callers
            // detect it by the absence of keys such as tempPath.
            call.resolve(new JSObject());
        }
    }

    /**
     * Upload a shared file directly to the API as multipart form data.
     */
    @PluginMethod
    public void uploadSharedFile(PluginCall call) {
        String apiBaseUrl = call.getString("apiBaseUrl");
        String authToken = call.getString("authToken");
        String tempPath = call.getString("tempPath");
        String fileName = call.getString("fileName", "recording.m4a");
        String mime = call.getString("mimeType", "audio/mp4");
        JSObject callMetadata = call.getObject("callMetadata");

        // The call is rejected on the calling thread, before any background work starts, when a
        // required argument is absent.
        if (apiBaseUrl == null || authToken == null || tempPath == null) {
            call.reject("apiBaseUrl, authToken, and tempPath are required");
            return;
        }

        File file = new File(tempPath);
        if (!file.exists()) {
            call.reject("File not found: " + tempPath);
            return;
        }

        // Run the upload on a background thread
        new Thread(() -> {
            try {
                // A random boundary makes it very unlikely that the marker also appears inside the
                // audio bytes or the metadata JSON.
                String boundary = "----EvraLinBoundary" + UUID.randomUUID().toString().replace("-", "");
                String urlStr = apiBaseUrl.replaceAll("/+$", "") + "/api/v1/media/upload";
                URL url = new URL(urlStr);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setConnectTimeout(30000);
                // The read timeout is 3600000 ms, one hour, because the status only arrives after
                // the server has received the whole body.
                conn.setReadTimeout(3600000);
                conn.setRequestProperty("Authorization", "Bearer " + authToken);
                conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                // Sent in chunks as it is written, so a long recording is never held in memory.
                conn.setChunkedStreamingMode(0);

                try (OutputStream os = conn.getOutputStream()) {
                    // The metadata part goes before the file part and is written only when the
                    // object has at least one key.
                    if (callMetadata != null && callMetadata.length() > 0) {
                        writeFormField(os, boundary, "call_metadata", callMetadata.toString());
                    }

                    // Write file part header
                    String safeFileName = fileName.replace("\\", "_").replace("\"", "_")
                            .replace("\r", "_").replace("\n", "_");
                    // Quote, backslash and line-break characters in the name were replaced with
                    // underscores above so they cannot end the quoted filename or the header line:
                    // a"b.m4a becomes a_b.m4a.
                    String partHeader = "--" + boundary + "\r\n"
                        + "Content-Disposition: form-data; name=\"file\"; filename=\""
                        + safeFileName + "\"\r\n"
                        + "Content-Type: " + mime + "\r\n\r\n";
                    os.write(partHeader.getBytes("UTF-8"));

                    // Stream file contents
                    try (FileInputStream fis = new FileInputStream(file)) {
                        byte[] buf = new byte[8192];
                        int len;
                        // read returns -1 at end of file, which ends the loop. Each chunk goes
                        // straight into the chunked request stream.
                        while ((len = fis.read(buf)) > 0) {
                            os.write(buf, 0, len);
                        }
                    }

                    // Write closing boundary
                    os.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
                }

                // The output stream is already closed by the try-with-resources, so this call
                // completes the request and waits for the status.
                int status = conn.getResponseCode();
                Log.d(TAG, "Upload response: " + status);

                // Only a 2xx status reads the body. readLine drops line breaks, so a multi-line
                // response is returned joined into one string.
                if (status >= 200 && status < 300) {
                    // Read response
                    StringBuilder sb = new StringBuilder();
                    try (BufferedReader reader = new BufferedReader(
                            new InputStreamReader(conn.getInputStream()))) {
                        String line;
                        while ((line = reader.readLine()) != null) {
                            sb.append(line);
                        }
                    }

                    JSObject result = new JSObject();
                    result.put("success", true);
                    result.put("response", sb.toString());
                    call.resolve(result);
                } else {
                    // For other statuses only the code is reported and the error body is not read.
                    call.reject("Upload failed with HTTP " + status);
                }
            } catch (Exception e) {
                // Any failure, such as a malformed URL, a timeout or an I/O error, rejects the
                // call with the exception message.
                Log.e(TAG, "Upload error: " + e.getMessage());
                call.reject("Upload error: " + e.getMessage());
            }
        }).start();
    }

    @PluginMethod
    public void clearPendingShare(PluginCall call) {
        // Clean up temp file
        if (pendingShare != null) {
            // The copied file is removed before the reference is dropped. The call resolves in
            // every case, including when nothing was pending.
            String path = pendingShare.getString("tempPath");
            if (path != null) {
                File tempFile = new File(path);
                tempFile.delete();
            }
            pendingShare = null;
        }
        call.resolve();
    }

    /**
     * Writes one complete multipart part, boundary line included, labelled as JSON, so value must
     * already be JSON text.
     */
    private static void writeFormField(OutputStream os, String boundary, String name, String value) throws Exception {
        String part = "--" + boundary + "\r\n"
                + "Content-Disposition: form-data; name=\"" + name + "\"\r\n"
                + "Content-Type: application/json; charset=UTF-8\r\n\r\n"
                + value + "\r\n";
        os.write(part.getBytes("UTF-8"));
    }

    /**
     * Returns null on any failure, which handleIntent treats as no share.
     */
    private JSObject buildShareObject(Intent intent, Uri uri, String sharedMime) {
        try {
            // Get original file name
            String fileName = getDisplayName(uri);
            if (fileName == null) {
                // The fallback name has no dot, so the copy below gets the ".m4a" extension.
                fileName = "recording_" + System.currentTimeMillis();
            }

            // Copy URI content to a temp file in the cache directory
            File tempDir = getContext().getCacheDir();
            // The extension is taken from the last dot: "a.b.mp3" gives ".mp3", and "notes" gives
            // ".m4a".
            String ext = fileName.contains(".") ? fileName.substring(fileName.lastIndexOf(".")) : ".m4a";
            // The random name keeps repeated shares of the same file from overwriting each other's
            // copies.
            File tempFile = new File(tempDir, "share_" + UUID.randomUUID() + ext);

            try (InputStream is = getContext().getContentResolver().openInputStream(uri);
                 FileOutputStream fos = new FileOutputStream(tempFile)) {
                if (is == null) return null;
                byte[] buf = new byte[8192];
                int len;
                while ((len = is.read(buf)) > 0) {
                    fos.write(buf, 0, len);
                }
            } catch (Exception e) {
                // A copy that fails midway leaves no partial file in the cache.
                tempFile.delete();
                // The exception is rethrown to the outer catch, which logs it and returns null.
                throw e;
            }

            JSObject result = new JSObject();
            result.put("tempPath", tempFile.getAbsolutePath());
            result.put("name", fileName);
            result.put("mimeType", sharedMime);
            // The size is the length of the copied file, not a size reported by the content
            // provider.
            result.put("size", tempFile.length());
            result.put("callMetadata", buildCallMetadata(intent, uri, fileName));
            return result;
        } catch (Exception e) {
            Log.e(TAG, "buildShareObject: could not copy the shared audio", e);
            return null;
        }
    }

    /**
     * Apart from display_name, every key is added only when a non-empty value is found, so
     * consumers must treat the rest as optional.
     */
    private JSObject buildCallMetadata(Intent intent, Uri uri, String fileName) {
        JSObject metadata = new JSObject();
        metadata.put("display_name", fileName);

        if (uri.getAuthority() != null) {
            metadata.put("source_authority", uri.getAuthority());
        }

        putCharSequenceExtra(metadata, "share_title", intent, Intent.EXTRA_TITLE);
        putCharSequenceExtra(metadata, "share_subject", intent, Intent.EXTRA_SUBJECT);

        if (intent.getClipData() != null && intent.getClipData().getDescription() != null) {
            CharSequence label = intent.getClipData().getDescription().getLabel();
            if (label != null && label.length() > 0) {
                metadata.put("clip_label", label.toString());
            }
        }

        // Embedded tags are read from the original URI, not the cached copy. If this fails, it is
        // only logged and the media keys are left out.
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        try {
            metadataRetriever.setDataSource(getContext(), uri);
            putMetadata(metadata, "media_title", metadataRetriever,
                    MediaMetadataRetriever.METADATA_KEY_TITLE);
            putMetadata(metadata, "media_author", metadataRetriever,
                    MediaMetadataRetriever.METADATA_KEY_AUTHOR);
        } catch (Exception e) {
            Log.d(TAG, "No embedded media metadata: " + e.getMessage());
        } finally {
            try {
                // Releasing in finally frees the retriever's native resources even when
                // setDataSource throws.
                metadataRetriever.release();
            } catch (Exception ignored) {}
        }

        // A result of 0 means no audio track with a channel count was found or inspection failed,
        // and no key is added then.
        int audioChannelCount = getAudioChannelCount(uri);
        if (audioChannelCount > 0) {
            metadata.put("audio_channel_count", audioChannelCount);
        }

        String authority = uri.getAuthority();
        // A stereo file from an authority containing "dialer" in any case is tagged with a channel
        // layout. For example, two channels from "com.x.Dialer.files" adds the key, while mono
        // audio or another authority does not.
        if (audioChannelCount == 2 && authority != null && authority.toLowerCase().contains("dialer")) {
            metadata.put("channel_layout", "remote_left_local_right");
        }

        return metadata;
    }

    private void putCharSequenceExtra(JSObject metadata, String key, Intent intent, String extra) {
        CharSequence value = intent.getCharSequenceExtra(extra);
        if (value != null && value.length() > 0) {
            metadata.put(key, value.toString());
        }
    }

    private void putMetadata(JSObject target, String key,
                             MediaMetadataRetriever retriever, int metadataKey) {
        String value = retriever.extractMetadata(metadataKey);
        // Blank values are skipped and kept values are stored trimmed.
        if (value != null && !value.trim().isEmpty()) {
            target.put(key, value.trim());
        }
    }

    private int getAudioChannelCount(Uri uri) {
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(getContext(), uri, null);
            // The first audio track that declares a channel count decides the result. The early
            // return still runs the finally block and releases the extractor.
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (mime != null && mime.startsWith("audio/") &&
                        format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                    return format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "Could not inspect audio channels: " + e.getMessage());
        } finally {
            extractor.release();
        }
        return 0;
    }

    /**
     * Returns null when the provider gives no row, has no such column or the query throws. The
     * caller then substitutes a timestamped name.
     */
    private String getDisplayName(Uri uri) {
        try (Cursor cursor = getContext().getContentResolver().query(uri,
                new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                if (idx >= 0) return cursor.getString(idx);
            }
        } catch (Exception ignored) {}
        return null;
    }
}
