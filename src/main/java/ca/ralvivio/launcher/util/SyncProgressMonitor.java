/*
 * Holds the progress state of a file transfer: file and byte counts, current task, file and
 * message, download speed, and the paused, canceled, done and cancelable flags. Every setter
 * stores its value and then calls update. update does nothing here and is meant to be overridden
 * to refresh a display. setCurrentTask and setMessage also log their text at INFO level.
 */
package ca.ralvivio.launcher.util;

import ca.ralvivio.launcher3.config.LauncherLogger;

import java.util.logging.Level;

public class SyncProgressMonitor {


	/**
	 * The Integer and Long fields stay null until set, which lets null mean "not known yet".
	 */
	private Integer totalFiles;
	private Integer workedFiles;
	private Long totalBytes;
	private Long workedBytes;
	protected String currentTask;
	protected String currentFile;
	protected String message;
	private Long currentFileTotalBytes;
	private Long currentFileWorkedBytes;
	private Long downloadSpeed;
	private boolean paused;
	private boolean canceled;
	private boolean isDone;
	/**
	 * Cancelable is on until setCancelable(false) is called.
	 */
	private boolean cancelable = true;
	
	public SyncProgressMonitor() {
		super();
	}

	public Integer getTotalFiles() {
		return totalFiles;
	}

	public void setTotalFiles(Integer totalFiles) {
		this.totalFiles = totalFiles;
		update();
	}

	public Integer getWorkedFiles() {
		return workedFiles;
	}

	/**
	 * A null count counts as zero: null plus 3 stores 3, then plus 2 stores 5. The call goes
	 * through setWorkedFiles, so any override of it runs and update is called.
	 */
	public void workedFiles(int n) {		
		setWorkedFiles( (getWorkedFiles() == null ? 0 : getWorkedFiles()) + n);
	}

	/**
	 * Same accumulation for bytes, through setWorkedBytes.
	 */
	public void workedBytes(long n) {
		setWorkedBytes( (getWorkedBytes() == null ? 0 : getWorkedBytes()) + n);
	}

	public void setWorkedFiles(Integer workedFiles) {
		this.workedFiles = workedFiles;
		update();
	}

	public Long getTotalBytes() {
		return totalBytes;
	}

	public void setTotalBytes(Long totalBytes) {
		this.totalBytes = totalBytes;
		update();
	}

	public Long getWorkedBytes() {
		return workedBytes;
	}

	public void setWorkedBytes(Long workedBytes) {
		this.workedBytes = workedBytes;
		update();
	}

	public String getCurrentFile() {
		return currentFile;
	}

	public void setCurrentFile(String currentFile) {
		this.currentFile = currentFile;
		update();
	}

	public Long getCurrentFileTotalBytes() {
		return currentFileTotalBytes;
	}

	public void setCurrentFileTotalBytes(Long currentFileTotalBytes) {
		this.currentFileTotalBytes = currentFileTotalBytes;
		update();
	}

	public Long getCurrentFileWorkedBytes() {
		return currentFileWorkedBytes;
	}

	public void setCurrentFileWorkedBytes(Long currentFileWorkedBytes) {
		this.currentFileWorkedBytes = currentFileWorkedBytes;
		update();
	}

	public boolean isCanceled() {
		return canceled;
	}

	/**
	 * There is no way to clear canceled or done once set.
	 */
	public void setCanceled() {
		this.canceled = true;
		update();
	}

	public boolean isDone() {
		return isDone;
	}

	public void setDone() {
		this.isDone = true;
		update();
	}

	public String getCurrentTask() {
		return currentTask;
	}

	public void setCurrentTask(String currentTask) {
		// The text is logged before it is stored, including when it is null.
		LauncherLogger.getInstance(null).log(Level.INFO, currentTask);
		this.currentTask = currentTask;
		update();
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		LauncherLogger.getInstance(null).log(Level.INFO, message);
		this.message = message;
		update();
	}
	
	/**
	 * Called after each field is stored, so an override sees the new value through the getters.
	 */
	public void update() {
		
	}

	public Long getDownloadSpeed() {
		return downloadSpeed;
	}

	public void setDownloadSpeed(Long downloadSpeed) {
		this.downloadSpeed = downloadSpeed;
		update();
	}

	public boolean isPaused() {
		return paused;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
		update();
	}

	public boolean isCancelable() {
		return cancelable;
	}

	public void setCancelable(boolean cancelable) {
		this.cancelable = cancelable;
		update();
	}
	
	

}
