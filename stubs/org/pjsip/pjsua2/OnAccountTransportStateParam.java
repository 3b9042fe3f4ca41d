/* Stand-in for pjsua2's OnAccountTransportStateParam: transport change of an account. */
package org.pjsip.pjsua2;

public class OnAccountTransportStateParam {
}
