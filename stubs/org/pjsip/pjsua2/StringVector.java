/* Stand-in for pjsua2's StringVector (SWIG std::vector of String): a plain list, see Vec. */
package org.pjsip.pjsua2;

public class StringVector extends Vec<String> {
}
