/* Stand-in for pjsua2's VideoDevInfoVector (SWIG std::vector of VideoDevInfo): a plain list, see Vec. */
package org.pjsip.pjsua2;

public class VideoDevInfoVector extends Vec<VideoDevInfo> {
}
