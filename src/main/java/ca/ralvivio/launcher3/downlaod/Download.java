/*
 * Downloads a URL into a target file through a sibling temp file named target plus ".download",
 * resuming from that temp file's length with an HTTP Range header and renaming it onto the target
 * once every expected byte has arrived. run() copies the body in small chunks through a
 * RandomAccessFile, while runNio() hands a wrapped channel to FileChannel.transferFrom. Both
 * report file name, byte counts, speed and messages to the SyncProgressMonitor, which must be set
 * with setMonitor before either runs. Every status change notifies Observers. After a non-2xx
 * answer or an unknown length, each method pauses and calls itself again, counting restarts in one
 * field shared by both methods.
 */
package ca.ralvivio.launcher3.downlaod;

import ca.ralvivio.launcher.util.SyncProgressMonitor;
import ca.ralvivio.launcher.util.Util;
import ca.ralvivio.launcher3.config.LauncherLogger;
import ca.ralvivio.launcher3.download.MyReadableByteChannel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Observable;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

/**
 * Download the content of a URL to a local file.
 */
public class Download extends Observable implements Runnable {

  /**
   * Largest chunk run() reads per loop pass; the last chunk shrinks to the bytes still missing.
   */
  private static final int MAX_BUFFER_SIZE     = 1024;
  /**
   * Limit on run() restarts and on re-reads of one chunk after an early end of stream; runNio()
   * uses 5 instead.
   */
  private static final int MAX_RETRY           = 15;
  /**
   * Connect and read timeout in milliseconds, used only by runNio(); run() uses 10000.
   */
  private static final int CON_TIMEOUT         = 30000;
  /**
   * Pause in milliseconds before a restart.
   */
  private static final int TIME_BEFORE_RETRY   = 500;

  /**
   * A run moves from UNDEFINED to CONNECTING to DOWNLOADING and ends in COMPLETE or ERROR; an
   * existing target jumps straight to COMPLETE.
   */
  public enum STATUS {
    UNDEFINED,
    CONNECTING,
    DOWNLOADING,
    COMPLETE,
    ERROR
  }

  private URL from;
  private File target;
  /**
   * In run() the whole file length, resumed part included; in runNio() only the length the server
   * reported for this answer.
   */
  private long size;
  /**
   * Bytes already in the temp file, used as the Range start and as the write position.
   */
  private long downloaded;
  private SyncProgressMonitor monitor;
  private STATUS status;
  /**
   * Restarts so far on this instance, shared by run() and runNio() and not reset between calls.
   */
  private int numberOfRetry;

  /**
   * Both arguments are required; the monitor is set separately through setMonitor.
   */
  public Download(URL from, File target) {
    if (from == null) {
      throw new NullPointerException("no from url");
    }
    if (target == null) {
      throw new NullPointerException("no target file");
    }
    this.from = from;
    this.target = target;
  }

