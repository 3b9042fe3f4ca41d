/*
 * Supplies server endpoints and web entry paths for the VoIP layer through a lazily created
 * singleton. Construction parses a six-line prefixed-key file under the app's files directory into
 * a Node. If that parse fails, it deletes the file and tries once more. The public getters return
 * fixed values, except the market entrance, which chooses between two pages using a stored
 * promotion end time.
 */
package com.daltedex.telecom.voip;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PrefUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class ServicePrefManager {

    private static final String API_SERVER_DEBUG = "203.0.113.10";
    private static final String WEB_SERVER_DEBUG = "203.0.113.10";
    private static final String PSTN_SERVER_DEBUG = "203.0.113.9";
    /**
     * Evaluated at class initialization, so WalkieTalkie.getContext() must already return a usable
     * context before this class is first touched.
     */
    private static final String PATH_BASE = WalkieTalkie.getContext().getFilesDir().getAbsolutePath();
    public static final String PATH_LOCAL = ServicePrefManager.PATH_BASE + "/service";
    static final String PATH_LOCAL_TMP = ServicePrefManager.PATH_LOCAL + "_tmp";

    /**
     * volatile, together with the second null check under the lock, makes other threads see a
     * fully constructed instance and ensures only one is created.
     */
    private static volatile ServicePrefManager sInstance = null;
    private Node mNode;

    public static ServicePrefManager getInst(){
        if(sInstance == null){
            synchronized (ServicePrefManager.class){
                if(sInstance == null){
                    sInstance = new ServicePrefManager();
                }
            }
        }
        return sInstance;
    }

    private ServicePrefManager() {
        final File file = new File(ServicePrefManager.PATH_LOCAL);
        if(!file.exists()) {
        }

        // createNode returns null for a missing file, unreadable I/O or a bad version line. The
        // file is then deleted and parsing is tried once more, so mNode can still end up null.
        Node node = createNode(file);
        if(node == null) {
            // The file is missing or corrupt
            file.delete();
            node = createNode(file);
        }

        mNode = node;
    }

    private static final String KEY_VERSION = "#ver.";
    private static final String KEY_API_SERVER = "api_server=";
    private static final String KEY_API_HOST = "api_host=";
    private static final String KEY_WEB_SERVER = "web_server=";
    private static final String KEY_PSTN_SERVER = "pstn_server=";
    private static final String KEY_VOIP_MODULE = "voip_module=";

    public String getApiDomain(){
        return API_SERVER_DEBUG;
    }
    public String getApiHost(){
        return null;
    }

    public String getWebDomain(){
        return "/";
    }

    public String getWebBase(){
        return "";
    }

    public String getWebMarketEntrance(){
        String vipBenefitCheckPromotionUrl = "vip.html?promotion=true";
        String vipBenefitCheckRegularUrl = "vip.html?promotion=false";

        long curTime = System.currentTimeMillis();
        // The stored value is an epoch time in milliseconds; the default of 0 means the current
        // time is never earlier, so the regular page is chosen.
        long timeStampKeyEndTimePromote = PrefUtil.getKeyLong("voip_benefit_end_time", 0L);

        // Because getWebBase returns "", this yields just "vip.html?promotion=true" while the
        // promotion is active and "vip.html?promotion=false" after it ends.
        if (curTime < timeStampKeyEndTimePromote){
            return getWebBase() + vipBenefitCheckPromotionUrl;
        }
        return getWebBase() + vipBenefitCheckRegularUrl;
    }

    public String getWebAccountEntrance(){
        return getWebBase() + "history.html";
    }


    public String getPSTNDomain(){
        return PSTN_SERVER_DEBUG;
    }

    /**
     * Lines must appear in a fixed order: version, api_server, api_host, web_server, pstn_server,
     * voip_module. A line with the wrong or missing prefix yields a null field rather than an
     * error. The one exception is the version line, whose failure aborts with a null result.
     */
    private Node createNode(File file) {
        BufferedReader reader = null;
        Node node = null;

        try {
            reader = new BufferedReader(new FileReader(file));

            // "#ver.3" parses to 3. A missing or malformed version line makes Integer.valueOf
            // throw NumberFormatException, which is caught and leaves node null.
            int version = Integer.valueOf(getValue(reader.readLine(), KEY_VERSION));
            String apiServer = getValue(reader.readLine(), KEY_API_SERVER);
            String apiHost = getValue(reader.readLine(), KEY_API_HOST);
            String webServer = getValue(reader.readLine(), KEY_WEB_SERVER);
            String pstnServer = getValue(reader.readLine(), KEY_PSTN_SERVER);
            String voipModule = getValue(reader.readLine(), KEY_VOIP_MODULE);

            node = new Node();
            node.version = version;
            node.apiServer = apiServer;
            node.apiHost = apiHost;
            node.webServer = webServer;
            node.pstnServer = pstnServer;
            node.voipModule = voipModule;
        } catch (NumberFormatException e) {
            TLog.printStackTrace(e);
        } catch (IOException e) {
            TLog.printStackTrace(e);
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    TLog.printStackTrace(e);
                }
            }
        }
        return node;
    }

    private String getValue(String line, String key) {
        String value = null;
        if (line != null) {
            int keyLen = key.length();
            if (line.startsWith(key) && line.length() > keyLen) {
                value = line.substring(keyLen);
            }
        }
        return value;
    }

    private static class Node {
        int version;
        String apiServer;
        String apiHost;
        String pstnServer;
        String voipModule;
        String webServer;
    }
}
