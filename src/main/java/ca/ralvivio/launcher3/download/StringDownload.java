/*
 * Downloads one URL into an in-memory buffer on the thread that calls run, reporting file name,
 * byte counts, speed and errors to a SyncProgressMonitor set beforehand. Every status change and
 * every chunk written notifies the observers. A non-2xx response or a missing length ends in
 * ERROR, with up to MAX_RETRY extra attempts made by calling run again after a pause. getString
 * and getBytes return the buffered content only once the status is COMPLETE, and null otherwise.
 */
package ca.ralvivio.launcher3.download;

import ca.ralvivio.launcher.util.SyncProgressMonitor;
import ca.ralvivio.launcher.util.Util;
import ca.ralvivio.launcher3.config.LauncherLogger;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Observable;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

public class StringDownload extends Observable implements Runnable {
    private static final int MAX_BUFFER_SIZE = 1024;
    /**
     * Bounds both the whole-request retries counted in numberOfRetry and the re-reads after an
     * early end of stream. numberOfRetry is never reset, so its budget spans every run on one
     * instance.
     */
    private static final int MAX_RETRY = 1;
    private static final int CON_TIMEOUT = 2000;
    private static final int READ_TIMEOUT = 2000;
    private static final int TIME_BEFORE_RETRY = 1000;
    private URL from;
    private String description;
    private int numberOfRetry;
    private STATUS status;
    private long downloaded;
    private int size;
    private ByteArrayOutputStream outputStream;
    private String contentEncoding;
    private SyncProgressMonitor monitor;

    public StringDownload(URL url, String description) {

	    if(url == null) {
	        throw new NullPointerException("url");
	    }
	    this.from = url;
	    this.description = description;
    }

