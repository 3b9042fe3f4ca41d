/*
 * Stand-in for org.pjsip.pjsua2, the SWIG (Java) binding of the pjsip SIP and media engine with this product's
 * own additions (talk floor, group info, baker notices, offline voice, RTP to a group). The real one is a native
 * library (libpjsua2.so) talking to the product's SIP servers; neither is available here.
 *
 * This package holds only the classes and members that src/main/java uses, plus SipStandIn (the in-process
 * engine thread and SIP server) and SipPeer (how other stand-ins join groups and calls). Objects the app
 * subclasses (Endpoint, Account, Call, LogWriter, SystemStatusRetriever, SWIGTYPE_p_void) are called back as
 * the engine would: from the engine thread, or with UaConfig.mainThreadOnly from Endpoint.libHandleEvents.
 */
package org.pjsip.pjsua2;
