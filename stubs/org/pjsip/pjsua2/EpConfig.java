/* Stand-in for pjsua2's EpConfig: what Endpoint.libInit takes. */
package org.pjsip.pjsua2;

public class EpConfig {
    LogConfig logConfig = new LogConfig();
    MediaConfig medConfig = new MediaConfig();
    UaConfig uaConfig = new UaConfig();

    public LogConfig getLogConfig() { return logConfig; }
    public MediaConfig getMedConfig() { return medConfig; }
    public UaConfig getUaConfig() { return uaConfig; }

    /**
     * No-op; SWIG's delete frees the native object.
     */
    public void delete() {
    }
}
