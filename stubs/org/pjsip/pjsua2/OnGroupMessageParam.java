/* Stand-in for pjsua2's OnGroupMessageParam (the product's own): a group message (not raised by the stand-in). */
package org.pjsip.pjsua2;

public class OnGroupMessageParam {
}
