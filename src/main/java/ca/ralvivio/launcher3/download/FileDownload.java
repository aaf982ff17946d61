/*
 * Downloads one URL into a target file over HTTP. It writes to a sibling temp file named after the
 * target path plus ".download" and renames it once all bytes arrive, so an interrupted transfer
 * can resume later through a Range request. run and runNio take the same steps and differ only in
 * how they copy: run reads chunks into a RandomAccessFile, while runNio hands a wrapped channel to
 * FileChannel.transferFrom. Both report file name, byte counts, speed and messages to the
 * SyncProgressMonitor, which must be set before either runs, and every status change notifies the
 * Observable's observers. A failed connection is retried once, and both methods draw on the same
 * retry counter.
 */
package ca.ralvivio.launcher3.download;

import ca.ralvivio.launcher.util.SyncProgressMonitor;
import ca.ralvivio.launcher.util.Util;
import ca.ralvivio.launcher3.config.LauncherLogger;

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

public class FileDownload extends Observable implements Runnable {

   /**
    * Upper bound for one read in run; the last read is cut down to the bytes still missing.
    */
   private static final int MAX_BUFFER_SIZE = 1024;

   /**
    * Connection retries already spent by this object. It is never reset, so with MAX_RETRY at 1
    * only one retry is made over the object's life, including the recursive call that retry
    * starts.
    */
   private int          numberOfRetry = 0;
   /**
    * Also caps the end-of-stream retries inside run's read loop.
    */
   private static final int MAX_RETRY = 1;
   /**
    * Milliseconds passed to setConnectTimeout and setReadTimeout; either timeout surfaces as
    * SocketTimeoutException.
    */
   private static final int CON_TIMEOUT = 2000;
	private static final int READ_TIMEOUT = 2000;
	/**
	 * Milliseconds slept before a connection retry.
	 */
	private static final int TIME_BEFORE_RETRY = 1000;
   
   private File        target;
   private URL         from;
   /**
    * Total file length in bytes once known; in run it includes resumed bytes, while in runNio it
    * holds only the bytes this response carries.
    */
   private long        size;
   /**
    * Bytes already in the temp file: taken from the temp file's length on start, and reset to 0
    * when the server sends the whole body.
    */
   private long        downloaded;
   /**
    * Assigned only through setStatus, so observers hear each change.
    */
   private STATUS      status;
   private SyncProgressMonitor monitor;

   /**
    * Fails fast on a null URL or target, so run and runNio never check them.
    */
   public FileDownload(URL from, File target) {
      if ( from == null )
         throw new NullPointerException("no from url");
      
      if ( target == null )
         throw new NullPointerException("no target file");

      this.from = from;
      this.target = target;
   }