  /**
   * The monitor's file fields are cleared first, so an observer never shows numbers from the
   * previous file.
   */
  public void run() {
    setStatus(STATUS.UNDEFINED);
    RandomAccessFile raf = null;
    InputStream is = null;

    final SyncProgressMonitor monitor = getMonitor();
    try {
      monitor.setCurrentFile(target.getName());
      monitor.setCurrentFileTotalBytes(null);
      monitor.setCurrentFileWorkedBytes(null);
      monitor.setDownloadSpeed(null);

      // An existing target counts as finished at its current length; nothing is fetched or
      // compared.
      if (target.exists()) {
        LauncherLogger.getInstance().log(Level.INFO, "target file already exist.");
        size = target.length();
        downloaded = size;
        monitor.setCurrentFileTotalBytes(size);
        monitor.setCurrentFileWorkedBytes(downloaded);
        setStatus(STATUS.COMPLETE);
        return;
      }

      File tempFile = new File(target.getAbsolutePath() + ".download");

      LauncherLogger.getInstance().log(Level.INFO, "will download from " + from + " to " + target + " using temp file " + tempFile);
      downloaded = 0;
      // Resume offset example: 4096 bytes already on disk produce the header "bytes=4096-".
      if (tempFile.exists()) {
        downloaded = tempFile.length();
        LauncherLogger.getInstance().log(Level.INFO, "temp file already exists. will restore download at " + downloaded);
      }

      setStatus(STATUS.CONNECTING);
      HttpURLConnection con = (HttpURLConnection) from.openConnection();
      con.setDefaultUseCaches(false);
      con.setUseCaches(false);
      con.setConnectTimeout(10000);
      con.setReadTimeout(10000);
      // The header is sent even with nothing on disk, as "bytes=0-".
      con.setRequestProperty("Range", "bytes=" + downloaded + "-");

      con.connect();
      int rc = con.getResponseCode();
      // Any 2xx passes, including 206 Partial Content for a range request. Otherwise the whole
      // run() is started again after a pause, and this call ends.
      if (rc / 100 != 2) {
        LauncherLogger.getInstance().log(Level.WARNING, rc + " connection.getResponseCode() / 100 != 2");
        setStatus(STATUS.ERROR);
        con.disconnect();
        // A restart repeats the whole method, including the target and temp file checks; an
        // interrupt during the pause restores the interrupt flag and gives up, leaving ERROR.
        if (numberOfRetry < MAX_RETRY) {
          try {
            Thread.sleep(TIME_BEFORE_RETRY);
          } catch (InterruptedException ioe) {
            Thread.currentThread().interrupt();
            return;
          }
          ++numberOfRetry;
          monitor.setMessage("Erreur " + rc + ". Essai " + numberOfRetry);
          run();
        } else {
          monitor.setMessage("Erreur " + rc + ". Abandon");
        }
        return;
      }
      // getContentLength gives -1 when the length is unknown or above Integer.MAX_VALUE, which
      // fails the check below like a bad status.
      size = con.getContentLength();
      if (size < 1) {
        LauncherLogger.getInstance().log(Level.WARNING, "size < 1");
        setStatus(STATUS.ERROR);
        con.disconnect();
        if (numberOfRetry < MAX_RETRY) {
          try {
            Thread.sleep(TIME_BEFORE_RETRY);
          } catch (InterruptedException ioe) {
            Thread.currentThread().interrupt();
            return;
          }
          ++numberOfRetry;
          monitor.setMessage("Erreur size < 1. Essai " + numberOfRetry);
          run();
        } else {
          monitor.setMessage("Erreur size < 1. Abandon");
        }
        return;
      }
      // A 206 answer holds the bytes after downloaded; any other 2xx holds the whole file.
      if (rc == HttpURLConnection.HTTP_PARTIAL) {
        // Example: 4096 bytes on disk and a 206 answer of 1000 bytes give a size of 5096.
        size += downloaded;
      } else {
        // A full answer restarts the write at offset 0 over the temp file.
        downloaded = 0;
      }
      monitor.setCurrentFileTotalBytes(size);
      monitor.setCurrentFileWorkedBytes(downloaded);

      LauncherLogger.getInstance().log(Level.INFO, "content length to download=" + size);

      // download the file
      if (!tempFile.exists() && !tempFile.getParentFile().exists()) {
        tempFile.getParentFile().mkdirs();
      }
      // Mode "rw" keeps bytes already in the file, and the seek puts a 206 body right after them.
      raf = new RandomAccessFile(tempFile, "rw");
      raf.seek(downloaded);
      is = con.getInputStream();

      LauncherLogger.getInstance().log(Level.INFO, "downloading");
      setStatus(STATUS.DOWNLOADING);

      long time = System.nanoTime();
      // A cancel sets ERROR, so the loop condition ends the loop on its next check.
      while (getStatus() == STATUS.DOWNLOADING) {
        if (monitor.isCanceled()) {
          setStatus(STATUS.ERROR);
          continue;
        }
        byte buffer[];
        // Example: with 300 bytes missing the buffer is 300 bytes, so no read goes past size.
        if (size - downloaded > MAX_BUFFER_SIZE) {
          buffer = new byte[MAX_BUFFER_SIZE];
        } else {
          buffer = new byte[(int) (size - downloaded)];
        }
        int read = is.read(buffer);
        // Starting at -1, an early end of stream allows up to 16 further reads, 250 ms apart,
        // before giving up.
        int numRetry = -1;
        // retry reading while the stream ends before the whole content is received
        while (read == -1) {
          if (monitor.isCanceled()) {
            setStatus(STATUS.ERROR);
            break;
          }
          if (downloaded < size) {
            if (numRetry < MAX_RETRY) {
              Thread.sleep(250);
              numRetry++;
              monitor.setMessage("Erreur " + read + ". Essai " + numRetry);
              read = is.read(buffer);
              continue;
            }
          }
          // -100 tells giving up apart from a cancel, which leaves read at -1 and is caught by the
          // status check below.
          read = -100;
          monitor.setMessage("Erreur " + read + ". Abandon");
          break;
        }
        if (read == -100) {
          LauncherLogger.getInstance().log(Level.WARNING, "read == -1 ; buffer.length = " + buffer.length);
          setStatus(STATUS.ERROR);
          break;
        }
        if (getStatus() == STATUS.ERROR) {
          break;
        }
        raf.write(buffer, 0, read);
        downloaded += read;
        monitor.setCurrentFileWorkedBytes(downloaded);
        long currentTime = System.nanoTime();
        // Bytes per second since the loop began, resumed bytes included: 2,000,000 bytes after
        // 500,000,000 ns give 4,000,000.
        long speed = TimeUnit.SECONDS.toNanos(1) * downloaded / (currentTime - time);
        monitor.setDownloadSpeed(speed);
        // Observers are notified for every chunk, not only on status changes.
        stateChanged();
        if (downloaded >= size) {
          monitor.setCurrentFileWorkedBytes(size);
          setStatus(STATUS.COMPLETE);
          break;
        }
      }

      try {
        // A close failure sets ERROR, which also skips the rename.
        raf.close();
      } catch (Exception e) {
        monitor.setMessage("Erreur. Fermeture de fichier");
        setStatus(STATUS.ERROR);
        LauncherLogger.getInstance().log(Level.WARNING, "Failed to close temp file " + tempFile, e);
      }
      if (getStatus() == STATUS.COMPLETE) {
        try {
          // renameTo reports failure by returning false, so it is turned into an exception for the
          // single catch; when the download ends without COMPLETE, the temp file stays for a later
          // resume.
          if (!tempFile.renameTo(target)) {
            throw new IOException("renameTo returned false");
          }
        } catch (Exception e) {
          monitor.setMessage("Erreur. Renommer le fichier");
          setStatus(STATUS.ERROR);
          LauncherLogger.getInstance().log(Level.WARNING, "Failed to rename temp file " + tempFile + " to target file " + target, e);
        }
      }
    } catch (SocketTimeoutException ste) {
      setStatus(STATUS.ERROR);
      // The message names 10 seconds, matching the timeouts run() sets.
      monitor.setMessage("La connection n'a pas pu s'établir dans un délai de 10 secondes ou moins");
      LauncherLogger.getInstance().log(Level.SEVERE, "Failed to download file from url " + from, ste);
    } catch (Exception e) {
      setStatus(STATUS.ERROR);
      monitor.setMessage(Util.formatException(e));
      LauncherLogger.getInstance().log(Level.SEVERE, "Failed to download file from url " + from, e);
    } finally {
      if (raf != null) {
        try {
          raf.close();
        } catch (Exception e) {
        }
      }
      if (is != null) {
        try {
          is.close();
        } catch (Exception e) {
        }
      }
    }

  }

