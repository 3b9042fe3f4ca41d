/* Stand-in for pjsua2's AudioDevInfoVector (SWIG std::vector of AudioDevInfo): a plain list, see Vec. */
package org.pjsip.pjsua2;

public class AudioDevInfoVector extends Vec<AudioDevInfo> {
}