	@Override
   public void run() {
      // Cleared at the start, which also covers the recursive call made for a retry.
      setStatus(STATUS.UNDEFINED);

      RandomAccessFile raf = null;
      InputStream is = null;
		SyncProgressMonitor monitor = getMonitor();
      try {
			// Clears the monitor's figures from any earlier file before the new ones are known.
			monitor.setCurrentFile(this.target.getName());
			monitor.setCurrentFileTotalBytes(null);
			monitor.setCurrentFileWorkedBytes(null);
			monitor.setDownloadSpeed(null);
         // An existing target counts as done: its length is reported as both total and worked, and
         // no request is made.
         if ( this.target.exists() ) {
            LauncherLogger.getInstance(null).log(Level.INFO, "target file already exist.");
            size = this.target.length();
            downloaded = size;
				monitor.setCurrentFileTotalBytes(this.size);
				monitor.setCurrentFileWorkedBytes(this.downloaded);
            setStatus(STATUS.COMPLETE);
         } else {
            // The temp file sits next to the target, so the rename below stays in one directory.
            File tempFile = new File(this.target.getAbsolutePath()+".download");
            LauncherLogger.getInstance(null).log(Level.INFO, "will download from "+this.from+" to "+this.target+" using temp file "+tempFile);
            downloaded = 0;

            // A leftover temp file means an earlier attempt stopped midway, and its length is the
            // resume offset; for example, 300 saved bytes give the header bytes=300-.
            if ( tempFile.exists() ) {
               downloaded = tempFile.length();
               LauncherLogger.getInstance(null).log(Level.INFO, "temp file already exists. will restore download at "+downloaded);
            }
            
            setStatus(STATUS.CONNECTING);
      		HttpURLConnection con = (HttpURLConnection)this.from.openConnection();
            // setDefaultUseCaches changes the default for later URLConnections too, not only this
            // one.
            con.setDefaultUseCaches(false);
            con.setUseCaches(false);
      		con.setConnectTimeout(CON_TIMEOUT);
         	con.setReadTimeout(READ_TIMEOUT);
            // reprend le telechargement a partir des octets deja recus
            con.setRequestProperty("Range", "bytes="+downloaded+"-");
            con.connect();
            int responseCode = con.getResponseCode();
            // Any status outside 200–299 is a failure. A retry waits 1 s and calls run again on
            // the same object, and this call ends.
            if ( responseCode/100 != 2 ) {
               LauncherLogger.getInstance(null).log(Level.WARNING, responseCode+" connection.getResponseCode() / 100 != 2");
               setStatus(STATUS.ERROR);
               con.disconnect();
               if(numberOfRetry<MAX_RETRY){
					 	try {
							Thread.sleep(TIME_BEFORE_RETRY);
						} catch (InterruptedException ex) { Thread.currentThread().interrupt(); return; }
                  numberOfRetry++;
                  monitor.setMessage("Erreur "+responseCode+". Essai "+numberOfRetry);
                  run();
				  } else {
						monitor.setMessage("Erreur "+responseCode+". Abandon");
					}
               return;
            }
            // getContentLength returns an int and gives -1 when the header is missing, which lands
            // in the size<1 branch.
            size = con.getContentLength();
            if (size<1){
               LauncherLogger.getInstance(null).log(Level.WARNING, "size < 1");
               setStatus(STATUS.ERROR);
               con.disconnect();
               // Same single retry as the status check, drawing on the same counter, so if that
               // retry was already spent this gives up at once.
               if(numberOfRetry<MAX_RETRY){
					 	try {
							Thread.sleep(TIME_BEFORE_RETRY);
						} catch (InterruptedException ex) { Thread.currentThread().interrupt(); return; }
                  numberOfRetry++;
                  monitor.setMessage("Erreur size < 1. Essai "+numberOfRetry);
                  run();
				  } else {
						monitor.setMessage("Erreur size < 1. Abandon");
					}
               return;
            }
            // A 206 answer holds the bytes after downloaded; any other 2xx holds the whole file.
            if ( responseCode == HttpURLConnection.HTTP_PARTIAL ) {
               // For example, 300 saved bytes and a 206 answer of length 700 give a size of 1000.
               size += downloaded;
            } else {
               // A full body restarts writing at offset 0 of the temp file.
               downloaded = 0;
            }
				monitor.setCurrentFileTotalBytes(size);
				monitor.setCurrentFileWorkedBytes(downloaded);
            LauncherLogger.getInstance(null).log(Level.INFO, "content length to download="+size);
            // Creates the target's missing directories, since the temp file shares them.
            if ( !tempFile.exists() && !tempFile.getParentFile().exists() ) {
               tempFile.getParentFile().mkdirs();
            }
            
            // Mode "rw" keeps the existing content, so the seek can continue right after it.
            raf = new RandomAccessFile(tempFile, "rw");
            raf.seek(downloaded);
            is = con.getInputStream();
            LauncherLogger.getInstance(null).log(Level.INFO, "downloading");
            setStatus(STATUS.DOWNLOADING);
            byte[] buffer;
				// Start time for the speed figure, taken before the first read.
				long start = System.nanoTime();
				long end;
				long speed;
            // Ends once status leaves DOWNLOADING: COMPLETE, ERROR or CANCEL are set below.
            while(getStatus() == STATUS.DOWNLOADING){
					// Cancel is checked before each read; once canceled, the status change ends
					// the loop.
					if(!monitor.isCanceled()) {
						// Each read asks for at most the bytes still missing; for example, size
						// 2500 with 2048 done gives a 452-byte buffer.
						if(size - downloaded > MAX_BUFFER_SIZE){
							buffer = new byte[MAX_BUFFER_SIZE];
						}else{
							buffer = new byte[(int)(size - downloaded)];
						}
						// Blocks up to READ_TIMEOUT and returns -1 at end of stream.
						int read = is.read(buffer);
						// Starting at -1 allows two retries: errorCount goes from -1 to 0 to 1,
						// then 1<1 fails and -100 marks giving up.
						int errorCount = -1;
						while(read == -1) {
							if(monitor.isCanceled()) {
								setStatus(STATUS.CANCEL);
								break;
							}
							// A retry is only tried while bytes are still missing.
							if (downloaded<size && errorCount<MAX_RETRY){
								//sleep 500 millisecond
								Thread.sleep(500);
								errorCount++;
								monitor.setMessage("Erreur -1. Essai "+errorCount);
								read = is.read(buffer);
							} else {
								// -100 is a local marker, distinct from -1, meaning the retries
								// ran out.
								read = -100;
								monitor.setMessage("Erreur -100. Abandon");
							}
							
						 }
						if	(read == -100) {
							LauncherLogger.getInstance(null).log(Level.WARNING, "read == -1 ; buffer.length = "+buffer.length);
							setStatus(STATUS.ERROR);
							break;
					   }
						// A cancel seen during the -1 retries leaves read at -1, so the loop must
						// stop here before writing.
						if ( getStatus() == STATUS.CANCEL ) {
							break;
						}
						// Bytes go just past the previous write, starting at the seek offset.
						raf.write(buffer,0,read);
						downloaded += read;
						monitor.setCurrentFileWorkedBytes(downloaded);
						end = System.nanoTime();
						// Bytes per second, as 1e9 ns times bytes over elapsed ns; for example,
						// 2,000,000 bytes over 4e9 ns gives 500,000. downloaded includes the
						// resumed bytes.
						speed = TimeUnit.SECONDS.toNanos(1)*downloaded/(end - start);
						monitor.setDownloadSpeed(speed);
					   // Notifies observers after every chunk, not only on status changes.
					   stateChanged();
						// Inside the loop, reaching size is the only way to COMPLETE; the worked
						// bytes are clamped to size.
						if(downloaded >= size){
							monitor.setCurrentFileWorkedBytes(size);
							setStatus(STATUS.COMPLETE);
							break;
						}
					} else {
						setStatus(STATUS.CANCEL);
					}
            } 
            
            // Closed before the rename; a close failure sets ERROR, which skips the rename.
            try { raf.close(); } catch ( Exception e ) { monitor.setMessage("Erreur. Fermeture de fichier");setStatus(STATUS.ERROR); LauncherLogger.getInstance(null).log(Level.WARNING, "Failed to close temp file "+tempFile, e); }

            if ( getStatus() == STATUS.COMPLETE ) {
               try {
                  // Only a COMPLETE transfer is renamed; otherwise the temp file stays for a later
                  // resume.
                  if ( !tempFile.renameTo(this.target) ) throw new IOException("renameTo returned false");
               } catch ( Exception e ) {monitor.setMessage("Erreur. Renommer le fichier"); setStatus(STATUS.ERROR); LauncherLogger.getInstance(null).log(Level.WARNING, "Failed to rename temp file "+tempFile+" to target file "+this.target, e); }
            }

         }
      } catch ( SocketTimeoutException e ) {
			// Connect and read timeouts both end here.
			setStatus(STATUS.ERROR);
			monitor.setMessage("La connection n'a pas pu s'établir dans un délai de 2 secondes ou moins");
         LauncherLogger.getInstance(null).log(Level.SEVERE, "Failed to download file from url "+this.from, e);
      } catch ( Exception e ) {
			// Any other failure, including an interrupted sleep in the read loop, ends as ERROR
			// with the exception's text shown.
			setStatus(STATUS.ERROR);
			monitor.setMessage(Util.formatException(e));
         LauncherLogger.getInstance(null).log(Level.SEVERE, "Failed to download file from url "+this.from, e);
      }  finally {
         // Closes again for paths that threw before the close above.
         if ( raf != null ) try { raf.close(); } catch ( Exception e ) {}
         if ( is != null ) try { is.close(); } catch ( Exception e ) {}
      }

   }
   
