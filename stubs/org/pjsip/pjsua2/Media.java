/* Stand-in for pjsua2's Media: a media port of the conference bridge. */
package org.pjsip.pjsua2;

public class Media {
}
