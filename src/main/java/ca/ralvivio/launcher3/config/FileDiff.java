/*
 * Compares a server file list, with a relative path, an MD5 and a size per row, against the files
 * under the local install folder, and tags each entry with a status. The constructor builds one
 * NOTCHECKED entry per row. doTheDiff must run next: it marks each entry OKI, TO_UPDATE or
 * DOWNLOAD, and adds a TO_DELETED entry for each unmatched local file that mustNotBeDeleted does
 * not protect. The getters then filter the entries by status.
 */
package ca.ralvivio.launcher3.config;

import ca.ralvivio.launcher.util.Util;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Compares the file list given by the server with the local files.
 *
 */
public class FileDiff {

	private enum FileWrapStatus{
		NOTCHECKED,
		DOWNLOAD,
		TO_UPDATE,
		TO_DELETED,
		OKI,
	}
	
	/**
	 * Entries added for deletion have only localFile and status set, so relPath and targetMd5 stay
	 * null.
	 */
	public class FileWrap{
		public String relPath;
		public File localFile;
		public long targetSize;
		public String targetMd5;
		public String localMd5;
		public FileWrapStatus status = FileWrapStatus.NOTCHECKED;
	}

	/**
	 * Root path of the comparaison folder (can be null)
	 */
	private String subPath;
	/**
	 * Path relative to the install folder used as base of the relative
	 * file paths (can be null)
	 */
	private String ajustPath;
	
	private List<String> mustNotBeDeleted;
	private List<FileWrap> files;

	/**
	 * Each row needs at least three elements, with a size that parses as a long, or indexing or
	 * parsing throws. Backslashes become slashes so the paths match the local form built in
	 * doTheDiff.
	 */
	public FileDiff(String ajustPath, String subPath, String[][] filesSubPathMd5Size, List<String> mustNotBeDeleted) {
		this.ajustPath = ajustPath;
		this.subPath = subPath;
		files = new ArrayList<>();
		
		this.mustNotBeDeleted = mustNotBeDeleted;
		if(this.mustNotBeDeleted == null) this.mustNotBeDeleted = new ArrayList<>();

		for(String[] row : filesSubPathMd5Size){
			FileWrap fw = new FileWrap();
			fw.relPath = row[0].replace("\\", "/");
			fw.targetMd5 = row[1];
			fw.targetSize = Long.valueOf(row[2]);
			files.add(fw);
		}
	}

	public void doTheDiff() throws Exception {
		LauncherLogger log = LauncherLogger.getInstance();
		log.log("Do the diff...");

		// Paths are taken relative to localBaseFolder, but only localBaseSubFolder is scanned. For
		// example, ajustPath "mods" and subPath "cfg" scan install/mods/cfg, and matching relPath
		// values look like "cfg/a.txt".
		File localBaseFolder = ( ajustPath == null ) ? Config.config.installFolder : new File(Config.config.installFolder, ajustPath);
		File localBaseSubFolder = ( subPath == null ) ? localBaseFolder : new File(localBaseFolder, subPath);

		List<File> localFiles = Util.listFilesFromDirectoryRecursive(localBaseSubFolder);
		
		log.log(" Check to the diff of "+localFiles.size()+" files...");
		for(FileWrap fw : files){
			File lf = null;
			int i = 0;
			for(i=0; i< localFiles.size(); i++){
				File f = localFiles.get(i);
				String locPath = f.getAbsolutePath().substring(localBaseFolder.getAbsolutePath().length()+1).replace("\\", "/");
				String distPath = fw.relPath;

				if(locPath.equals(distPath)){
					lf = f;
					break;
				}
			}
			log.log("  -Distant file:"+fw.relPath+" / local file: "+lf);
			if(lf != null){
				//found possible
				fw.localFile = lf;
				String md5 = Util.computeMd5(fw.localFile);
				if(md5.equals(fw.targetMd5)){
					fw.status = FileWrapStatus.OKI;
				}else{
					log.log("   * MD5 dif: "+fw.localFile.getName());
					fw.status = FileWrapStatus.TO_UPDATE;
				}
				String lo = "   *Removing "+i+", "+fw.status+", "+lf.getName()+". List size "+localFiles.size()+" to ";
				// Removing the match leaves only unmatched local files in localFiles, and these
				// later become deletion candidates. Index i still points at the match because the
				// loop broke there.
				localFiles.remove(i);
				lo += localFiles.size();
				log.log(lo);
			}else{
				//not found
				log.log("   * Missing file: "+fw.relPath);
				File target = new File(localBaseFolder, fw.relPath);
				// Canonical paths resolve "..", so a relPath such as "../x" that escapes the base
				// folder stops the whole diff with an exception.
				if(!isInsideFolder(localBaseFolder, target)){
					throw new Exception("File path outside of the install folder: "+fw.relPath);
				}
				fw.status = FileWrapStatus.DOWNLOAD;
				fw.localFile = target;
			}
		}
		
		
		log.log("   -Filter files to delete");
		boolean mustBeSkipped;
		for(File f : localFiles){
			mustBeSkipped=false;
			for(String s : mustNotBeDeleted){
				// A file is kept if its name starts with an entry, ignoring case, or if its
				// absolute path starts with that entry resolved under the scanned subfolder.
				if(f.getName()!=null && ( f.getName().toLowerCase().startsWith(s.toLowerCase()) 
						               || f.getAbsolutePath().toLowerCase().startsWith(new File(localBaseSubFolder, s).getAbsolutePath().toLowerCase()))){
					mustBeSkipped=true;
					break;
				}
			}

			if(!mustBeSkipped){
				log.log("   * File to delete: "+f);
				FileWrap fw = new FileWrap();
				fw.localFile = f;
				fw.status = FileWrapStatus.TO_DELETED;
				files.add(fw);
			}else{
				
				log.log("   * File skip deleting: "+f);
			}
		}
	}

	private static boolean isInsideFolder(File base, File f) throws IOException {
		return f.getCanonicalFile().toPath().startsWith(base.getCanonicalFile().toPath());
	}

	public List<FileWrap> getToDeleteFiles() {
		return getFileByStatus(FileWrapStatus.TO_DELETED);
	}

	public List<FileWrap> getToUpdateFiles() {
		return getFileByStatus(FileWrapStatus.TO_UPDATE);
	}
	
	public List<FileWrap> getToDownloadFiles() {
		return getFileByStatus(FileWrapStatus.DOWNLOAD);
	}

	public List<FileWrap> getOkiFile(){
		return getFileByStatus(FileWrapStatus.OKI);
	}

	/**
	 * Builds a new list on each call, in the order of files: server entries first, then deletions.
	 */
	public List<FileWrap> getFileByStatus(FileWrapStatus status){
		List<FileWrap> list = new ArrayList<>();
		for(FileWrap fw : files){
			if(status.equals(fw.status)){
				list.add(fw);
			}
		}
		
		return list;
	}
	
	@Override
	public String toString() {
		return "DiffFile [toDownload=" + getToDownloadFiles().size() + ", toUpdate=" + getToUpdateFiles().size()
				+ ", toDelete=" + getToDeleteFiles().size() + ", oki=" + getOkiFile().size() + "]";
	}
	
}
