/*
 * A List that forwards every List operation to a private ArrayList while extending
 * TdbMessageProvider, whose constructor needs a session and an interface type. The copy
 * constructor takes the session from the source list, asks that session for its type, and then
 * copies the source's elements. Equality and hash code depend only on the elements, so the session
 * plays no part in either.
 */
package com.talsatro.trip.jxp;

import com.talsatro.trip.jxp.session.TdbInterfaceType;
import com.talsatro.trip.jxp.session.TdbSession;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public class TdbMessageProvidingList<E>
extends TdbMessageProvider
implements List<E>
{
    /**
     * Backing store for every List method; each override passes straight through, so ArrayList's
     * index bounds checks and acceptance of null elements apply unchanged.
     */
    private List<E> m_data;

    public TdbMessageProvidingList(TdbSession session, TdbInterfaceType type)
    throws TdbException
    {
        super(session, type);
        m_data = new ArrayList<E>();
    }

    public TdbMessageProvidingList(TdbMessageProvidingList<E> r)
    throws TdbException
    {
        // The type comes from the source's session, not from any field of the source list itself.
        super(r.getSession(), r.getSession().getSessionType());
        m_data = new ArrayList<E>();
        // Shallow copy: the element objects are shared with r, but later structural changes to
        // either list do not affect the other.
        addAll(r);
    }

    @Override
    public boolean add(E o) {
        return m_data.add(o);
    }

    @Override
    public void add(int index, E o) {
        m_data.add(index, o);
    }

    @Override
    public boolean addAll(Collection<? extends E> c) {
        return m_data.addAll(c);
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> c) {
        return m_data.addAll(index, c);
    }

    @Override
    public void clear() {
        m_data.clear();
    }

    @Override
    public boolean contains(Object o) {
        return m_data.contains(o);
    }

    @Override
    public boolean containsAll(Collection<?> c) {
        return m_data.containsAll(c);
    }

    @Override
    public E get(int index) {
        return m_data.get(index);
    }

    @Override
    public int indexOf(Object o) {
        return m_data.indexOf(o);
    }

    @Override
    public boolean isEmpty() {
        return m_data.isEmpty();
    }

    @Override
    public Iterator<E> iterator() {
        return m_data.iterator();
    }

    @Override
    public int lastIndexOf(Object o) {
        return m_data.lastIndexOf(o);
    }

    @Override
    public ListIterator<E> listIterator() {
        return m_data.listIterator();
    }

    @Override
    public ListIterator<E> listIterator(int index) {
        return m_data.listIterator(index);
    }

    @Override
    public boolean remove(Object o) {
        return m_data.remove(o);
    }

    @Override
    public E remove(int index) {
        return m_data.remove(index);
    }

    @Override
    public boolean removeAll(Collection<?> c) {
        return m_data.removeAll(c);
    }

    @Override
    public boolean retainAll(Collection<?> c) {
        return m_data.retainAll(c);
    }

    @Override
    public E set(int index, E element) {
        return m_data.set(index, element);
    }

    @Override
    public int size() {
        return m_data.size();
    }

    @Override
    public List<E> subList(int fromIndex, int toIndex) {
        // The view is backed by m_data, so changes made through it also change this list.
        return m_data.subList(fromIndex, toIndex);
    }

    @Override
    public Object[] toArray()
    {
        return m_data.toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        return m_data.toArray(array);
    }

    @Override
    public boolean equals(Object o) {
        // Equal to any List holding equal elements in the same order, including a plain ArrayList.
        return o == this || m_data.equals(o);
    }

    @Override
    public int hashCode() {
        // Uses ArrayList's element-based hash, which keeps hashCode consistent with equals.
        return m_data.hashCode();
    }
}
