/*
 * Fetches a URL on a new background thread into an in-memory buffer. Every callback is posted to
 * the main looper for the single listener set through setondown. Progress is reported once per
 * chunk read, then downok gets the filled buffer, or downerr gets the exception's text. The
 * listener must be set before dowmFile runs, because each posted callback reads the field when it
 * executes.
 */
package com.selrovo.todayanimeimage;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a url off the main thread into a ByteArrayOutputStream, reporting progress, and calls
 * the listener back on the main thread.
 */
public class DownloadTask {

    public interface ondown {
        void downing(int max, int progress);

        void downok(OutputStream outputStream);

        void downerr(String error);

        void downok();
    }

    public ondown dow;

    public void setondown(ondown listener) {
        dow = listener;
    }

    public void dowmFile(String url) {
        // Built on the calling thread but bound to the main looper, so every posted Runnable runs
        // on the UI thread.
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    int max = conn.getContentLength();
                    try (InputStream is = conn.getInputStream()) {
                        byte[] buffer = new byte[8192];
                        for (int n; (n = is.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                            // Copied into a local before posting, because the buffer keeps growing
                            // before the main thread runs the Runnable.
                            int progress = out.size();
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Without a Content-Length, getContentLength gives -1 and max
                                    // falls back to the bytes read so far. For example, 16384
                                    // bytes of unknown total reports (16384, 16384).
                                    dow.downing(max > 0 ? max : progress, progress);
                                }
                            });
                        }
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dow.downok(out);
                        }
                    });
                } catch (Exception e) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            dow.downerr(e.toString());
                        }
                    });
                }
            }
        }).start();
    }
}
