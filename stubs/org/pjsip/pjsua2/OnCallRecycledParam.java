/* Stand-in for pjsua2's OnCallRecycledParam (the product's own): the call id was freed, the object may go. */
package org.pjsip.pjsua2;

public class OnCallRecycledParam {
}
