/*
 * Fetches cover images over HTTP and keeps them on disk. The constructor builds a separate client
 * from catalogHttp, with a disk object over the directory and a network interceptor attached.
 * buildCachedResponse rewrites each response's Cache-Control so that only successful image
 * responses are stored, and only while enough free space remains. load fetches a URL, retries with
 * CacheControl.FORCE_NETWORK when needed, reads the body under a size cap and identifies the format
 * from its bytes.
 * matches is a standalone test for whether a request targets an image, and close releases the disk
 * object.
 */
package com.brironor.xuperfreedom;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import okhttp3.Cache;
import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Caché persistente de portadas: descarga las imágenes con el cliente HTTP
 * recibido y guarda las respuestas en la caché en disco del directorio indicado.
 */
final class ArtworkCache implements Closeable {
    /**
     * Per-image cap of 4,194,304 bytes, checked both against body.contentLength() and while
     * streaming the body in load.
     */
    static final int MAX_IMAGE_BYTES = 4 * 1024 * 1024;
    static final long MAX_BYTES = 2048L * 1024L * 1024L;
    /**
     * Below 256 MiB of usable space in the directory, buildCachedResponse marks responses no-store
     * instead of cacheable.
     */
    static final long MIN_FREE_BYTES = 256L * 1024L * 1024L;
    static final String ACCEPT = "image/avif,image/webp,image/apng,image/svg+xml,image/*,*/*;q=0.8";

    final OkHttpClient client;
    final Cache disk;

    public ArtworkCache(File directory, OkHttpClient catalogHttp) {
        // The directory is created before the disk object is built over it; the boolean result is
        // ignored.
        directory.mkdirs();
        this.disk = new Cache(directory, MAX_BYTES);
        // The disk object and the interceptor are added to a builder taken from catalogHttp, and
        // the client built from it is the one load uses.
        OkHttpClient.Builder builder = catalogHttp.newBuilder();
        builder.cache(disk);
        // El interceptor de red fija la política de Cache-Control de cada respuesta.
        builder.networkInterceptors().add(new RequestInterceptor(directory, 0));
        this.client = builder.build();
    }

    /**
     * Holds the body bytes exactly as read, with the MIME type found by imageMime, never empty.
     */
    public static final class Image {
        final byte[] bytes;
        final String mime;
        public Image(byte[] bytes, String mime) {
            this.bytes = bytes;
            this.mime = mime;
        }
    }

