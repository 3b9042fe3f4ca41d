/* Stand-in for pjsua2's UaConfig: user agent settings; mainThreadOnly makes the engine call back from libHandleEvents. */
package org.pjsip.pjsua2;

public class UaConfig {
    boolean mainThreadOnly;
    int maxCalls = 4;
    SystemStatusRetriever systemStatusRetriever;
    int threadCnt = 1;
    String userAgent = "";

    public void setMainThreadOnly(boolean v) { mainThreadOnly = v; }
    public void setMaxCalls(int v) { maxCalls = v; }
    public void setSystemStatusRetriever(SystemStatusRetriever v) { systemStatusRetriever = v; }
    public void setThreadCnt(int v) { threadCnt = v; }
    public void setUserAgent(String v) { userAgent = v; }
}
