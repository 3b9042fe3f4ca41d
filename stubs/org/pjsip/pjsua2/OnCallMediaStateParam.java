/* Stand-in for pjsua2's OnCallMediaStateParam: the call's media changed (see CallInfo.getMedia()). */
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {
}
