/* Stand-in for pjsua2's CodecInfoVector (SWIG std::vector of CodecInfo): a plain list, see Vec. */
package org.pjsip.pjsua2;

public class CodecInfoVector extends Vec<CodecInfo> {
}