    public static boolean matches(String url, Map<String, String> headers) {
        if (url.startsWith("https://") || url.startsWith("http://")) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if ((header.getKey().equalsIgnoreCase("Accept") && header.getValue().toLowerCase(Locale.ROOT).contains("image/"))
                        || (header.getKey().equalsIgnoreCase("Sec-Fetch-Dest") && header.getValue().equalsIgnoreCase("image"))) {
                    return true;
                }
            }
            return url.matches("(?i)^https?://[^?]+\\.(?:jpe?g|png|webp|gif|avif|svg)(?:\\?.*)?$");
        }
        return false;
    }

    public static String imageMime(byte[] data, String declared) {
        // Content signatures are checked before the declared type, so a PNG served as image/jpeg
        // is still reported as image/png.
        if (data.length >= 3 && (data[0] & 255) == 0xff && (data[1] & 255) == 0xd8 && (data[2] & 255) == 0xff)
            return "image/jpeg";
        if (data.length >= 8 && (data[0] & 255) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G'
                && data[4] == 0x0d && data[5] == 0x0a && data[6] == 0x1a && data[7] == 0x0a)
            return "image/png";
        if (data.length >= 12 && data[0] == 'R' && data[1] == 'I' && data[2] == 'F' && data[3] == 'F'
                && data[8] == 'W' && data[9] == 'E' && data[10] == 'B' && data[11] == 'P')
            return "image/webp";
        if (data.length >= 6 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F' && data[3] == '8')
            return "image/gif";
        if (data.length >= 12 && data[4] == 'f' && data[5] == 't' && data[6] == 'y' && data[7] == 'p'
                && data[8] == 'a' && data[9] == 'v' && data[10] == 'i' && (data[11] == 'f' || data[11] == 's'))
            return "image/avif";
        // Only the first 512 bytes are decoded, so an SVG whose <svg tag comes after a longer
        // preamble falls through to the declared type.
        String prefix = new String(data, 0, Math.min(data.length, 512), StandardCharsets.UTF_8)
                .trim().toLowerCase(Locale.ROOT);
        if (prefix.startsWith("<svg") || (prefix.startsWith("<?xml") && prefix.contains("<svg")))
            return "image/svg+xml";
        return declared.startsWith("image/") && !declared.equals("image/*") ? declared : "";
    }

    private static Response buildCachedResponse(File directory, Interceptor.Chain chain) throws IOException {
        // The chain's request is passed on through chain.proceed, and the response it returns is
        // the one rewritten here.
        Response response = chain.proceed(chain.request());
        String type = response.header("Content-Type");
        if (type == null) type = "";
        Response.Builder replacement = response.newBuilder();
        // Example: a 200 with "Image/PNG" passes because of the lowercasing, while a 404, a
        // text/html body or 200 MiB free space takes the no-store branch.
        if (response.code() == 200 && type.toLowerCase(Locale.ROOT).startsWith("image/")
                && directory.getUsableSpace() > MIN_FREE_BYTES) {
            replacement.removeHeader("Pragma");
            replacement.removeHeader("Cache-Control");
            replacement.addHeader("Cache-Control", "private, max-age=2592000, immutable");
        } else {
            replacement.removeHeader("Cache-Control");
            replacement.addHeader("Cache-Control", "no-store");
        }
        return replacement.build();
    }

    /**
     * Public entry to the same rewrite.
     */
    public static Response applyCachePolicy(File directory, Interceptor.Chain chain) throws IOException {return buildCachedResponse(directory,chain);}

    @Override public void close() throws IOException { disk.close(); }

    public Image load(String urlString, Map<String, String> headers) throws IOException {
        Request.Builder builder = new Request.Builder();
        builder.url(urlString);
        builder.header("Accept", ACCEPT);
        Request request = builder.build();
        Response response;
        try {
            response = client.newCall(request).execute();
        } catch (IOException first) {
            Request.Builder retry = request.newBuilder();
            retry.cacheControl(CacheControl.FORCE_NETWORK);
            response = client.newCall(retry.build()).execute();
        }
        if (!response.isSuccessful()) {
            // The first response is closed before it is replaced, so only the retry's response
            // reaches the try-with-resources below.
            response.close();
            // Respuesta no válida: se repite la petición ignorando la caché.
            Request.Builder retry = request.newBuilder();
            retry.cacheControl(CacheControl.FORCE_NETWORK);
            response = client.newCall(retry.build()).execute();
        }
        // The try-with-resources closes the response on every path, including each IOException
        // thrown below.
        try (Response current = response) {
            ResponseBody body = current.body();
            String declared = current.header("Content-Type");
            if (declared == null) declared = "";
            // Parameters are stripped, so "image/jpeg; charset=x" becomes "image/jpeg".
            declared = declared.split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
            if (!current.isSuccessful() || body == null) throw new IOException("Portada no disponible");
            if (body.contentLength() > MAX_IMAGE_BYTES) throw new IOException("Portada demasiado grande");
            // No se confía en la cabecera Content-Length como única frontera de tamaño.
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            try (InputStream input = body.byteStream()) {
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Example: at 4,190,000 bytes already read, a further 8,192 would make
                    // 4,198,192, which exceeds 4,194,304, so reading stops with an error.
                    if (output.size() + read > MAX_IMAGE_BYTES) throw new IOException("Portada demasiado grande");
                    output.write(buffer, 0, read);
                }
            }
            if (output.size() == 0) throw new IOException("Portada vacía");
            byte[] bytes = output.toByteArray();
            String mime = imageMime(bytes, declared);
            // An empty result means neither a signature nor a usable declared image type was
            // found.
            if (mime.isEmpty()) throw new IOException("Formato de portada no reconocido");
            return new Image(bytes, mime);
        }
    }
}
