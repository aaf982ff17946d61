/*
 * Gathers text items into a list and joins them with a fixed separator when toString is called.
 * Strings are added as given, Class objects by their simple name, and any other object by its
 * toString value. Null or whitespace-only items are always skipped. Two fluent switches set before
 * adding change what is stored: setNoDuplicate skips items already in the list, and setTrim stores
 * each item trimmed.
 */
package ca.ralvivio.launcher.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class JoinList {
	
	private final ArrayList<String> list;
	private final String sep;
	private int sizeHint;
	private boolean noDuplicate;
	private boolean trim;
	
	/**
	 * A null collection gives an empty list. Each element goes through the same filtering as the
	 * add methods.
	 */
	public JoinList(String sep, Collection<?> c) {
		this(sep, c == null ? 0 : c.size());
		if (c != null) {
			for(Object e : c) {
				genericAdd(e);
			}
		}
	}

	/**
	 * Passing a null array throws NullPointerException at items.length.
	 */
	public JoinList(String sep, Object ...items) {
		this(sep, items.length);
		addArray(items);
	}
	
	public JoinList(String sep) {
		if (sep == null) {
			throw new NullPointerException("sep");
		}
		this.sep = sep;
		this.list = new ArrayList<>();
		this.sizeHint = -1;
	}
	public JoinList(String sep, int size) {
		if (sep == null) {
			throw new NullPointerException("sep");
		}
		this.sep = sep;
		this.list = new ArrayList<>(size);
		this.sizeHint = -1;
	}

	public JoinList setNoDuplicate(boolean b) {
		this.noDuplicate = b;
		return this;
	}
	public JoinList setTrim(boolean b) {
		this.trim = b;
		return this;
	}
	
	/**
	 * Returns false for null or whitespace-only input and, with noDuplicate on, for a string equal
	 * to one already stored. The duplicate check looks at s as given, before any prefix is added
	 * or trimming is applied.
	 */
	private boolean evaluate(String s) {
		if (isBlank(s)) {
			return false;
		} else if (this.noDuplicate && list.contains(s)) {
			return false;
		}
		return true;
	}

	private static boolean isBlank(String s) {
		return s == null || s.trim().length() == 0;
	}
	
	public JoinList addUpperCase(String s) {
		if (s != null) {
			add(s.toUpperCase());
		}
		return this;
	}
	
	/**
	 * The blank and duplicate checks apply to s alone, so a blank s adds nothing even when prefix
	 * is not blank.
	 */
	public JoinList add(String prefix, String s) {
		if (evaluate(s)) {
			internAdd(prefix + s);
		}
		return this;
	}
	
	public JoinList add(String s) {
		if (evaluate(s)) {
			internAdd(s);
		}
		return this;
	}
	
	public JoinList add(Class<?> c) {
		if (c != null) {
			return add(c.getSimpleName());
		}
		return this;
	}
	
	public JoinList addArray(Object ...items) {
		for(Object o : items) {
			genericAdd(o);
		}
		return this;
	}

	private void genericAdd(Object object) {
		if (object instanceof String) {
			add((String)object);
		} else if (object instanceof Class) {
			add((Class)object);
		} else {
			// A null element becomes a null string, which evaluate rejects, so nulls never reach
			// the list.
			add(object == null ? null : object.toString());
		}
	}
	
	/**
	 * Any stored item invalidates the cached length in sizeHint.
	 */
	private boolean internAdd(String s) {
		this.sizeHint = -1;
		if (this.trim) {
			return this.list.add(s.trim());
		} else {
			return this.list.add(s);
		}
		
	}

	public String toString() {
		computeSizeHint();
		return join(this.list, this.sep);
	}
	
	/**
	 * An empty list yields "[]" rather than an empty string. For items "a" and "b" with separator
	 * ", " the result is "a, b", with no separator after the last item.
	 */
	private static String join(Collection<?> col, String sep) {
		if (sep == null) {
			throw new NullPointerException("sep");
		}
		if (col == null) {
			return "null";
		} else if (col.isEmpty()) {
			return "[]";
		}
		StringBuilder b = new StringBuilder(col.size() * sep.length());
		for(Iterator<?> iterator = col.iterator(); iterator.hasNext(); ) {
			b
				.append(iterator.next())
				;
			if (iterator.hasNext()) {
				b.append(sep);
			}
		}
		return b.toString();
	}	

	/**
	 * The cached total is the separator length times the item count, minus one when non-zero, plus
	 * every item's length.
	 */
	private void computeSizeHint() {
		if (this.sizeHint == -1) {
			this.sizeHint = this.sep.length() * this.list.size();
			if (this.sizeHint != 0) {
				this.sizeHint--;
			}
			
			for(String s : this.list) {
				this.sizeHint += s.length();
			}
		}
	}


}
