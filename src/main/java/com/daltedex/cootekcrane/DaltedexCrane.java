/*
 * Runs a remote crane game from one static facade over the WalkieTalkie SDK and an HTTP room
 * service. initialize sets up the SDK and the account; once WalkieTalkieNotify hears that
 * initialization succeeded, it starts the room-list fetch and reports success. joinRoom joins the
 * room's group, and onJoinedGroup then calls enterRoom, which starts the front and side video
 * streams and reports the join. startPlay requests a game, and control sends moves as RTP packets.
 * Server messages update the room cache and mIsPlay, and room and play callbacks are posted to the
 * handler created in initialize.
 */
package com.daltedex.cootekcrane;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;

import com.daltedex.cootekcrane.util.HTTPRequest;
import com.daltedex.cootekcrane.util.PrefUtil;
import com.daltedex.cootekcrane.util.ServerUtil;
import com.daltedex.cootekcrane.wtsdk.IWalkieTalkieNotify;
import com.daltedex.cootekcrane.wtsdk.WalkieTalkieCallback;
import com.daltedex.telecom.OptionParam;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.db.model.PJSIPCallInfo;
import com.daltedex.telecom.voip.model.PJSIPCallMetaInfoManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so a process holds one current room, one play id and one event listener
 * at a time, and each joinRoom overwrites the room fields that later calls use.
 */
public class DaltedexCrane
{

    private final static String TAG = "DaltedexCrane";

    /**
     * Button codes passed to control(). They are distinct bits, but control() compares whole
     * values, so a combination such as 5 falls through to the default action 1.
     */
    public static final int CONTROL_FORWARD = 1;
    public static final int CONTROL_BACKWARD = 2;
    public static final int CONTROL_LEFT = 4;
    public static final int CONTROL_RIGHT = 8;
    public static final int CONTROL_CATCH = 16;

    /**
     * Selects which camera stream is shown (changeView, updateWindow) and how directions are
     * remapped in getRealActionFromClickDirection. Any value other than VIEW_SIDE shows the front
     * stream.
     */
    public static final int VIEW_FRONT = 0;
    public static final int VIEW_SIDE = 1;

    /**
     * The no-argument Handler binds to the looper of the thread that calls initialize. Every
     * posted runnable below runs on that thread.
     */
    private static Context sContext = null;
    private static Handler sHandler = null;
    /**
     * The initialize listener is read without a null check in innerInitialize, so
     * setInitializeCallback must run before initialization completes. The event listener is
     * replaced on every joinRoom.
     */
    private static IDaltedexCraneInitializeEventHandler mInitializeEventListener;
    private static IDaltedexCraneEventHandler mEventListener;

    /**
     * Registered with WalkieTalkieCallback in initialize, and also called directly by joinRoom
     * when the group is already joined.
     */
    private static WalkieTalkieNotify mWalkieTalkieNotify;
    /**
     * Used as a set of group ids known to be joined. joinRoom skips joinGroup when mGroupId is
     * present, and onRemovedFromGroup deletes entries.
     */
    private static HashMap<String, String> mJoinedGroupId = new HashMap<String, String>();
    /**
     * Room cache keyed by the room id in decimal text, e.g. room 7 is stored under "7". It is
     * filled by both room-list requests and read by joinRoom, getRoomStatus, enterRoom and the
     * message handler.
     */
    private static HashMap<String, InnerRoomInfo> mRoomInfos = new HashMap<String, InnerRoomInfo>();

    /**
     * Each request appends the stored auth token to one of these endpoints as the _token query
     * parameter.
     */
    private static String DOLL_DOMAIN = "http://doll.example/doll_oem/doll";
    private static String QUERY_ROOM_LIST = DOLL_DOMAIN + "/rooms";
    private static String ENTER_ROOM = DOLL_DOMAIN + "/enter_room";
    private static String BEGIN_PLAY = DOLL_DOMAIN + "/begin";
    private static String LEAVE_ROOM = DOLL_DOMAIN + "/leave_room";
    private static String USERR_ROOMS = DOLL_DOMAIN + "/user_rooms";

    /**
     * Current room id, copied from the cache in joinRoom. mPlayId comes from the begin response
     * and is written into every control packet.
     */
    private static long mRoomId;
    private static long mPlayId;
    /**
     * Count handed to onPlaySucceed. It starts at 30 and is replaced by count_down from the enter
     * and begin responses.
     */
    private static int mCountDown = 30;

    private static String mGroupId = "";
    private static String mFrontUid = "";
    private static String mSideUid = "";

    private static long mFrontSsrcId;
    private static long mSideSsrcId;

    /**
     * mIsPlay is true while this user holds the game. It is set by a successful begin, by a
     * doll_play message naming this user, and by status 3 on entry; finish messages clear it.
     */
    private static boolean mIsPlay;
    private static boolean mNeedQuitFirst;

