/* Stand-in for pjsua2's SipHeaderVector (SWIG std::vector of SipHeader): a plain list, see Vec. */
package org.pjsip.pjsua2;

public class SipHeaderVector extends Vec<SipHeader> {
}
