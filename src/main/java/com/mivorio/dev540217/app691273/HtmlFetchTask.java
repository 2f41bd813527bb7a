package com.mivorio.dev540217.app691273;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status page (/7.html) of a live stream's server and parses its status line
 * "current,status,peak,max,unique,bitrate,song title" into a ShoutcastInfo.
 */
public class HtmlFetchTask extends TrackInfoTask<String, ShoutcastInfo> {

    /**
     * Gets the result, or the stream's url and a code: -1 the server has no status page, -3 its
     * status line is not the seven values (pages remember the url for both and don't ask again),
     * -2 the server could not be reached.
     */
    public interface ResultListener {
        void onResult(ShoutcastInfo info);

        void onError(String url, int code);
    }

    private static final int NO_STATUS_PAGE = -1;
    private static final int UNREACHABLE = -2;
    private static final int BAD_STATUS_LINE = -3;
    private static final Pattern BODY = Pattern.compile("<body>(.*?)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    private final ResultListener listener;
    private String url;
    private int code;

    public HtmlFetchTask(ResultListener listener) {
        this.listener = listener;
    }

    public String getUrl() {
        return url;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... urls) {
        url = urls[0];
        String page;
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // The server sends the stream itself, not the page, to clients that are no browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    code = NO_STATUS_PAGE;
                    return null;
                }
                page = read(connection.getInputStream());
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            code = UNREACHABLE;
            return null;
        }
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            code = NO_STATUS_PAGE;
            return null;
        }
        String[] values = body.group(1).split(",", 7);
        try {
            return new ShoutcastInfo(Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            code = BAD_STATUS_LINE;
            return null;
        }
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info != null) {
            listener.onResult(info);
        } else {
            listener.onError(url, code);
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1;) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