    /**
     * Surface last given to joinRoom or updateWindow. changeView reuses it when switching streams.
     */
    private static Surface mSurface;
    private static int mViewId = 0;


    static Context getContext()
    {
        return sContext;
    }

    /**
     * Compares the stored "identifier" preference with channelCode. On a match, with user id,
     * token and "channel_code" all non-empty, the saved account goes straight to WalkieTalkie; in
     * every other case Activator runs. Success arrives later via
     * WalkieTalkieNotify.onInitializationSuccessfully. The Handler is created here, so call this
     * on a thread that has a Looper.
     */
    public static void initialize(Context context, String appId, String apiKey, String channelCode)
    {
        sContext = context;
        sHandler = new Handler();
        PrefUtil.initialize(context);
        WalkieTalkieCallback wtCallback = new WalkieTalkieCallback(context);
        mWalkieTalkieNotify = new WalkieTalkieNotify();
        WalkieTalkieCallback.addNotifiee(mWalkieTalkieNotify);

        WalkieTalkie.initialize(context, "appkey", wtCallback, WalkieTalkie.ACCOUNT_BIBI);
        com.daltedex.telecom.OptionParam option = new com.daltedex.telecom.OptionParam();
        option.arg0 = 1;
        WalkieTalkie.setOption(WalkieTalkie.OPTION_LOG_SWITCH, option);

        String channelCodeFromPref = PrefUtil.getString("identifier", "");
        if (channelCodeFromPref.equals(channelCode))
        {
            String userId = PrefUtil.getString("user_id", "");
            String authToken = PrefUtil.getString("auth_token", "");
            String identifier = PrefUtil.getString("channel_code", "");
            if (!userId.equals("") && !authToken.equals("") && !identifier.equals(""))
            {
                // Set account
                WalkieTalkie.setAccount("", userId, authToken, authToken, identifier);
            }
            else
            {
                // Need activate
                Activator activator = new Activator();
                activator.activate(appId, apiKey, channelCode);
            }
        }
        else
        {
            // need reactivate
            Activator activator = new Activator();
            activator.activate(appId, apiKey, channelCode);
        }
    }

    /**
     * A null handler is ignored, and any earlier one is kept.
     */
    public static void setInitializeCallback(IDaltedexCraneInitializeEventHandler eventHandler)
    {
        if (eventHandler != null)
        {
            mInitializeEventListener = eventHandler;
        }
    }

    /**
     * Reached from onInitializationSuccessfully. It fires the room-list request and then reports
     * success with the stored user id, without waiting for the room list.
     */
    static void innerInitialize()
    {
        queryRoomList();
        String userId = PrefUtil.getString("user_id", "");
        mInitializeEventListener.onInitializeSuccessful(userId);
    }

    /**
     * Requires initialize to have run first, since sHandler is created there.
     */
    static void runInMainThread(Runnable runnable)
    {
        sHandler.post(runnable);
    }

    /**
     * Builds new RoomInfo objects from the cache on every call, in HashMap iteration order, so the
     * list is not sorted by id. An empty cache gives an empty list.
     */
    public static List<RoomInfo> getRoomList()
    {
        List<RoomInfo> list = new ArrayList<RoomInfo>();
        for (Map.Entry<String, InnerRoomInfo> entry : mRoomInfos.entrySet())
        {
            String roomId = entry.getKey();
            if (roomId != null)
            {
                InnerRoomInfo innerRoomInfo = entry.getValue();
                RoomInfo roomInfo = new RoomInfo(roomId, innerRoomInfo.price, innerRoomInfo.sdktype);
                list.add(roomInfo);
            }
        }
        return list;
    }

