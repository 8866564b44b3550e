package ralrarex.android.util;

import java.util.NoSuchElementException;

/**
 * A growable list of objects in the manner of java.util.Vector, without locking. The backing
 * array and the element count are public for fast loops: elements[0..size-1] are the contents
 * and the slots after them are null.
 */
public class FastVector
{
	public Object[] elements;
	public int size;

	public FastVector()
	{
		elements = new Object[10];
	}

	public int size()
	{
		return size;
	}

	public Object elementAt(int index)
	{
		if (index >= size)
			throw new ArrayIndexOutOfBoundsException(index + " >= " + size);
		return elements[index];
	}

	public Object get(int index)
	{
		return elementAt(index);
	}

	public Object firstElement()
	{
		if (size == 0)
			throw new NoSuchElementException();
		return elements[0];
	}

	public Object lastElement()
	{
		if (size == 0)
			throw new NoSuchElementException();
		return elements[size - 1];
	}

	public int indexOf(Object o)
	{
		for (int i = 0; i < size; i++)
		{
			if (o == null ? elements[i] == null : o.equals(elements[i]))
				return i;
		}
		return -1;
	}

	public boolean contains(Object o)
	{
		return indexOf(o) != -1;
	}

	public void addElement(Object o)
	{
		insertElementAt(o, size);
	}

	public void add(Object o)
	{
		addElement(o);
	}

	public void insertElementAt(Object o, int index)
	{
		if (index < 0 || index > size)
			throw new ArrayIndexOutOfBoundsException(index + " > " + size);
		if (size == elements.length)
		{
			Object[] grown = new Object[Math.max(10, size * 2)];
			System.arraycopy(elements, 0, grown, 0, size);
			elements = grown;
		}
		System.arraycopy(elements, index, elements, index + 1, size - index);
		elements[index] = o;
		size++;
	}

	public void removeElementAt(int index)
	{
		if (index < 0 || index >= size)
			throw new ArrayIndexOutOfBoundsException(index + " >= " + size);
		System.arraycopy(elements, index + 1, elements, index, size - index - 1);
		elements[--size] = null;
	}

	/** Removes the first occurrence of o; false when it is not in the list. */
	public boolean removeElement(Object o)
	{
		int i = indexOf(o);
		if (i == -1)
			return false;
		removeElementAt(i);
		return true;
	}

	public boolean remove(Object o)
	{
		return removeElement(o);
	}

	public void removeAllElements()
	{
		for (int i = 0; i < size; i++)
			elements[i] = null;
		size = 0;
	}
}
