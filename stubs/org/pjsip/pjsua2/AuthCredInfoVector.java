/* Stand-in for pjsua2's AuthCredInfoVector (SWIG std::vector of AuthCredInfo): a plain list, see Vec. */
package org.pjsip.pjsua2;

public class AuthCredInfoVector extends Vec<AuthCredInfo> {
}
