/* Stand-in for pjsua2's OnStreamDestroyedParam (the product's own): the call's media stream is gone. */
package org.pjsip.pjsua2;

public class OnStreamDestroyedParam {
}
