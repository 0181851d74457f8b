/*
 * Runs as a TrackInfoTask. fetch derives the status page from the stream address, reads roughly
 * the first 64 KiB, strips tags and splits the comma list into a StreamMetadata. A reply other
 * than 200, or a body that does not parse, sets protocolError before throwing. A connection
 * failure throws with it unset, so the listener can tell a bad answer from an unreachable server.
 */
package com.cynelor.laguelvisukaesihoffline;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a stream server's status page, /7.html beside the stream, whose body is
 * "listeners,status,peak,max,unique,bitrate,title".
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    public StreamInfoTask(Listener listener) {
        super(listener);
    }

    @Override
    void fetch(String uri) throws IOException {
        URL stream = new URL(uri);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        // the server answers with the stream itself unless the client looks like a browser
        connection.setRequestProperty("User-Agent", "Mozilla/5.0");
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                protocolError = true;
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + page);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[4096];
                int count;
                // The size check comes after a read, so the body can pass 65536 bytes by up to one
                // 4096-byte buffer.
                while ((count = in.read(buffer)) != -1 && bytes.size() < 65536) {
                    bytes.write(buffer, 0, count);
                }
            }
            // Tags are removed before splitting, so "<body>3,1,...</body>" leaves "3,1,...".
            String body = new String(bytes.toByteArray(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", "").trim();
            // The limit of 7 keeps commas inside the title: "1,1,5,100,4,128,A, B" gives the title
            // "A, B".
            String[] fields = body.split(",", 7);
            try {
                StreamMetadata status = new StreamMetadata();
                status.currentListeners = Integer.parseInt(fields[0].trim());
                status.serverStatus = Integer.parseInt(fields[1].trim());
                status.peakListeners = Integer.parseInt(fields[2].trim());
                status.maxListeners = Integer.parseInt(fields[3].trim());
                status.uniqueListeners = Integer.parseInt(fields[4].trim());
                status.bitrate = Integer.parseInt(fields[5].trim());
                status.title = fields[6].trim();
                // metadata is replaced only after every field parses, so a failed parse leaves it
                // as it was.
                metadata = status;
            } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
                protocolError = true;
                throw new IOException("Bad status page " + page, e);
            }
        } finally {
            connection.disconnect();
        }
    }
}
