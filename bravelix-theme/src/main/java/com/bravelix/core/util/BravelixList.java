package com.bravelix.core.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

/**
 * A list with the lookups the code asks of it: the first and last item, an item's neighbours,
 * the items after or before it, its position counted from 1, and the items joined as text.
 */
@SuppressWarnings({ "rawtypes", "unchecked", "serial" })
public class BravelixList extends ArrayList {

	public BravelixList() {
	}

	public BravelixList(Collection items) {
		super(items);
	}

	public BravelixList(Object[] items) {
		super(Arrays.asList(items));
	}

	/** The items' texts joined with single spaces. */
	public String join() {
		return join(" ");
	}

	public String join(String separator) {
		StringBuilder buffer = new StringBuilder();
		for (Object item : this) {
			if (buffer.length() > 0) buffer.append(separator);
			buffer.append(item);
		}
		return buffer.toString();
	}

	/** The first item, or null when the list is empty. */
	public Object first() {
		return isEmpty() ? null : get(0);
	}

	/** The last item, or null when the list is empty. */
	public Object last() {
		return isEmpty() ? null : get(size() - 1);
	}

	/** The item that follows the given one, or null when it is the last or not in the list. */
	public Object after(Object item) {
		int index = indexOf(item);
		return index < 0 || index == size() - 1 ? null : get(index + 1);
	}

	/** The item that comes before the given one, or null when it is the first or not in the list. */
	public Object before(Object item) {
		int index = indexOf(item);
		return index <= 0 ? null : get(index - 1);
	}

	/**
	 * The items after the given one, as a new list. An item that is not in the list (null among
	 * them) stands before the first, so all items follow it.
	 */
	public BravelixList objectsAfter(Object item) {
		return new BravelixList(subList(indexOf(item) + 1, size()));
	}

	/** The items before the given one, as a new list; none when it is not in the list. */
	public BravelixList objectsBefore(Object item) {
		return new BravelixList(subList(0, Math.max(indexOf(item), 0)));
	}

	/** The item's position counted from 1; 0 when it is not in the list. */
	public int position(Object item) {
		return indexOf(item) + 1;
	}

	public boolean isLast(Object item) {
		return !isEmpty() && lastIndexOf(item) == size() - 1;
	}
}
