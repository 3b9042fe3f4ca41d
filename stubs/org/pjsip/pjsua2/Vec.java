/* Stand-in only: the common body of the SWIG std::vector classes of pjsua2 (the ...Vector classes). */
package org.pjsip.pjsua2;

import java.util.ArrayList;

abstract class Vec<T> {
    final ArrayList<T> items = new ArrayList<>();

    public void add(T x) { items.add(x); }
    public T get(int i) { return items.get(i); }
    public long size() { return items.size(); }
    public boolean isEmpty() { return items.isEmpty(); }
    public void clear() { items.clear(); }
}
