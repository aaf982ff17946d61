/*
 * Limits how often progress changes reach the subclass's updateOverride. A change to task,
 * message, file, file counts, totals, cancel, done, pause or cancelable sets needUpdate, and the
 * next update call then runs updateOverride at once. Changes to byte counts, current-file bytes
 * and download speed do not set the flag. Their update calls run updateOverride only once at least
 * mininumUpdateDelay milliseconds have passed since the last timed run.
 */
package ca.ralvivio.launcher.util;

public abstract class RelaxSyncProgressMonitor extends SyncProgressMonitor {

	/**
	 * Minimum time in milliseconds between runs that are triggered only by elapsed time.
	 */
	private long mininumUpdateDelay = 500;
	private long lastUpdateTime;
	private boolean needUpdate;
	
	public RelaxSyncProgressMonitor() {
		super();
		this.lastUpdateTime = System.currentTimeMillis();
		this.needUpdate = false;
	}
	
	@Override
	public final void update() {
		// A forced run does not move lastUpdateTime, so it does not delay the next timed run.
		if (this.needUpdate) {
			updateOverride();
			sleep();
		} else {			
			long now = System.currentTimeMillis();
			// For example, with lastUpdateTime at 1000, a call at 1400 is skipped and a call at
			// 1500 runs and sets lastUpdateTime to 1500.
			if ( (now - lastUpdateTime) >= mininumUpdateDelay ) {
				lastUpdateTime = now;
				updateOverride();
				sleep();
			}
		}
		// The flag is cleared even when a call was skipped. It can only be set there by a flagging
		// setter, and that setter's own update call runs first.
		this.needUpdate = false;
	}
	
	private void sleep() {
	}

	public abstract void updateOverride();
	
	/**
	 * The flag must be set before calling super, because the parent setter calls update, which
	 * reads it.
	 */
	@Override
	public void setTotalFiles(Integer totalFiles) {
		this.needUpdate = true;
		super.setTotalFiles(totalFiles);
	}

	@Override
	public void workedFiles(int n) {
		this.needUpdate = true;
		super.workedFiles(n);
	}


	/**
	 * workedBytes reaches setWorkedBytes, which sets no flag, so byte progress is throttled by
	 * time only.
	 */
	@Override
	public void workedBytes(long n) {
		super.workedBytes(n);
	}


	@Override
	public void setWorkedFiles(Integer workedFiles) {
		this.needUpdate = true;
		super.setWorkedFiles(workedFiles);
	}


	@Override
	public void setTotalBytes(Long totalBytes) {
		this.needUpdate = true;
		super.setTotalBytes(totalBytes);
	}


	@Override
	public void setWorkedBytes(Long workedBytes) {
		super.setWorkedBytes(workedBytes);
	}

	@Override
	public void setCurrentFile(String currentFile) {
		this.needUpdate = true;
		super.setCurrentFile(currentFile);
	}


	@Override
	public void setCurrentFileTotalBytes(Long currentFileTotalBytes) {
		super.setCurrentFileTotalBytes(currentFileTotalBytes);
	}


	@Override
	public void setCurrentFileWorkedBytes(Long currentFileWorkedBytes) {
		super.setCurrentFileWorkedBytes(currentFileWorkedBytes);
	}


	@Override
	public void setCanceled() {
		this.needUpdate = true;
		super.setCanceled();
	}


	@Override
	public void setDone() {
		this.needUpdate = true;
		super.setDone();
	}


	@Override
	public void setCurrentTask(String currentTask) {
		this.needUpdate = true;
		super.setCurrentTask(currentTask);
	}


	@Override
	public void setMessage(String message) {
		this.needUpdate = true;
		super.setMessage(message);
	}


	@Override
	public void setDownloadSpeed(Long downloadSpeed) {
		super.setDownloadSpeed(downloadSpeed);
	}


	@Override
	public void setPaused(boolean paused) {
		this.needUpdate = true;
		super.setPaused(paused);
	}
	
	@Override
	public void setCancelable(boolean cancelable) {
		this.needUpdate = true;
		super.setCancelable(cancelable);
	}
	

	
	
}