    @Override
    public void run() {

        setStatus(STATUS.UNDEFINED);

        InputStream stream = null;
        // The monitor is used without a null check, so setMonitor must be called before run.
        SyncProgressMonitor monitor = getMonitor();

        try {
            monitor.setCurrentFile(description);
            monitor.setCurrentFileTotalBytes(null);
            monitor.setCurrentFileWorkedBytes(null);
            monitor.setDownloadSpeed(null);

            LauncherLogger.getInstance(null).log(Level.INFO, "will download from " + from + " to memory");

            // Cleared at each start because a retry re-enters run on the same instance, and the
            // count from a failed attempt must not carry over.
            downloaded = 0;
            setStatus(STATUS.CONNECTING);

            // Open connection to URL
            HttpURLConnection connection = (HttpURLConnection) from.openConnection();
            connection.setDefaultUseCaches(false);
            connection.setUseCaches(false);
            connection.setConnectTimeout(CON_TIMEOUT);
            connection.setReadTimeout(READ_TIMEOUT);
            connection.connect();

            int responseCode = connection.getResponseCode();
            // Integer division keeps only the status class: 200 and 206 pass, while 304, 404 and
            // 500 do not.
            if(responseCode / 100 != 2) {
                LauncherLogger.getInstance(null).log(Level.WARNING, responseCode + " connection.getResponseCode() / 100 != 2");
                setStatus(STATUS.ERROR);
                connection.disconnect();
                if(numberOfRetry < MAX_RETRY) {

                    try {
                        Thread.sleep(TIME_BEFORE_RETRY);
                    } catch(InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }

                    numberOfRetry++;

                    monitor.setMessage("Erreur " + responseCode + ". Essai " + numberOfRetry);
                    // The retry is a recursive call. When it returns, this frame returns too, so
                    // the inner attempt's status is the final one.
                    run();
                } else {

                    monitor.setMessage("Erreur " + responseCode + ". Abandon");
                }
                return;
            }

            size = connection.getContentLength();
            // A response without Content-Length reports -1 and an empty body reports 0. Both are
            // treated as errors because the read loop needs the exact size to know when it is
            // done.
            if(size < 1) {

                LauncherLogger.getInstance(null).log(Level.WARNING, "size < 1");
                setStatus(STATUS.ERROR);
                connection.disconnect();
                if(numberOfRetry < MAX_RETRY) {

                    try {
                        Thread.sleep(TIME_BEFORE_RETRY);
                    } catch(InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }

                    numberOfRetry++;
                    monitor.setMessage("Erreur size < 1. Essai " + numberOfRetry);
                    run();
                } else {

                    monitor.setMessage("Erreur size < 1. Abandon");
                }
                return;
            }

            // The buffer is allocated once with the expected size as its capacity and reset on
            // later runs, which discards bytes left from an earlier attempt.
            if(outputStream == null) {

                outputStream = new ByteArrayOutputStream(size);
            } else {

                outputStream.reset();
            }

            contentEncoding = connection.getContentEncoding();
            // getString later uses this header value as the charset name; UTF-8 applies when the
            // server sends none.
            if(contentEncoding == null) {

                contentEncoding = "UTF-8";
            }

            monitor.setCurrentFileTotalBytes((long) size);
            monitor.setCurrentFileWorkedBytes(downloaded);

            LauncherLogger.getInstance(null).log(Level.INFO, "content length to download=" + size);

            stream = connection.getInputStream();

            LauncherLogger.getInstance(null).log(Level.INFO, "downloading");
            setStatus(STATUS.DOWNLOADING);
            long start = System.nanoTime();
            while(getStatus() == STATUS.DOWNLOADING) {

                if(monitor.isCanceled()) {
                    setStatus(STATUS.CANCEL);
                    break;
                }

                byte buffer[];
                // Each request is at most 1024 bytes and never more than what remains. With a size
                // of 2500 and full reads, it asks for 1024, 1024, then 452, so it never reads past
                // the announced length.
                if(size - downloaded > MAX_BUFFER_SIZE) {

                    buffer = new byte[MAX_BUFFER_SIZE];
                } else {

                    buffer = new byte[(int) (size - downloaded)];
                }

                int read = stream.read(buffer);

                // Retry reading while the stream ends before the expected size
                int readTry = -1;
                // Starting readTry at -1 against MAX_RETRY 1 allows two re-reads, each after 500
                // ms: readTry goes from -1 to 0, then from 0 to 1. A third -1 sets the -100
                // marker.
                while(read == -1) {

                    if(monitor.isCanceled()) {

                        setStatus(STATUS.CANCEL);
                        break;

                    } else if(downloaded < size && readTry < MAX_RETRY) {

                        Thread.sleep(500);
                        readTry++;
                        monitor.setMessage("Erreur -1. Essai " + readTry);
                        read = stream.read(buffer);

                    } else {

                        // -100 is an internal marker, distinct from the stream's -1, that tells
                        // the code below to stop with ERROR.
                        read = -100;
                        monitor.setMessage("Erreur -100. Abandon");
                    }
                }

                if(read == -100) {

                    LauncherLogger.getInstance(null).log(Level.WARNING, "read == -1 ; buffer.length = " + buffer.length);
                    setStatus(STATUS.ERROR);
                    break;
                }
                // Checked before writing because a cancel inside the re-read loop leaves read at
                // -1, which write would reject.
                if(getStatus() == STATUS.CANCEL) {
                    break;
                }

                // Write buffer to memory.
                outputStream.write(buffer, 0, read);

                // Increase the downloaded size.
                downloaded += read;

                monitor.setCurrentFileWorkedBytes(downloaded);

                long end = System.nanoTime();
                // Bytes per second from the nanosecond clock: 2048 bytes after 500,000,000 ns give
                // 1,000,000,000 × 2048 / 500,000,000 = 4096.
                long speed = TimeUnit.SECONDS.toNanos(1) * downloaded / (end - start);
                monitor.setDownloadSpeed(speed);

                stateChanged();

                // Check the status.
                if(downloaded >= size) {

                    // Reported as exactly size so the monitor shows the file as finished; COMPLETE
                    // then ends the loop and makes the buffer readable.
                    monitor.setCurrentFileWorkedBytes((long) size);
                    setStatus(STATUS.COMPLETE);
                    break;
                }
            }
        } catch(SocketTimeoutException e) {

            // Both connect and read timeouts arrive here. The status is ERROR, so getString and
            // getBytes return null.
            setStatus(STATUS.ERROR);
            monitor.setMessage("La connection n'a pas pu s'établir dans un délai de " + (CON_TIMEOUT / 1000) + " secondes ou moins");
            LauncherLogger.getInstance(null).log(Level.SEVERE, "Failed to download file from url " + from, e);
        } catch(Exception e) {

            // Any other failure lands here, including an interrupted sleep during a re-read, and
            // the formatted exception is shown on the monitor.
            setStatus(STATUS.ERROR);
            monitor.setMessage(Util.formatException(e));
            LauncherLogger.getInstance(null).log(Level.SEVERE, "Failed to download file from url " + from, e);

        } finally {

            if(stream != null) {

                try {
                    stream.close();
                } catch(Exception e) {

                    // Nothing
                }
            }
        }
    }

    /**
     * Returns null unless the last run completed. Decoding uses the charset name taken from the
     * response and throws if that name is unsupported.
     */
    public String getString() throws Exception {

        if(getStatus() == STATUS.COMPLETE) {

            return outputStream == null ? null : outputStream.toString(contentEncoding);
        } else {

            return null;
        }
    }

    public byte[] getBytes() {

        if(getStatus() == STATUS.COMPLETE) {

            return outputStream.toByteArray();
        } else {

            return null;
        }
    }

    private void stateChanged() {

        setChanged();
        notifyObservers();
    }

    public URL getFrom() {
        return from;
    }

    public STATUS getStatus() {
        return status;
    }

    /**
     * Observers are notified of every status change, so they see CONNECTING, DOWNLOADING and the
     * final state in order, besides one notification per chunk.
     */
    protected void setStatus(STATUS status) {
        this.status = status;
        stateChanged();
    }

    public void setMonitor(SyncProgressMonitor monitor) {
        this.monitor = monitor;
    }

    public SyncProgressMonitor getMonitor() {
        return monitor;
    }
}
