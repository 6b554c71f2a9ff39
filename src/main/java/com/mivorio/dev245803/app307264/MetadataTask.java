/*
 * doInBackground derives the status URL from the stream's host and port, fetches at most 8 KB of
 * HTML, and passes the text to parse. onPostExecute hands the resulting StreamMetadata to the
 * listener. parse also works on its own as a pure static function of the page text.
 */
package com.mivorio.dev245803.app307264;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the SHOUTcast v1 status page (/7.html) of a live stream's server. Any failure gives
 * StreamMetadata.empty().
 */
public class MetadataTask extends TrackInfoTask<String, StreamMetadata> {
    /**
     * Applied to both connect and read, so a silent server is given up after about 10 s in each
     * phase.
     */
    private static final int TIMEOUT_MS = 10000;
    /**
     * The read loop stops at this many bytes even if the server keeps sending.
     */
    private static final int MAX_BYTES = 8 * 1024;
    /**
     * Captures everything after the opening body tag up to </body>, or to the end of the text when
     * the closing tag is missing. DOTALL lets the match span lines.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*?)(</body>|$)",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern TAG = Pattern.compile("<[^>]*>");
    /**
     * Matches only the four named entities and decimal references of up to seven digits. Hex
     * references and other names stay as written.
     */
    private static final Pattern ENTITY = Pattern.compile("&(amp|lt|gt|quot|#(\\d{1,7}));");

    /**
     * Receives the result on the UI thread.
     */
    public interface MetadataListener {
        void onMetadataLoaded(StreamMetadata streamMetadata);
    }

    private final MetadataListener listener;

    public MetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        HttpURLConnection connection = null;
        try {
            URL u = new URL(params[0]);
            URL status = new URL(u.getProtocol(), u.getHost(), u.getPort(), "/7.html");
            connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // SHOUTcast v1 sends the page only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return StreamMetadata.empty();
            }
            String type = connection.getContentType();
            // The check lowercases the type first, so "Text/HTML; charset=..." passes.
            if (type == null || !type.toLowerCase(Locale.US).startsWith("text/html")) {
                return StreamMetadata.empty();
            }
            InputStream in = connection.getInputStream();
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[2048];
                int n;
                // Each read asks for no more than remains under the cap, so out never exceeds 8192
                // bytes. At most four full 2048-byte reads happen before the size check ends the
                // loop.
                while (out.size() < MAX_BYTES
                        && (n = in.read(buffer, 0, Math.min(buffer.length, MAX_BYTES - out.size()))) != -1) {
                    out.write(buffer, 0, n);
                }
                // A multi-byte character cut off at the cap decodes as a replacement character.
                return parse(out.toString("UTF-8"));
            } finally {
                in.close();
            }
        } catch (Exception e) {
            return StreamMetadata.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata result) {
        listener.onMetadataLoaded(result);
    }

    /**
     * Parses a 7.html page: "current,status,peak,max,unique,bitrate,title" inside the body (the
     * title may contain commas). Returns StreamMetadata.empty() when the text does not fit.
     */
    static StreamMetadata parse(String html) {
        if (html == null) {
            return StreamMetadata.empty();
        }
        Matcher body = BODY.matcher(html);
        // Tags are stripped from the body content, or from the whole text when no body tag is
        // found.
        String text = TAG.matcher(body.find() ? body.group(1) : html).replaceAll("");
        // The limit of 7 keeps every comma of the title in the last field. For example,
        // "1,1,5,100,3,128,Artist, Song" gives the title "Artist, Song".
        String[] fields = text.split(",", 7);
        if (fields.length < 7) {
            return StreamMetadata.empty();
        }
        int[] values = new int[6];
        try {
            for (int i = 0; i < 6; i++) {
                // All six counters must parse as integers after trimming; one bad value discards
                // the whole page.
                values[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return StreamMetadata.empty();
        }
        return new StreamMetadata(values[0], values[1], values[2], values[3], values[4], values[5],
                decodeEntities(fields[6].trim()));
    }

    /** Decodes the amp, lt, gt and quot entities and decimal character references in one pass. */
    private static String decodeEntities(String s) {
        Matcher m = ENTITY.matcher(s);
        StringBuffer sb = new StringBuffer();
        // Replacement happens in a single pass, so "&amp;lt;" becomes "&lt;", not "<".
        while (m.find()) {
            String name = m.group(1);
            String replacement;
            if ("amp".equals(name)) {
                replacement = "&";
            } else if ("lt".equals(name)) {
                replacement = "<";
            } else if ("gt".equals(name)) {
                replacement = ">";
            } else if ("quot".equals(name)) {
                replacement = "\"";
            } else {
                int codePoint = Integer.parseInt(m.group(2));
                // A reference above the Unicode range, such as &#9999999;, is kept verbatim
                // instead of throwing.
                replacement = Character.isValidCodePoint(codePoint)
                        ? new String(Character.toChars(codePoint)) : m.group();
            }
            // quoteReplacement keeps a literal $ or \ in the decoded text from being read as a
            // group reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }
}
