/*
 * Declares a progress contract: total and completed work units, a task name, and done and canceled
 * flags to set and poll.
 */
package ca.ralvivio.launcher.util;

public interface IProgressMonitor {

	public abstract int getTotalWork();

	public abstract void worked(int n);

	public abstract int getWorked();

	public abstract void setDone();

	public abstract boolean isDone();

	public abstract boolean isCanceled();

	public abstract void setCanceled();

	public abstract void setTaskname(String taskname);

	public abstract String getTaskname();

}
