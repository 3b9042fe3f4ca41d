/* Stand-in for pjsua2's StringMap (SWIG std::map<string,string>): header names to values, iterable by name. */
package org.pjsip.pjsua2;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class StringMap implements Iterable<String> {
    final Map<String, String> map = new LinkedHashMap<>();

    public boolean empty() { return map.isEmpty(); }
    public long size() { return map.size(); }
    public String get(String key) { return map.get(key); }
    @Override public Iterator<String> iterator() { return map.keySet().iterator(); }
}
