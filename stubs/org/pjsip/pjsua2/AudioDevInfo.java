/* Stand-in for pjsua2's AudioDevInfo: one sound device. */
package org.pjsip.pjsua2;

public class AudioDevInfo {
    String name = "";
    String driver = "";
    long inputCount;
    long outputCount;

    public String getName() { return name; }
    public String getDriver() { return driver; }
    public long getInputCount() { return inputCount; }
    public long getOutputCount() { return outputCount; }
}
