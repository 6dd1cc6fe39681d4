/*
 * Answers local HTTP requests with the bytes of an entry inside an NPK package or of an app asset,
 * and with 404 for anything else. serve splits a /file/ URI at its first "@npk/" into a package
 * path and an entry name, looks the entry up through NpkPackageLoader.filePath, and reads its
 * bytes; /asset/ URIs go to readAsset. Listening begins in the constructor, so a built instance is
 * already serving.
 */
package kr.co.sysavan.npk;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;
import kr.co.sysavan.android_npk2.NpkFile;
import kr.co.sysavan.android_npk2.NpkPackageLoader;
import kr.co.sysavan.sspatcher.FileUtil;

/**
 * Serves files out of NPK packages and the app's assets on 127.0.0.1, at the paths that
 * NpkServerHolder.filePath and assetPath build.
 */
public class NpkHttpServer extends NanoHTTPD {
    public interface Listener {
        void onServerStatusChanged(NpkHttpServer server);
    }

    private static final String FILE_PREFIX = "/file/";
    private static final String ASSET_PREFIX = "/asset/";
    private static final String NPK_SEPARATOR = "@npk/";

    private final Context context;

    /**
     * Throws IOException when the port can't be had. The listener hears once the server serves.
     */
    public NpkHttpServer(Context context, int port, Listener listener) throws IOException {
        super("127.0.0.1", port);
        this.context = context.getApplicationContext();
        // The listener is told only after this call, once the socket is bound; true makes
        // NanoHTTPD's threads daemons.
        start(SOCKET_READ_TIMEOUT, true);
        listener.onServerStatusChanged(this);
    }

    public int getPort() {
        return getListeningPort();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String uri = session.getUri();
        byte[] data = null;
        if (uri.startsWith(FILE_PREFIX) && uri.contains(NPK_SEPARATOR)) {
            // Example: "/file/data/x.npk@npk/img/a.png" gives package "/data/x.npk" and entry
            // "img/a.png". The slash that goes with the prefix is put back in front of the package
            // path.
            String path = uri.substring(FILE_PREFIX.length());
            int separator = path.indexOf(NPK_SEPARATOR);
            NpkFile file = NpkPackageLoader.filePath("/" + path.substring(0, separator), path.substring(separator + NPK_SEPARATOR.length()));
            if (file != null) {
                data = file.getBytes();
            }
        } else if (uri.startsWith(ASSET_PREFIX)) {
            data = readAsset(uri.substring(ASSET_PREFIX.length()));
        }
        if (data == null) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not Found");
        }
        // The MIME type comes from the extension of the whole URI, so it follows the entry's or
        // the asset's file name.
        return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(uri), new ByteArrayInputStream(data), data.length);
    }

    private byte[] readAsset(String path) {
        try {
            // A missing asset throws IOException, which becomes null and so a 404.
            return FileUtil.readAll(context.getAssets().open(path));
        } catch (IOException e) {
            return null;
        }
    }
}
