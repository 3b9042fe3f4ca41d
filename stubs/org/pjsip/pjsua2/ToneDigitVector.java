/* Stand-in for pjsua2's ToneDigitVector (SWIG std::vector of ToneDigit): a plain list, see Vec. */
package org.pjsip.pjsua2;

public class ToneDigitVector extends Vec<ToneDigit> {
}
