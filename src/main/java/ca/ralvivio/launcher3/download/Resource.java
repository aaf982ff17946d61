package ca.ralvivio.launcher3.download;

import java.io.File;

/**
 * One file of a version: its path relative to the version root, its md5 and length, and the local
 * file once it is known. Two resources are equal when path, md5 and length are, whatever their
 * local file, so an installed file and its index entry are the same resource.
 */
public class Resource implements Comparable<Resource> {
	private String path;
	private String md5;
	private long length;
	private File file;

	public Resource() {
	}

	public Resource(String path) {
		this.path = path;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public long getLength() {
		return length;
	}

	public void setLength(long length) {
		this.length = length;
	}

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	@Override
	public int compareTo(Resource o) {
		if (path == null) {
			return o.path == null ? 0 : -1;
		}
		return o.path == null ? 1 : path.compareTo(o.path);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof Resource)) {
			return false;
		}
		Resource r = (Resource) obj;
		return length == r.length && (path == null ? r.path == null : path.equals(r.path))
				&& (md5 == null ? r.md5 == null : md5.equals(r.md5));
	}

	@Override
	public int hashCode() {
		return (path == null ? 0 : path.hashCode()) * 31 + (int) length;
	}

	@Override
	public String toString() {
		return "Resource [path=" + path + ", md5=" + md5 + ", length=" + length + "]";
	}

}
