package com.solvivel.soyluna;

import org.junit.Test;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.*;

public class MediaServerTest
{
    private static String get(String url) throws Exception
    {
        try (InputStream in = new URL(url).openStream())
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void servesAFileTheStreamAndItsStatusCountingAListener() throws Exception
    {
        MediaServer server = new MediaServer(new File(MediaServer.FOLDER), 0);
        server.start();
        try
        {
            String base = "http://localhost:" + server.getPort() + "/";
            assertTrue(get(base + "radio.m3u").startsWith("#EXTM3U"));
            assertTrue(get(base + "7.html").startsWith("<html><body>0,1,0,32,0,64,Tone Radio - "));

            HttpURLConnection stream = (HttpURLConnection)new URL(base + "stream").openConnection();
            InputStream in = stream.getInputStream();
            byte[] audio = new byte[4000];
            int read = 0;
            for (int n; read < audio.length && (n = in.read(audio, read, audio.length - read)) > 0; )
                read += n;
            assertEquals(audio.length, read);
            assertEquals("RIFF", new String(audio, 0, 4, StandardCharsets.US_ASCII));
            assertTrue(get(base + "7.html").startsWith("<html><body>1,1,1,32,1,64,"));
            stream.disconnect();
        }
        finally
        {
            server.stop();
        }
    }
}
