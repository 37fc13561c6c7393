package com.solvivel.soyluna;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Reads a live stream's SHOUTcast status page, /7.html on the stream's host and port:
 * {@code <html><body>currentlisteners,status,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle</body></html>}.
 * The status goes to TrackListener.onInfoLoaded on the main thread. A failure goes to
 * TrackListener.onError with the stream's URL and a code, followed by onInfoLoaded with
 * ShoutcastInfo.empty() so that the item shows without stream details:
 * ERROR_UNREADABLE (-1) the page could not be read (bad URL, HTTP error),
 * ERROR_TIMEOUT (-2) the server could not be reached (no connection, no answer in time; worth
 * asking again),
 * ERROR_MALFORMED (-3) the page is not in the 7.html form.
 */
public class MetadataLookupTask extends TrackInfoTask<String, ShoutcastInfo>
{
    public static final int ERROR_UNREADABLE = -1;
    public static final int ERROR_TIMEOUT = -2;
    public static final int ERROR_MALFORMED = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    public interface TrackListener
    {
        void onInfoLoaded(ShoutcastInfo info);

        void onError(String url, int code);
    }

    private final TrackListener listener;
    private String url;
    private int error;

    public MetadataLookupTask(TrackListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params)
    {
        // Kept for onError, which runs later on the main thread.
        url = params[0];
        String page;
        try
        {
            URL stream = new URL(url);
            // Only the protocol, host and port of the stream's URL are kept; its path and query
            // give way to /7.html.
            HttpURLConnection connection = (HttpURLConnection)new URL(stream.getProtocol(), stream.getHost(),
                stream.getPort(), "/7.html").openConnection();
            // SHOUTcast servers answer a player with the stream and a browser with the page.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Each limit applies on its own, to the connect and to every read, so a slowly
            // trickling page can take longer than 10 s.
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try
            {
                // Any status but 200 counts as unreadable, redirects included; getResponseCode
                // itself can throw IOException.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                {
                    error = ERROR_UNREADABLE;
                    return null;
                }
                page = read(connection.getInputStream());
            }
            finally
            {
                // Runs on the non-200 return too.
                connection.disconnect();
            }
        }
        catch (MalformedURLException | IllegalArgumentException e)
        {
            // This catch must stay ahead of the IOException one: MalformedURLException is an
            // IOException and would otherwise be reported as ERROR_TIMEOUT.
            error = ERROR_UNREADABLE;
            return null;
        }
        catch (IOException e)
        {
            // Every other I/O failure lands here, a refused connection included.
            error = ERROR_TIMEOUT;
            return null;
        }
        ShoutcastInfo info = parse(page);
        if (info == null)
            error = ERROR_MALFORMED;
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info)
    {
        if (info == null)
        {
            // The error always reaches the listener before the empty info.
            listener.onError(url, error);
            info = ShoutcastInfo.empty();
        }
        listener.onInfoLoaded(info);
    }

    private static String read(InputStream in) throws IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            // Stops at end of stream (-1).
            while ((count = in.read(buffer)) > 0)
                out.write(buffer, 0, count);
            return out.toString("UTF-8");
        }
        finally
        {
            in.close();
        }
    }

    /** The page's seven values, the song title last (it may hold commas); null when it has fewer. */
    private static ShoutcastInfo parse(String page)
    {
        // Tags are dropped and the limit of 7 keeps commas in the title:
        // "<body>3,1,10,100,2,128,Artist, Song</body>" gives values[6] = "Artist, Song".
        String[] values = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (values.length < 7)
            return null;
        try
        {
            return new ShoutcastInfo(Integer.parseInt(values[0].trim()), Integer.parseInt(values[1].trim()),
                Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                Integer.parseInt(values[4].trim()), Integer.parseInt(values[5].trim()), values[6]);
        }
        catch (NumberFormatException e)
        {
            // Any of the first six values that is not an integer makes the page malformed.
            return null;
        }
    }
}
