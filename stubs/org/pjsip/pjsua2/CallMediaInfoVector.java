/* Stand-in for pjsua2's CallMediaInfoVector (SWIG std::vector of CallMediaInfo): a plain list, see Vec. */
package org.pjsip.pjsua2;

public class CallMediaInfoVector extends Vec<CallMediaInfo> {
}