    /**
     * Fetches the room list synchronously, blocking the calling thread until the whole body is
     * read. On result_code OK it replaces the cache with the response. Any exception is logged,
     * and the method still returns whatever the cache holds through getRoomList().
     */
    public static List<RoomInfo> getCurrentRoomList()
    {
        String authToken = PrefUtil.getString("auth_token", "");
        String roomUrl = QUERY_ROOM_LIST + "?_token=" + authToken;

        Log.i(TAG, "getRoomCurrentList url:" + QUERY_ROOM_LIST);

        try
        {
            StringBuffer buffer = new StringBuffer();
            URL url = new URL(roomUrl);
            URLConnection conn = url.openConnection();
            conn.connect();
            Log.i(TAG, "getRoomCurrentList step1");

            BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            String line = null;
            while ((line = reader.readLine()) != null)
            {
                buffer.append(line);
            }
            reader.close();
            Log.i(TAG, "getRoomCurrentList step2");

            Log.i(TAG, "queryRoomList response:" + buffer.toString());

            JSONObject rspJson = new JSONObject(buffer.toString());

            int resultCode = rspJson.optInt("result_code");
            if (resultCode == ServerUtil.RESULT_CODE_OK)
            {
                // OK

                JSONArray result = rspJson.optJSONArray("result");

                // clear old data
                mRoomInfos.clear();

                for (int i = 0; i < result.length(); i++)
                {
                    JSONObject room = result.getJSONObject(i);
                    int roomId = room.optInt("room_id");
                    String groupId = room.optString("sip_addr");
                    int status = room.optInt("status");
                    int price = room.optInt("price");
                    room.optInt("audience");
                    String sdktype = room.optString("sdk_type");
                    Log.i(TAG, "queryRoomList room_id:" + roomId + ", group_id:" + groupId + ", status:" + status);

                    // update mRoomInfos
                    synchronized (mRoomInfos)
                    {
                        InnerRoomInfo innerRoomInfo = mRoomInfos.get("" + roomId);
                        // Every entry is rebuilt, so ssrc ids stored by an earlier enterRoom go
                        // back to the constructor values.
                        mRoomInfos.put("" + roomId,
                                new InnerRoomInfo(groupId, "123", "456", 123, 456, roomId, status, price, sdktype));
                    }
                }
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            Log.e(TAG, "getRoomCurrentList exception:" + e.getMessage());
        }

        return getRoomList();
    }

    /**
     * Returns the room's status at once and starts the join asynchronously. If the group is
     * already joined, it calls onJoinedGroup directly; otherwise it asks WalkieTalkie.joinGroup
     * and waits for onJoinedGroup, which then calls enterRoom. An unknown roomId returns a
     * RoomStatus with no fields set and triggers no callback.
     */
    public static RoomStatus joinRoom(String roomId, Surface window, IDaltedexCraneEventHandler eventHandler)
    {
        RoomStatus roomStatus = new RoomStatus();
        InnerRoomInfo innerRoomInfo = mRoomInfos.get(roomId);

        Log.i(TAG, "start to join room");

        if (innerRoomInfo != null)
        {
            // check is user in play or not
            if (innerRoomInfo.status != 0 && mIsPlay == false)
            {
                roomStatus.isOtherPlay = true;
            }
            else
            {
                roomStatus.isOtherPlay = false;
            }

            roomStatus.isUserPlay = mIsPlay;
            roomStatus.viewId = mViewId;
            roomStatus.roomId = roomId;

            mNeedQuitFirst = false;

            mRoomId = innerRoomInfo.roomId;
            mGroupId = innerRoomInfo.groupId;
            mFrontUid = innerRoomInfo.frontUid;
            mSideUid = innerRoomInfo.sideUid;
            mFrontSsrcId = innerRoomInfo.frontSsrcId;
            mSideSsrcId = innerRoomInfo.sideSsrcId;
            mSurface = window;
            mEventListener = eventHandler;

            // Merges the SDK's current groups into mJoinedGroupId, so the membership test below
            // also sees groups joined before this call.
            String[] alreadyInGroup = WalkieTalkie.getGroups();
            if (alreadyInGroup != null)
            {
                for (int i = 0; i < alreadyInGroup.length; i++)
                {
                    Log.i(TAG, "alreadyin:" + alreadyInGroup[i]);
                    mJoinedGroupId.put(alreadyInGroup[i], alreadyInGroup[i]);
                }
            }

            // check is in group or not
            Log.i(TAG, "mGroupId:" + mGroupId);
            String leaveGroupId = mJoinedGroupId.get(mGroupId);
            if (leaveGroupId != null)
            {
                // already in group, go on with entering the room
                mWalkieTalkieNotify.onJoinedGroup(mGroupId);
            }
            else
            {
                // add to group
                WalkieTalkie.joinGroup(mGroupId);
            }
        }

        return roomStatus;
    }

    /**
     * Asynchronous refresh that merges into the cache. Unseen rooms are added; known rooms get
     * only groupId and status updated, keeping price and ssrc ids; rooms missing from the response
     * stay.
     */
    private static void queryRoomList()
    {
        HTTPRequest httpRequest;

        String authToken = PrefUtil.getString("auth_token", "");
        String roomUrl = QUERY_ROOM_LIST + "?_token=" + authToken;

        Log.i(TAG, "queryRoomList url:" + QUERY_ROOM_LIST);

        httpRequest = new HTTPRequest();

        httpRequest.GET(roomUrl, new HTTPRequest.HTTPRequestListener()
        {
            @Override
            public void onHttpResponse(int responseCode, String content)
            {
                if (HttpURLConnection.HTTP_OK == responseCode)
                {
                    try
                    {
                        Log.i(TAG, "queryRoomList response:" + content);
                        JSONObject rspJson = new JSONObject(content);

                        int resultCode = rspJson.optInt("result_code");
                        if (resultCode == ServerUtil.RESULT_CODE_OK)
                        {
                            // OK

                            JSONArray result = rspJson.optJSONArray("result");

                            for (int i = 0; i < result.length(); i++)
                            {
                                JSONObject room = result.getJSONObject(i);
                                int roomId = room.optInt("room_id");
                                String groupId = room.optString("sip_addr");
                                int status = room.optInt("status");
                                int price = room.optInt("price");
                                room.optInt("audience");
                                String sdktype = room.optString("sdk_type");
                                Log.i(TAG, "queryRoomList room_id:" + roomId + ", group_id:" + groupId + ", status:"
                                        + status);

                                // update mRoomInfos
                                synchronized (mRoomInfos)
                                {
                                    InnerRoomInfo innerRoomInfo = mRoomInfos.get("" + roomId);
                                    if (innerRoomInfo == null)
                                    {
                                        mRoomInfos.put("" + roomId, new InnerRoomInfo(groupId, "123", "456", 123, 456,
                                                roomId, status, price, sdktype));
                                    }
                                    else
                                    {
                                        innerRoomInfo.groupId = groupId;
                                        innerRoomInfo.status = status;
                                    }
                                }
                            }
                        }

                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Called from onJoinedGroup. It POSTs mRoomId, and on success stores the returned ssrc ids in
     * the cache entry and the current-room fields and takes count_down. It then posts two tasks in
     * order: the first starts both streams, binds the surface and reconciles play status, and the
     * second reports onjoinRoomSucceed. Both go to the same handler, so the listener hears of
     * success only after that setup has run.
     */
    private static void enterRoom()
    {
        HTTPRequest httpRequest;

        String authTokenh = PrefUtil.getString("auth_token", "");
        String enterUrl = ENTER_ROOM + "?_token=" + authTokenh;

        Log.i(TAG, "enterRoom url:" + ENTER_ROOM);

        httpRequest = new HTTPRequest();

        JSONObject postJson = new JSONObject();
        try
        {
            postJson.put("room_id", mRoomId);
            httpRequest.POST(enterUrl, postJson.toString(), new HTTPRequest.HTTPRequestListener()
            {
                @Override
                public void onHttpResponse(int responseCode, String content)
                {
                    Log.i(TAG, "Response body for enter room:" + content);
                    if (HttpURLConnection.HTTP_OK == responseCode)
                    {
                        try
                        {
                            JSONObject rspJson = new JSONObject(content);
                            int resultCode = rspJson.optInt("result_code");
                            if (resultCode == ServerUtil.RESULT_CODE_OK)
                            {
                                JSONObject result = rspJson.optJSONObject("result");
                                int roomId = result.optInt("room_id");
                                long frontSSRCId = result.optLong("front_ssrc_id");
                                long sideSSRCId = result.optLong("side_ssrc_id");
                                int status = result.optInt("status");
                                int countDown = result.optInt("count_down");

                                InnerRoomInfo innerRoomInfo = mRoomInfos.get("" + roomId);
                                if (innerRoomInfo != null)
                                {
                                    innerRoomInfo.frontSsrcId = frontSSRCId;
                                    innerRoomInfo.sideSsrcId = sideSSRCId;

                                    mGroupId = innerRoomInfo.groupId;
                                    mFrontUid = innerRoomInfo.frontUid;
                                    mSideUid = innerRoomInfo.sideUid;
                                    mFrontSsrcId = innerRoomInfo.frontSsrcId;
                                    mSideSsrcId = innerRoomInfo.sideSsrcId;

                                    mCountDown = countDown;

                                    sHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            WalkieTalkie.startWatchingVideoInGroup(mGroupId, mFrontUid, mFrontSsrcId,
                                                    null);
                                            WalkieTalkie
                                                    .startWatchingVideoInGroup(mGroupId, mSideUid, mSideSsrcId, null);
                                            updateWindow(mSurface);

                                            updatePlayStatusOnEnterRoom(innerRoomInfo, status);
                                        }
                                    });

                                    sHandler.post(joinRoomSucceedRunnalbe);
                                }
                                else
                                {
                                    // Non-200 responses, non-OK result codes, an unknown room id
                                    // and JSON errors all end in joinRoomFailedRunnalbe.
                                    sHandler.post(joinRoomFailedRunnalbe);
                                }
                            }
                            else
                            {
                                sHandler.post(joinRoomFailedRunnalbe);
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                            sHandler.post(joinRoomFailedRunnalbe);
                        }
                    }
                    else
                    {
                        sHandler.post(joinRoomFailedRunnalbe);
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
            sHandler.post(joinRoomFailedRunnalbe);
        }
    }

    /**
     * Tells the server the user left mRoomId. The response is parsed, but nothing is reported to
     * the listener. mRoomId is read into the body before the call returns, which lets
     * quitEnteredRoom change it between calls.
     */
    private static void leaveRoom()
    {
        HTTPRequest httpRequest;

        String authTokenh = PrefUtil.getString("auth_token", "");
        String leaveUrl = LEAVE_ROOM + "?_token=" + authTokenh;

        Log.i(TAG, "leaveRoom url:" + LEAVE_ROOM);

        httpRequest = new HTTPRequest();

        JSONObject postJson = new JSONObject();
        try
        {
            postJson.put("room_id", mRoomId);
            httpRequest.POST(leaveUrl, postJson.toString(), new HTTPRequest.HTTPRequestListener()
            {
                @Override
                public void onHttpResponse(int responseCode, String content)
                {
                    Log.i(TAG, "Response body for leave room:" + content);
                    if (HttpURLConnection.HTTP_OK == responseCode)
                    {
                        try
                        {
                            JSONObject rspJson = new JSONObject(content);
                            rspJson.optInt("result_code");
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }

                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Asks the server to begin play, sending the room id, this client's ssrc id for mGroupId as
     * text, and prvData. On success it records count_down and play_id, the id later sent in every
     * control packet, and posts the success task. A non-200 response or a non-OK code posts the
     * failure task; a body that is not valid JSON is only logged, and neither task runs.
     */
    public static void startPlay(String prvData)
    {
        HTTPRequest httpRequest;

        String authTokenh = PrefUtil.getString("auth_token", "");
        String beginUrl = BEGIN_PLAY + "?_token=" + authTokenh;

        Log.i(TAG, "startPlay url:" + BEGIN_PLAY);

        httpRequest = new HTTPRequest();

        JSONObject postJson = new JSONObject();
        try
        {
            PJSIPCallInfo pjsipCallInfo = PJSIPCallMetaInfoManager.getInst().getPJSIPCallMetaInfo(mGroupId);
            postJson.put("room_id", mRoomId);
            postJson.put("ssrc_id", pjsipCallInfo.getSsrcId() + "");
            postJson.put("prv_data", prvData);
            httpRequest.POST(beginUrl, postJson.toString(), new HTTPRequest.HTTPRequestListener()
            {
                @Override
                public void onHttpResponse(int responseCode, String content)
                {
                    Log.i(TAG, "Response body for apply play:" + content);
                    if (HttpURLConnection.HTTP_OK == responseCode)
                    {
                        try
                        {
                            JSONObject rspJson = new JSONObject(content);
                            int resultCode = rspJson.optInt("result_code");
                            if (resultCode == ServerUtil.RESULT_CODE_OK)
                            {
                                JSONObject result = rspJson.optJSONObject("result");
                                int countDown = result.optInt("count_down");
                                int playId = result.optInt("play_id");

                                mCountDown = countDown;
                                mPlayId = playId;

                                // inform user to control
                                sHandler.post(startPlaySucceedRunnalbe);
                            }
                            else
                            {
                                sHandler.post(startPlayFailedRunnalbe);
                            }
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                    }
                    else
                    {
                        sHandler.post(startPlayFailedRunnalbe);
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Same as startPlay with an empty prv_data.
     */
    public static void startPlay()
    {
        startPlay("");
    }

    /**
     * Stores the view and binds the current surface to the chosen camera's stream. The stored view
     * also changes how later control() calls map directions.
     */
    public static void changeView(int viewId)
    {
        Log.i(TAG, "change window: " + viewId);
        String uid;
        if (viewId == VIEW_SIDE)
        {
            uid = mSideUid;
        }
        else
        {
            uid = mFrontUid;
        }
        mViewId = viewId;

        WalkieTalkie.setVideoInGroupOption(mGroupId, uid, WalkieTalkie.CALL_OPTION_VIDEO_REMOTEVIEW,
                new OptionParam(0, 0, mSurface));
    }

    /**
     * Replaces the stored surface and binds it to the stream of the current view, e.g. VIEW_SIDE
     * binds mSideUid. enterRoom calls this right after starting both streams.
     */
    public static void updateWindow(Surface window)
    {
        Log.i(TAG, "update window: " + mGroupId);
        String uid;
        if (mViewId == VIEW_SIDE)
        {
            uid = mSideUid;
        }
        else
        {
            uid = mFrontUid;
        }
        mSurface = window;
        WalkieTalkie.setVideoInGroupOption(mGroupId, uid, WalkieTalkie.CALL_OPTION_VIDEO_REMOTEVIEW,
                new OptionParam(0, 0, window));
    }

    /**
     * CONTROL_CATCH is sent as action 0. The four directions are remapped by the current view
     * before sending, and any other value becomes action 1.
     */
    public static void control(int controlDirection)
    {
        if (controlDirection == CONTROL_CATCH)
        {
            controlPlay(0, mPlayId);
        }
        else
        {
            // change direction based on view
            controlPlay(getRealActionFromClickDirection(controlDirection), mPlayId);
        }
    }

    /**
     * Stops both streams and leaves the group. The server leave request is skipped while this user
     * is playing.
     */
    public static void quitRoom()
    {
        Log.i(TAG, "close crane: " + mGroupId);
        WalkieTalkie.stopWatchingVideoInGroup(mGroupId, mFrontUid);
        WalkieTalkie.stopWatchingVideoInGroup(mGroupId, mSideUid);

        WalkieTalkie.quitGroup(mGroupId);

        if (mIsPlay == false)
        {
            leaveRoom();
        }
    }

    /**
     * Returns null when the current room id is not in the cache, e.g. before any join. Otherwise
     * isOtherPlay follows the same rule as joinRoom.
     */
    public static RoomStatus getRoomStatus()
    {
        RoomStatus roomStatus = null;
        InnerRoomInfo innerRoomInfo = mRoomInfos.get("" + mRoomId);
        if (innerRoomInfo != null)
        {
            roomStatus = new RoomStatus();
            roomStatus.roomId = "" + mRoomId;

            // check is user in play or not
            if (innerRoomInfo.status != 0 && mIsPlay == false)
            {
                roomStatus.isOtherPlay = true;
            }
            else
            {
                roomStatus.isOtherPlay = false;
            }

            roomStatus.isUserPlay = mIsPlay;
            roomStatus.viewId = mViewId;
        }
        return roomStatus;
    }

    public static boolean isPlaying()
    {
        return mIsPlay;
    }

    /**
     * Asks the server which rooms this user is still in and sends leaveRoom for each. For example,
     * result [3, 9] sends a leave for 3 and then for 9, and mRoomId ends at 9. An element that is
     * not numeric throws, is logged, and stops the loop.
     */
    private static void quitEnteredRoom()
    {
        HTTPRequest httpRequest;

        String authToken = PrefUtil.getString("auth_token", "");
        String userMessageUrl = USERR_ROOMS + "?_token=" + authToken;

        Log.i(TAG, "query EnteredRoom url:" + USERR_ROOMS);

        try
        {
            httpRequest = new HTTPRequest();
            Log.i(TAG, "user message request:" + USERR_ROOMS);
            httpRequest.GET(userMessageUrl, new HTTPRequest.HTTPRequestListener()
            {
                @Override
                public void onHttpResponse(int responseCode, String content)
                {
                    Log.i(TAG, "Response body for usermessage:" + content);

                    if (HttpURLConnection.HTTP_OK == responseCode)
                    {
                        Log.i(TAG, "Response OK");

                        try
                        {
                            JSONObject rspJson = new JSONObject(content);
                            int resultCode = rspJson.optInt("result_code");
                            if (resultCode == ServerUtil.RESULT_CODE_OK)
                            {
                                JSONArray result = rspJson.optJSONArray("result");

                                if (result != null)
                                {
                                    for (int i = 0; i < result.length(); i++)
                                    {
                                        mRoomId = Long.valueOf(result.get(i).toString());

                                        leaveRoom();
                                    }
                                }
                            }

                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }

                    }
                    else
                    {
                        Log.i(TAG, "Response failed");
                    }
                }
            });
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Eight bytes in ByteBuffer's default big-endian order, e.g. 5 gives 00 00 00 00 00 00 00 05.
     * The absolute put at index 0 writes the same bytes a relative put would on a fresh buffer.
     */
    private static byte[] longToBytes(long x)
    {
        ByteBuffer buffer = ByteBuffer.allocate(8);
        buffer.putLong(0, x);
        return buffer.array();
    }

    /**
     * Four big-endian bytes, e.g. 3 gives 00 00 00 03.
     */
    private static byte[] intToBytes(int x)
    {
        ByteBuffer buffer = ByteBuffer.allocate(4);
        buffer.putInt(x);
        return buffer.array();
    }

    /**
     * Maps a button to an action code relative to the camera. In front view, left, right, forward
     * and backward give 1, 2, 3, 4; in side view they give 4, 3, 1, 2. For example, CONTROL_RIGHT
     * in side view yields 3, the same code as CONTROL_FORWARD in front view.
     */
    private static int getRealActionFromClickDirection(int controlDirection)
    {
        int action;
        switch (controlDirection)
        {
        case CONTROL_LEFT:
            action = (mViewId == VIEW_FRONT) ? 1 : 4;
            break;
        case CONTROL_RIGHT:
            action = (mViewId == VIEW_FRONT) ? 2 : 3;
            break;
        case CONTROL_FORWARD:
            action = (mViewId == VIEW_FRONT) ? 3 : 1;
            break;
        case CONTROL_BACKWARD:
            action = (mViewId == VIEW_FRONT) ? 4 : 2;
            break;
        default:
            action = 1;
            break;
        }
        return action;
    }

    /**
     * Builds a 12-byte payload: the play id in bytes 0-7, then the action in bytes 8-11, both
     * big-endian. Play 5 with action 3 gives 00 00 00 00 00 00 00 05 00 00 00 03. The method is
     * synchronized on the class, so calls from several threads send one after another.
     */
    private synchronized static void controlPlay(int action, long playId)
    {
        byte[] payload = new byte[4 + 8];

        byte[] playIdBytes = longToBytes(playId);
        byte[] actionBytes = intToBytes(action);

        System.arraycopy(playIdBytes, 0, payload, 0, playIdBytes.length);
        System.arraycopy(actionBytes, 0, payload, playIdBytes.length, actionBytes.length);

        WalkieTalkie.sendRTP(0, mGroupId, 1, 1, payload);
    }

    /**
     * Reconciles the status in the enter response with local state. If this user was playing, any
     * status but 3 ends play with onPlayFinish(false), and 1 or 2 also reports the room as taken.
     * If not, status 1 or 2 notifies only when the cached status was neither, and 0 only when it
     * was non-zero: cached 0 then 2 notifies, but cached 1 then 2 does not. Status 3 marks this
     * user as playing.
     */
    private static void updatePlayStatusOnEnterRoom(InnerRoomInfo innerRoomInfo, int status)
    {
        if (mIsPlay)
        {
            innerRoomInfo.status = status;
            if (status != 3)
            {
                mIsPlay = false;
                if (mEventListener != null)
                {
                    mEventListener.onPlayFinish(false);
                }
            }
            if (status == 1 || status == 2)
            {
                if (mEventListener != null)
                {
                    mEventListener.onRoomStatusChanged(new RoomStatus("" + mRoomId, mViewId, true, false));
                }
            }

        }
        else
        {
            // other is play
            if (status == 1 || status == 2)
            {
                if (innerRoomInfo.status != 1 && innerRoomInfo.status != 2)
                {
                    innerRoomInfo.status = status;
                    if (mEventListener != null)
                    {
                        mEventListener.onRoomStatusChanged(new RoomStatus("" + mRoomId, mViewId, true, false));
                    }
                }
                else
                {
                    innerRoomInfo.status = status;
                }
            }
            else if (status == 0)
            {
                if (innerRoomInfo.status != 0)
                {
                    innerRoomInfo.status = status;
                    if (mEventListener != null)
                    {
                        mEventListener.onRoomStatusChanged(new RoomStatus("" + mRoomId, mViewId, false, false));
                    }
                }
                else
                {
                    innerRoomInfo.status = status;
                }
            }

            // In this branch, status 3 is not written into the cache entry.
            if (status == 3)
            {
                mIsPlay = true;
                if (mEventListener != null)
                {
                    mEventListener.onPlaySucceed(mCountDown);
                }
            }
        }
    }

    /**
     * Shared tasks posted to sHandler. mEventListener is read when each task runs, so it reaches
     * whichever listener the latest joinRoom set.
     */
    private static Runnable startPlaySucceedRunnalbe = new Runnable() {
        @Override
        public void run()
        {
             Log.i(TAG, "start play succeed...");
             // mIsPlay is set on the handler thread, so isPlaying() becomes true only after this
             // task runs, not when the response arrives.
             mIsPlay = true;
             if (mEventListener != null)
             {
                 mEventListener.onPlaySucceed(mCountDown);
             }
        }
    };

    private static Runnable startPlayFailedRunnalbe = new Runnable() {
        @Override
        public void run()
        {
             Log.i(TAG, "start play failed...");
             mIsPlay = false;
             if (mEventListener != null)
             {
                 mEventListener.onPlayFailed();
             }
        }
    };

    private static Runnable joinRoomSucceedRunnalbe = new Runnable() {
        @Override
        public void run()
        {
             Log.i(TAG, "join room succeed...");
             if (mEventListener != null)
             {
                 mEventListener.onjoinRoomSucceed();
             }
        }
    };

    private static Runnable joinRoomFailedRunnalbe = new Runnable() {
        @Override
        public void run()
        {
             Log.i(TAG, "join room failed...");
             if (mEventListener != null)
             {
                 mEventListener.onjoinRoomFailed();
             }
        }
    };


    /**
     * Bridges SDK events into this class: initialization results, group membership changes and
     * server messages.
     */
    private static class WalkieTalkieNotify implements IWalkieTalkieNotify
    {
        @Override
        public void onInitializationSuccessfully()
        {
            Log.i(TAG, "onInitializationSuccessfully");
            innerInitialize();
        }

        @Override
        public void onInitializatiionFailed()
        {
            if (mInitializeEventListener != null)
            {
                mInitializeEventListener.onInitializeFailed();
            }
        }

        @Override
        public void onJoinedGroup(String groupId)
        {
            Log.i(TAG, "onJoinedGroup:" + groupId);
            mJoinedGroupId.put(groupId, groupId);
            enterRoom();
        }

        @Override
        public void onJoinGroupFailed(String groupId, int errorCode)
        {
            Log.i(TAG, "onJoinGroupFailed:" + errorCode);
            sHandler.post(joinRoomFailedRunnalbe);
        }
        @Override
        public void onRemovedFromGroup(String groupId)
        {
            Log.i(TAG, "onRemovedFromGroup " + groupId + "mNeedQuitfirst flg:" + mNeedQuitFirst);
            mJoinedGroupId.remove(groupId);
            if(mNeedQuitFirst == true) {
                mNeedQuitFirst = false;
                WalkieTalkie.joinGroup(mGroupId);
            }
        }

        /**
         * The RoomStatus is built when the task runs, so viewId and isUserPlay reflect state at
         * that moment rather than at the call.
         */
        private void postRoomStatus(final boolean isOtherPlay)
        {
            sHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mEventListener != null)
                    {
                        RoomStatus roomStatus = new RoomStatus();
                        roomStatus.viewId = mViewId;
                        roomStatus.isOtherPlay = isOtherPlay;
                        roomStatus.isUserPlay = mIsPlay;
                        roomStatus.roomId = "" + mRoomId;
                        mEventListener.onRoomStatusChanged(roomStatus);
                    }
                }
            });
        }

        @Override
        public void onMessageReceived(String message)
        {
            Log.i(TAG, "onMessageReceived, content:" + message);

            String userId = PrefUtil.getString("user_id", "");

            try
            {
                JSONObject rootJson = new JSONObject(message);
                JSONObject subJson = rootJson.optJSONObject("message");
                if (subJson != null)
                {
                    Log.i(TAG, "onMessageReceived, messageJson:" + subJson.toString());

                    String type = subJson.getString("type");
                    long room_id = subJson.getLong("room_id");

                    if (type.equals("doll_play"))
                    {
                        Log.i(TAG, "meet doll_play isPlay:" + mIsPlay);
                        InnerRoomInfo innerRoomInfo = mRoomInfos.get("" + room_id);
                        if (innerRoomInfo != null)
                        {
                            innerRoomInfo.status = 1;
                        }

                        if (mRoomId == room_id)
                        {
                            String player_id = subJson.getString("user_id");
                            // When this user is the player, only mIsPlay changes and nothing is
                            // posted.
                            if (userId.equals(player_id))
                            {
                                mIsPlay = true;
                            }
                            else
                            {
                                mIsPlay = false;
                                postRoomStatus(true);
                            }
                        }

                    }
                    else if (type.equals("doll_success"))
                    {
                        Log.i(TAG, "meet doll_success isPlay:" + mIsPlay);

                        InnerRoomInfo innerRoomInfo = mRoomInfos.get("" + room_id);
                        if (innerRoomInfo != null)
                        {
                            innerRoomInfo.status = 0;
                        }

                        if (mRoomId == room_id)
                        {
                            String player_id = subJson.getString("user_id");
                            if (userId.equals(player_id))
                            {
                                mIsPlay = false;
                                // doll_success ends this user's play as caught; doll_play_end ends
                                // it as not caught.
                                sHandler.post(new catchFiniishRunnable(true));
                            }
                            else
                            {
                                mIsPlay = false;
                                postRoomStatus(false);
                            }
                        }
                    }
                    else if (type.equals("doll_play_end"))
                    {
                        Log.i(TAG, "meet doll_play_end isPlay:" + mIsPlay);

                        InnerRoomInfo innerRoomInfo = mRoomInfos.get("" + room_id);
                        if (innerRoomInfo != null)
                        {
                            innerRoomInfo.status = 0;
                        }

                        if (mRoomId == room_id)
                        {
                            String player_id = subJson.getString("user_id");
                            if (userId.equals(player_id))
                            {
                                mIsPlay = false;
                                sHandler.post(new catchFiniishRunnable(false));
                            }
                            else
                            {
                                mIsPlay = false;
                                postRoomStatus(false);
                            }
                        }
                    }
                    else if (type.equals("doll_enter"))
                    {

                    }
                    else if (type.equals("doll_send_msg"))
                    {
                    }
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }

        }
    }

    /**
     * Carries the catch result to onPlayFinish. The constructor clears mIsPlay at once on the
     * calling thread, before the posted run delivers the result.
     */
    private static class catchFiniishRunnable implements Runnable
    {
        private boolean mIsCatched;

        catchFiniishRunnable(boolean isCatched)
        {
            mIsCatched = isCatched;
            mIsPlay = false;
        }

        @Override
        public void run()
        {
            if (mEventListener != null)
            {
                mEventListener.onPlayFinish(mIsCatched);
            }
        }
    }

    /**
     * Cache entry for one room. groupId and status come from the room lists and from messages; the
     * ssrc ids are filled in by enterRoom and used to start the two video streams.
     */
    private static class InnerRoomInfo
    {
        public String groupId;
        public String frontUid;
        public String sideUid;

        public long frontSsrcId;
        public long sideSsrcId;

        public long roomId;
        public int status;
        public int price;
        public String sdktype;

        InnerRoomInfo(String groupId, String frontUid, String sideUid, long frontSsrcId, long sideSsrcId, long roomId,
                int status, int price, String sdktype)
        {
            this.groupId = groupId;
            this.frontUid = frontUid;
            this.sideUid = sideUid;
            this.frontSsrcId = frontSsrcId;
            this.sideSsrcId = sideSsrcId;

            this.roomId = roomId;
            this.status = status;
            this.price = price;
            this.sdktype = sdktype;
        }

    }
}