  /**
   * Same steps as run(), but with 30-second timeouts, at most 5 restarts, support for pausing, and
   * bytes copied by FileChannel.transferFrom.
   */
  public void runNio() {
    setStatus(STATUS.UNDEFINED);
    InputStream is = null;
    FileOutputStream fos = null;

    final SyncProgressMonitor monitor = getMonitor();
    try {
      monitor.setCurrentFile(target.getName());
      monitor.setCurrentFileTotalBytes(null);
      monitor.setCurrentFileWorkedBytes(null);
      monitor.setDownloadSpeed(null);

      if (target.exists()) {
        LauncherLogger.getInstance().log(Level.INFO, "target file already exist.");
        size = target.length();
        downloaded = size;
        monitor.setCurrentFileTotalBytes(size);
        monitor.setCurrentFileWorkedBytes(downloaded);
        setStatus(STATUS.COMPLETE);
        return;
      }

      File tempFile = new File(target.getAbsolutePath() + ".download");

      LauncherLogger.getInstance().log(Level.INFO, "will download from " + from + " to " + target + " using temp file " + tempFile);
      downloaded = 0;
      if (tempFile.exists()) {
        downloaded = tempFile.length();
        LauncherLogger.getInstance().log(Level.INFO, "temp file already exists. will restore download at " + downloaded);
      }

      setStatus(STATUS.CONNECTING);
      HttpURLConnection con = (HttpURLConnection) from.openConnection();
      con.setDefaultUseCaches(false);
      con.setUseCaches(false);
      con.setConnectTimeout(CON_TIMEOUT);
      con.setReadTimeout(CON_TIMEOUT);
      con.setRequestProperty("Range", "bytes=" + downloaded + "-");

      con.connect();
      int rc = con.getResponseCode();
      if (rc / 100 != 2) {
        LauncherLogger.getInstance().log(Level.WARNING, rc + " connection.getResponseCode() / 100 != 2");
        setStatus(STATUS.ERROR);
        con.disconnect();
        // Compared with the same counter run() uses, so earlier run() restarts use up this limit
        // too.
        if (numberOfRetry < 5) {
          try {
            Thread.sleep(TIME_BEFORE_RETRY);
          } catch (InterruptedException ioe) {
            Thread.currentThread().interrupt();
            return;
          }
          ++numberOfRetry;
          monitor.setMessage("Erreur " + rc + ". Essai " + numberOfRetry);
          runNio();
        } else {
          monitor.setMessage("Erreur " + rc + ". Abandon");
        }
        return;
      }
      size = con.getContentLength();
      if (size < 1) {
        LauncherLogger.getInstance().log(Level.WARNING, "size < 1");
        setStatus(STATUS.ERROR);
        con.disconnect();
        if (numberOfRetry < 5) {
          try {
            Thread.sleep(TIME_BEFORE_RETRY);
          } catch (InterruptedException ioe) {
            Thread.currentThread().interrupt();
            return;
          }
          ++numberOfRetry;
          monitor.setMessage("Erreur size < 1. Essai " + numberOfRetry);
          runNio();
        } else {
          monitor.setMessage("Erreur size < 1. Abandon");
        }
        return;
      }
      // A 206 answer holds the size bytes after downloaded; any other 2xx holds the whole file.
      if (rc != HttpURLConnection.HTTP_PARTIAL) {
        downloaded = 0;
      }
      monitor.setCurrentFileTotalBytes(size);
      monitor.setCurrentFileWorkedBytes(downloaded);

      LauncherLogger.getInstance().log(Level.INFO, "content length to download=" + size);

      // download the file
      if (!tempFile.exists() && !tempFile.getParentFile().exists()) {
        tempFile.getParentFile().mkdirs();
      }

      is = con.getInputStream();
      ReadableByteChannel rbc = Channels.newChannel(is);
      final long start = System.nanoTime();
      // The wrapper checks cancel and pause before each read and reports progress after it; count
      // holds only the bytes of this answer.
      rbc = new MyReadableByteChannel(rbc) {

        private long count = 0;

        @Override
        public int read(ByteBuffer bb) throws IOException {
          // Returning -1 looks like end of stream to transferFrom, so the copy stops with ERROR
          // and no rename.
          if (monitor.isCanceled()) {
            setStatus(STATUS.ERROR);
            return -1;
          }
          // While paused, cancel is polled once a second.
          while (monitor.isPaused()) {
            Util.sleep(1000);
            if (monitor.isCanceled()) {
              setStatus(STATUS.ERROR);
              return -1;
            }
          }
          int ret = super.read(bb);
          if (ret > 0) {
            count += ret;
          }

          // This replaces the worked bytes set from downloaded above, so after a resume the
          // monitor counts this answer's bytes against this answer's size.
          monitor.setCurrentFileWorkedBytes(count);
          long currentTime = System.nanoTime();
          long speed = TimeUnit.SECONDS.toNanos(1) * count / (currentTime - start);
          monitor.setDownloadSpeed(speed);
          // Only this sets COMPLETE in runNio(), and only COMPLETE leads to the rename below.
          if (count >= size) {
            setStatus(STATUS.COMPLETE);
          }

          return ret;
        }

      };

      LauncherLogger.getInstance().log(Level.INFO, "downloading");
      setStatus(STATUS.DOWNLOADING);

      // Appends after the bytes already there when resuming, else starts the file anew.
      fos = new FileOutputStream(tempFile, downloaded > 0);
      // Writes at file position downloaded, at most size bytes; a source that ends early leaves
      // the status below COMPLETE, so the temp file is kept.
      fos.getChannel().transferFrom(rbc, downloaded, size);
      fos.flush();

      try {
        fos.close();
      } catch (Exception e) {
        monitor.setMessage("Erreur. Fermeture de fichier");
        setStatus(STATUS.ERROR);
        LauncherLogger.getInstance().log(Level.WARNING, "Failed to close temp file " + tempFile, e);
      }
      if (getStatus() == STATUS.COMPLETE) {
        try {
          if (!tempFile.renameTo(target)) {
            throw new IOException("renameTo returned false");
          }
        } catch (Exception e) {
          monitor.setMessage("Erreur. Renommer le fichier");
          setStatus(STATUS.ERROR);
          LauncherLogger.getInstance().log(Level.WARNING, "Failed to rename temp file " + tempFile + " to target file " + target, e);
        }
      }
    } catch (SocketTimeoutException ste) {
      setStatus(STATUS.ERROR);
      monitor.setMessage("La connection n'a pas pu s'établir dans un délai de 30 secondes ou moins");
      LauncherLogger.getInstance().log(Level.SEVERE, "Failed to download file from url " + from, ste);
    } catch (Exception e) {
      setStatus(STATUS.ERROR);
      monitor.setMessage(Util.formatException(e));
      LauncherLogger.getInstance().log(Level.SEVERE, "Failed to download file from url " + from, e);
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (Exception e) {
        }
      }
      if (is != null) {
        try {
          is.close();
        } catch (Exception e) {
        }
      }
    }

  }

  /**
   * Observers get no argument and must read the state through the getters.
   */
  private void stateChanged() {
    setChanged();
    notifyObservers();
  }

  public File getTarget() {
    return target;
  }

  public URL getFrom() {
    return from;
  }

  public STATUS getStatus() {
    return status;
  }

  /**
   * Notifies observers on every call, even when the status is unchanged.
   */
  protected void setStatus(STATUS status) {
    this.status = status;
    stateChanged();
  }

  /**
   * Must be called before run() or runNio(); each reads the monitor once at its start.
   */
  public void setMonitor(SyncProgressMonitor monitor) {
    this.monitor = monitor;
  }

  public SyncProgressMonitor getMonitor() {
    return monitor;
  }
}
