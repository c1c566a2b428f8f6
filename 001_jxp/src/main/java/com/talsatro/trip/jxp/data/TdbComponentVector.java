package com.talsatro.trip.jxp.data;

import java.util.Vector;

/**
 * The parts of a record. Any change to the list (adding, removing, replacing or
 * reordering parts) marks it as changed until {@link #setChanged(boolean)} resets it.
 */
class TdbComponentVector extends Vector<TdbComponent> {

	private static final long serialVersionUID = 1L;

	private boolean m_changed;
	private int m_mark;		// modCount when the flag was last set

	boolean isChanged() {
		return m_changed || modCount != m_mark;
	}

	void setChanged(boolean changed) {
		m_changed = changed;
		m_mark = modCount;
		if (! changed) {
			for (TdbComponent comp : this) {
				comp.clearOldPartName();
			}
		}
	}

	@Override
	public synchronized TdbComponent set(int index, TdbComponent comp) {
		m_changed = true;
		return super.set(index, comp);
	}

	@Override
	public synchronized void setElementAt(TdbComponent comp, int index) {
		m_changed = true;
		super.setElementAt(comp, index);
	}
}
