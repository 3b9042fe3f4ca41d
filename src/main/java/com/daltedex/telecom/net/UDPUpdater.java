/*
 * Downloads a JSON control document over HTTP and hands it to a list of parsers. The one parser
 * registered reads a versioned list of UDP edge endpoints and passes it to MicroCallManager when
 * the remote version is newer than the one stored in preferences. updateUDPList performs a
 * blocking GET, joins the body lines and builds one JSONObject, which every parser receives in
 * registration order. Failures at each stage are logged and swallowed, so the caller gets neither
 * a result nor an exception.
 */
package com.daltedex.telecom.net;

import com.daltedex.telecom.MicroCallManager;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PrefUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UDPUpdater {
    private static final String URL_KEY = "http://dialer.cdn.voipservice.example/android/default/control/udp_list.json";
    private static final String TAG = "UDPUpdater";
    /**
     * Socket read timeout in milliseconds. Only the SO timeout is set, so connection setup keeps
     * the client's default.
     */
    private static final int HTTP_TIMEOUT = 1000;
    /**
     * Filled in the constructor; every parser receives the same parsed object.
     */
    private ArrayList<JSONParser> mParsers = new ArrayList<JSONParser>();
    
    /**
     * Base for handlers that each read their own keys from the shared top-level object. A
     * JSONException thrown here is logged by dispatchParseObject and does not stop the remaining
     * parsers.
     */
    private abstract class JSONParser {
        public abstract void  parseJsonObject(JSONObject json) throws JSONException;
    }
    
    private class EdgeListParser extends JSONParser{
        @Override
        public void parseJsonObject(JSONObject json) throws JSONException {
            int netVersion = json.getInt("voip_edge_version");
            int localVersion = PrefUtil.getKeyInt("voip_current_edgelist_version", 0);
            TLog.i("EdgeListParser", "netVersion:"+netVersion+"   localVersion:"+localVersion);
            // Equal versions count as current, e.g. remote 5 with stored 5 skips the list
            // entirely; only a strictly larger remote version is applied.
            if(netVersion <= localVersion){
                TLog.i("EdgeListParser", "voip edge is newest!");
            }else{
                // The version is saved before the entries are read, so a later run with the same
                // remote version skips parsing even if none of these entries produced an item.
                PrefUtil.setKey("voip_current_edgelist_version", netVersion);
                //resolving edge object
                JSONArray edge_list = json.getJSONArray("voip_edge_list");
                Vector<EDGEItem> list = new Vector<EDGEItem>();
                for(int i=0;i<edge_list.length();i++){
                    // Each entry is parsed on its own, so a missing port, address or group drops
                    // just that entry, e.g. three entries with the second malformed give a list of
                    // two.
                    try{
                        JSONObject json_item = edge_list.getJSONObject(i);
                        int port = json_item.getInt("port");
                        String address = json_item.getString("address");
                        int group = json_item.getInt("group");
                        list.add(new EDGEItem(address,port,group));
                    }catch(Exception e){
                        TLog.printStackTrace(e);
                    }
                }
                // An empty result leaves the manager's current edge items untouched.
                if(list.size() > 0)
                    MicroCallManager.setEdgeItems(list);
            }
        }
    }
    
    public UDPUpdater(){
        mParsers.add(new EdgeListParser());
    }
    
    private void dispatchParseObject(JSONObject json){
        if(json == null || mParsers == null || mParsers.size() <= 0)
            return;
        for(JSONParser parser : mParsers){
            try {
                parser.parseJsonObject(json);
            } catch (JSONException e) {
                TLog.printStackTrace(e);
            }
        }
    }
    
    private void parseJson(String content){
        try {
            // A body that is not a single JSON object fails here, and nothing is dispatched.
            JSONObject json = new JSONObject(content);
            dispatchParseObject(json);
        } catch (JSONException e) {
            TLog.printStackTrace(e);
        }
        
    }
    
    public void updateUDPList(){

        HttpClient client = null;
        TLog.d(TAG,"udplist update url %s", URL_KEY);

        BasicHttpParams params = new BasicHttpParams();
        HttpConnectionParams.setSoTimeout(params, HTTP_TIMEOUT);

        client = new DefaultHttpClient(params);

        HttpGet getRequest = new HttpGet(URL_KEY);

        // SocketTimeoutException and UnknownHostException are caught before IOException, their
        // superclass, so they are logged without a stack trace.
        try {
            HttpResponse resp = client.execute(getRequest);
            final int statusCode = resp.getStatusLine().getStatusCode();
            // Any 4xx or 5xx status is turned into a ClientProtocolException so it takes the same
            // catch path as protocol errors; 2xx and 3xx fall through to reading the body.
            if (statusCode >= HttpStatus.SC_BAD_REQUEST) {
                throw new ClientProtocolException();
            }

            HttpEntity respEntity = resp.getEntity();
            if (respEntity != null) {
                InputStream r = respEntity.getContent();
                BufferedReader br = new BufferedReader(new InputStreamReader(r));
                String temp;
                StringBuffer sb = new StringBuffer();
                // readLine strips line terminators, so the lines are joined with no separator; for
                // JSON this is harmless because line breaks outside strings are only whitespace.
                while ((temp = br.readLine()) != null) {
                    sb.append(temp);
                }
                br.close();
                TLog.d(TAG, "get update info from server response is %s", sb.toString());
                parseJson(sb.toString());
            }

        } catch (ClientProtocolException e) {
            TLog.e(TAG,"ClientProtocolException");
            TLog.printStackTrace(e);
        } catch (SocketTimeoutException e) {
            TLog.e(TAG,"SocketTimeoutException");
        } catch (UnknownHostException e) {
            TLog.e(TAG,"UnknownHostException");
        } catch (IOException e) {
            TLog.e(TAG,"IOException");
            TLog.printStackTrace(e);
        } catch (RuntimeException e) {
            TLog.e(TAG,"RuntimeException");
            TLog.printStackTrace(e);
        } catch (Error e) {
            // Errors are logged and swallowed as well, so this method returns normally.
            TLog.e(TAG,"ERROR");
        }
    }
}
