/* Stand-in for pjsua2's OnTalkPromptParam (the product's own): talk prompt (not raised by the stand-in). */
package org.pjsip.pjsua2;

public class OnTalkPromptParam {
}