   /**
    * Takes the same steps as run up to the response checks. On a 206 answer size is not raised by
    * downloaded, progress counts from 0, and a paused monitor holds the copy.
    */
   public void runNio() {
      setStatus(STATUS.UNDEFINED);

      InputStream is = null;
      FileOutputStream fos = null;
		SyncProgressMonitor monitor = getMonitor();
      try {
			monitor.setCurrentFile(this.target.getName());
			monitor.setCurrentFileTotalBytes(null);
			monitor.setCurrentFileWorkedBytes(null);
			monitor.setDownloadSpeed(null);
         if ( this.target.exists() ) {
            LauncherLogger.getInstance(null).log(Level.INFO, "target file already exist.");
            size = this.target.length();
            downloaded = size;
				monitor.setCurrentFileTotalBytes(this.size);
				monitor.setCurrentFileWorkedBytes(this.downloaded);
            setStatus(STATUS.COMPLETE);
         } else {
            File tempFile = new File(this.target.getAbsolutePath()+".download");
            LauncherLogger.getInstance(null).log(Level.INFO, "will download from "+this.from+" to "+this.target+" using temp file "+tempFile);
            downloaded = 0;

            if ( tempFile.exists() ) {
               downloaded = tempFile.length();
               LauncherLogger.getInstance(null).log(Level.INFO, "temp file already exists. will restore download at "+downloaded);
            }
            
            setStatus(STATUS.CONNECTING);
      		HttpURLConnection con = (HttpURLConnection)this.from.openConnection();
            con.setDefaultUseCaches(false);
            con.setUseCaches(false);
      		con.setConnectTimeout(CON_TIMEOUT);
         	con.setReadTimeout(READ_TIMEOUT);
            // reprend le telechargement a partir des octets deja recus
            con.setRequestProperty("Range", "bytes="+downloaded+"-");
            con.connect();
            int responseCode = con.getResponseCode();
            if ( responseCode/100 != 2 ) {
               LauncherLogger.getInstance(null).log(Level.WARNING, responseCode+" connection.getResponseCode() / 100 != 2");
               setStatus(STATUS.ERROR);
               con.disconnect();
               if(numberOfRetry<MAX_RETRY){
					 	try {
							Thread.sleep(TIME_BEFORE_RETRY);
						} catch (InterruptedException ex) { Thread.currentThread().interrupt(); return; }
                  numberOfRetry++;
                  monitor.setMessage("Erreur "+responseCode+". Essai "+numberOfRetry);
                  // Retries through runNio, not run.
                  runNio();
				  } else {
						monitor.setMessage("Erreur "+responseCode+". Abandon");
					}
               return;
            }
            size = con.getContentLength();
            if (size<1){
               LauncherLogger.getInstance(null).log(Level.WARNING, "size < 1");
               setStatus(STATUS.ERROR);
               con.disconnect();
               if(numberOfRetry<MAX_RETRY){
					 	try {
							Thread.sleep(TIME_BEFORE_RETRY);
						} catch (InterruptedException ex) { Thread.currentThread().interrupt(); return; }
                  numberOfRetry++;
                  monitor.setMessage("Erreur size < 1. Essai "+numberOfRetry);
                  runNio();
				  } else {
						monitor.setMessage("Erreur size < 1. Abandon");
					}
               return;
            }
            // A 206 answer holds the size bytes after downloaded; any other 2xx holds the whole file.
            if ( responseCode != HttpURLConnection.HTTP_PARTIAL ) {
               downloaded = 0;
            }
				// Worked bytes start at the resume offset, but the channel wrapper below then
				// reports its own count from 0.
				monitor.setCurrentFileTotalBytes(size);
				monitor.setCurrentFileWorkedBytes(downloaded);
            LauncherLogger.getInstance(null).log(Level.INFO, "content length to download="+size);
            if ( !tempFile.exists() && !tempFile.getParentFile().exists() ) {
               tempFile.getParentFile().mkdirs();
            }
            
            is = con.getInputStream();
				// Wraps the stream as a channel so FileChannel.transferFrom can pull from it.
				ReadableByteChannel rbc = Channels.newChannel(is);
				long start = System.nanoTime();
				// The anonymous subclass intercepts each read that transferFrom makes and adds
				// cancel, pause and progress reporting.
				rbc = new MyReadableByteChannel(rbc) {
					// Bytes read from this response only, compared against size, which here is
					// also this response's length.
					private long count = 0;
					@Override
					public int read(ByteBuffer dst) throws IOException {
						// Returning -1 looks like end of stream to transferFrom, so copying stops
						// early with status CANCEL.
						if(monitor.isCanceled()) {
							FileDownload.this.setStatus(STATUS.CANCEL);
							return -1;
						}
						// While paused, waits and checks for cancel again after each sleep.
						while(monitor.isPaused()){
							Util.sleep(1000);
							if(monitor.isCanceled()) {
								FileDownload.this.setStatus(STATUS.CANCEL);
								return -1;
							}
						}
						int i = super.read(dst);
						// Keeps a -1 end-of-stream result out of the count.
						if ( i > 0 ) count += i;
						monitor.setCurrentFileWorkedBytes(count);
						long end = System.nanoTime();
						long speed = TimeUnit.SECONDS.toNanos(1)*count/(end - start);
						monitor.setDownloadSpeed(speed);
						// COMPLETE is set from inside the read once count reaches size, and it
						// later decides the rename.
						if(count >= FileDownload.this.size) FileDownload.this.setStatus(STATUS.COMPLETE);
						
						return i;
					}
				};
				
            LauncherLogger.getInstance(null).log(Level.INFO, "downloading");
            setStatus(STATUS.DOWNLOADING);
				// Appends after the bytes already there when resuming, else starts the file anew.
				fos = new FileOutputStream(tempFile, downloaded > 0);
				// Copies up to size bytes to positions from downloaded onward, returning when the
				// wrapped read gives -1 or size bytes are in.
				fos.getChannel().transferFrom(rbc, downloaded, size);
				fos.flush();
				try { fos.close(); } catch ( Exception e ) { monitor.setMessage("Erreur. Fermeture de fichier");setStatus(STATUS.ERROR); LauncherLogger.getInstance(null).log(Level.WARNING, "Failed to close temp file "+tempFile, e); }

				// Status is COMPLETE only if the wrapper counted size bytes.
				if ( getStatus() == STATUS.COMPLETE ) {
					try {
						if ( !tempFile.renameTo(this.target) ) throw new IOException("renameTo returned false");
					} catch ( Exception e ) {monitor.setMessage("Erreur. Renommer le fichier"); setStatus(STATUS.ERROR); LauncherLogger.getInstance(null).log(Level.WARNING, "Failed to rename temp file "+tempFile+" to target file "+this.target, e); }
				}

         }
      } catch ( SocketTimeoutException e ) {
			setStatus(STATUS.ERROR);
			monitor.setMessage("La connection n'a pas pu s'établir dans un délai de 2 secondes ou moins");
         LauncherLogger.getInstance(null).log(Level.SEVERE, "Failed to download file from url "+this.from, e);
      } catch ( Exception e ) {
			setStatus(STATUS.ERROR);
			monitor.setMessage(Util.formatException(e));
         LauncherLogger.getInstance(null).log(Level.SEVERE, "Failed to download file from url "+this.from, e);
      }  finally {
         if ( fos != null ) try { fos.close(); } catch ( Exception e ) {}
         if ( is != null ) try { is.close(); } catch ( Exception e ) {}
      }

   }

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
