/*
 * Stores per-peer chat history in SQLite tables and sends change events to registered listeners
 * and to a single playback UI listener. Most database methods first resolve the current database
 * through MicroCallManager and check that the peer's table exists, returning early (null, -1 or
 * nothing) when either is missing. Incoming events such as finished audio clips, missed chats,
 * joins, quits and presence changes become ChatMessageInfo rows saved with saveOrUpdate, and the
 * returned row index is passed to IChatMessageChangeListener instances. Local playback callbacks
 * go to the UI listener set by setLocalAudioPlayUiListener, and a preference string of
 * semicolon-separated group ids records per-group member notification settings.
 */
package com.daltedex.telecom.actionmanager.chatmessage;

import android.content.ContentValues;

import com.daltedex.telecom.MicroCallManager;
import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.actionmanager.MessageManager;
import com.daltedex.telecom.actionmanager.engine.ILocalAudioPlayListener;
import com.daltedex.telecom.actionmanager.engine.PeerInfo;
import com.daltedex.telecom.actionmanager.engine.StateEngine;
import com.daltedex.telecom.actionmanager.microcall.MicroCallActionManager;
import com.daltedex.telecom.actionmanager.playback.LocalAudioInfo;
import com.daltedex.telecom.db.helper.SqliteDBOpenHelper;
import com.daltedex.telecom.db.model.ChatMessageInfo;
import com.daltedex.telecom.db.sqlutils.ChatMessageSqlUtil;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.utils.PrefUtil;
import com.daltedex.telecom.utils.TextUtils;
import com.daltedex.telecom.utils.storage.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChatMessageManager extends MessageManager implements ILocalAudioPlayListener {
    private final static String TAG = "ChatMessageManager";

    /**
     * The one UI listener that receives playback callbacks; onLocalAudioPlayCompleted, and so
     * failures too, resets it to null, so each playback needs it set again.
     */
    private IPlaybackUiListener mLocalAudioPlayUiListener;
    /**
     * Listeners are notified in registration order; a listener must not register or unregister
     * from inside a callback, because the for-each loops over this ArrayList can then throw
     * ConcurrentModificationException.
     */
    private ArrayList<IChatMessageChangeListener> mMessageChangeListener = new ArrayList<>();
    /**
     * Id of the listener last set through setLocalAudioPlayUiListener; completing playback does
     * not clear it, so it can outlive mLocalAudioPlayUiListener.
     */
    private String mCurrentPlaybackId;
    /**
     * Pending messages keyed by request id; callers pass an int, which boxes to Integer, so a key
     * stored as another numeric type such as Long would not match.
     */
    private Map<Object, MessageInfo> mMessageInfo = new HashMap<>();

    /**
     * 删除与该用户的聊天记录
     * @param peerId
     * @param limit
     */
    public void clearChatMessage(String peerId, String limit) {
        HashMap<String, String> props = new HashMap<>();
        if (MicroCallManager.getInstance() == null) {
            return;
        }
        boolean tableExist = ChatMessageSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName()).isTableExist(ChatMessageSqlUtil.getTableName(peerId));
        if (!tableExist) {
            return;
        }

        List<ChatMessageInfo> messageMetaInfoList = ChatMessageSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName()).findByProps(props, ChatMessageSqlUtil.getTableName(peerId), null, limit);
        if (messageMetaInfoList == null) {
            return;
        }
        // For sound messages the stored content is deleted as a file before the row is removed by
        // its messageIndex, while the path can still be read from the row.
        for (ChatMessageInfo messageMetaInfo : messageMetaInfoList) {
            int messageType = messageMetaInfo.getMessageType();
            if (messageType == WalkieTalkie.MESSAGE_TYPE_REAL_TIME_SOUND || messageType == WalkieTalkie.MESSAGE_TYPE_ASYNC_SOUND) {
                TLog.i(TAG, "clearChatMessage; messageMetaInfo = [%s]", messageMetaInfo);
                deleteSoundFile(messageMetaInfo.getMessageContent());
            }
            ChatMessageSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName()).deleteById(Long.valueOf(messageMetaInfo.getMessageIndex()), ChatMessageSqlUtil.getTableName(peerId));
        }
    }

    /**
     * Null content, meaning a row that never got a file name, is skipped; any other string is
     * treated as a file path.
     */
    private void deleteSoundFile(String soundId) {
        if (soundId != null) {
            FileUtils.deleteFile(new File(soundId));
        }
    }

    /**
     * Setting the same listener again does nothing; a new listener or null replaces the old one
     * and refreshes mCurrentPlaybackId from getUiListenerId, or clears it for null.
     */
    public void setLocalAudioPlayUiListener(IPlaybackUiListener listener) {
        if (listener == mLocalAudioPlayUiListener) {
            TLog.d(TAG, "return from setLocalAudioPlayUiListener");
            return;
        }
        mLocalAudioPlayUiListener = listener;
        mCurrentPlaybackId = listener == null ? null : listener.getUiListenerId();
    }

    public String getPlaybackUiListenerId() {
        return mCurrentPlaybackId;
    }

    /**
     * Returns the highest message index of the group, or -1 if there is none.
     */
    public long getMessageCount(String groupId) {
        long lastMessageIndex = -1;
        if (MicroCallManager.getInstance() == null) {
            return lastMessageIndex;
        }

        boolean tableExist = ChatMessageSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName()).isTableExist(ChatMessageSqlUtil.getTableName(groupId));
        if (!tableExist) {
            return lastMessageIndex;
        }

        // Orders by messageIndex descending with limit "1", so the single row carries the highest
        // index; e.g. rows 1..42 give 42, and an empty table gives -1.
        List<ChatMessageInfo> chatMessageList = ChatMessageSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName()).findByProps(null, ChatMessageSqlUtil.getTableName(groupId), "messageIndex DESC", "1");

        if (chatMessageList != null && chatMessageList.size() > 0) {
            lastMessageIndex = chatMessageList.get(0).getMessageIndex();
        }

        TLog.i(TAG, "getMessageMaxIndex; lastMessageIndex = [%s]", lastMessageIndex);

        return lastMessageIndex;
    }

    public ChatMessageInfo getMessageById(String groupId, int index) {
        if (MicroCallManager.getInstance() == null) {
            return null;
        }

        boolean tableExist = ChatMessageSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName()).isTableExist(ChatMessageSqlUtil.getTableName(groupId));
        if (!tableExist) {
            return null;
        }

        // The int index is passed as a string id to findById in the peer's table.
        ChatMessageInfo messageInfo = ChatMessageSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName()).findById("" + index, ChatMessageSqlUtil.getTableName(groupId));
        return messageInfo;
    }

    public List<ChatMessageInfo> getMessages(String groupId, int messageIndex, int count) {
        List<ChatMessageInfo> list = null;

        if (MicroCallManager.getInstance() != null) {
            String dbName = MicroCallManager.getInstance().getCurrentDBName();
            String tableName = ChatMessageSqlUtil.getTableName(groupId);
            ChatMessageSqlUtil sqlUtil = ChatMessageSqlUtil.getInstance(dbName);

            //该表是否存在
            boolean tableExist = ChatMessageSqlUtil.getInstance(dbName).isTableExist(tableName);
            if (tableExist) {
                // Treats messageIndex as 1-based and asks for up to count rows ending at it by
                // offset: messageIndex 50 and count 20 give base 49, start 30, and "limit 30,20"
                // covers offsets 30..49. Near the start the offset is clamped, e.g. messageIndex 5
                // and count 20 give start -15, clamped to 0, so "limit 0,20" can return rows past
                // index 5.
                int messageIndexBase0 = messageIndex - 1;
                int start = messageIndexBase0 - count + 1;
                if (start < 0) {
                    start = 0;
                }
                String sql = "select * from " + tableName + " limit " + start + "," + count;
                list = sqlUtil.rawQuery(sql, new String[0]);
            }
        }

        // Stays null, not an empty list, when there is no MicroCallManager or the table is
        // missing.
        return list;
    }

    public void onUserTalkStatusChanged(String peerId, String talkerId, ChatMessageTalkStatus chatMessageTalkStatus) {
        notifyListenerTalkStatusChange(peerId, talkerId, chatMessageTalkStatus);
    }

    public void onPlaybackAudioUpdated(String peerId, String talkerId, String audioFilePath, boolean isUnread, long startTime, long duration, long roomId, long sentenceId) {
        // A null path means no clip was produced, so a missed-chat system notice is stored instead
        // of an audio row.
        if (audioFilePath == null) {
            // No audio file, play error.
            onChatMissed(peerId, talkerId);
        } else {
            onAudioFileUpdated(peerId, talkerId, audioFilePath, isUnread, startTime, duration, roomId , sentenceId);
        }
    }

    private void onAudioFileUpdated(String peerId, String talkerId, String audioFilePath, boolean isUnread, long startTime, long duration, long roomId, long sentenceId) {
        if (MicroCallManager.getInstance() == null) {
            return;
        }
        boolean tableExist = ChatMessageSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName()).isTableExist(ChatMessageSqlUtil.getTableName(peerId));
        if (!tableExist) {
            return;
        }

        // The clip is wrapped only so its path and audioUrl can be read back into the row fields
        // below.
        MessageContentAsyncVoice messagePlayback = new MessageContentAsyncVoice(audioFilePath, duration);

        ChatMessageInfo messageMetaInfo = new ChatMessageInfo();
        messageMetaInfo.setTimestamp(startTime);
        messageMetaInfo.setRead(!isUnread);
        messageMetaInfo.setGroupId(peerId);

        messageMetaInfo.setSenderId(talkerId);
        messageMetaInfo.setMessageType(WalkieTalkie.MESSAGE_TYPE_REAL_TIME_SOUND);
        // Only the name after the last '/' is stored as content, e.g. "/data/x/123.ilbc" gives
        // "123.ilbc"; a path without '/' is kept whole because lastIndexOf returns -1, and an
        // empty path leaves content unset.
        if (!TextUtils.isEmpty(messagePlayback.audioFilePath)) {  //前端算法包给到的路径存在
            String soundId = messagePlayback.audioFilePath.substring(messagePlayback.audioFilePath.lastIndexOf("/") + 1, messagePlayback.audioFilePath.length());
            messageMetaInfo.setMessageContent(soundId);
        }

        messageMetaInfo.setRoomId(roomId);
        messageMetaInfo.setSentenceId(sentenceId);

        messageMetaInfo.setFormat("ilbc");
        messageMetaInfo.setDownloadUrl(messagePlayback.audioUrl);
        messageMetaInfo.setDuration(duration);

        // The long returned by saveOrUpdate is narrowed to int and used as the row's index, both
        // on the object and in the change notice.
        int messageIndex = (int) ChatMessageSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName()).saveOrUpdate(messageMetaInfo, ChatMessageSqlUtil.getTableName(peerId));
        messageMetaInfo.setMessageIndex(messageIndex);


        // The notice goes through the manager held by StateEngine rather than straight to this
        // instance's listener list.
        StateEngine.getInst().getChatMessageManager().notifyListenerChatMessageChange(peerId, talkerId, messageIndex);

        TLog.d(TAG, "onAudioFileUpdated: messageMetaInfo = " + messageMetaInfo);
    }

    public void onChatMissed(String groupId, String talkerId) {
        // Missed chat, notify to refresh
        MessageContentSystemNotice content = new MessageContentSystemNotice(3, talkerId, null, 10001);
        updateGroupChatMessage(groupId, content);
    }

    public void onUserJoinGroup(String groupId, String[] memberIds, String inviterId) {
        // inviterId is not recorded; only the joined member ids go into the notice.
        MessageContentSystemNotice content = new MessageContentSystemNotice(3, memberIds, null, WalkieTalkie.MESSAGE_TYPE_JOIN);
        updateGroupChatMessage(groupId, content);
    }

    public void onUserQuitGroup(String groupId, String[] memberIds) {
        // Quit notices use type 4, which is saved as unread only when isMemberInNotificationMode
        // returns true for the group.
        MessageContentSystemNotice content = new MessageContentSystemNotice(4, memberIds, null, WalkieTalkie.MESSAGE_TYPE_QUIT);
        updateGroupChatMessage(groupId, content);
    }

    public void onGroupMemberBecomeOnline(String groupId, String userId) {
        // Online notices use type 1, which is always saved as unread.
        MessageContentSystemNotice content = new MessageContentSystemNotice(1, new String[]{userId}, null, WalkieTalkie.MESSAGE_TYPE_ONLINE);
        updateGroupChatMessage(groupId, content);
    }

    public void onGroupMemberBecomeOffline(String groupId, String userId) {
        // Offline notices use type 6, which no unread branch matches, so they are saved as already
        // read.
        MessageContentSystemNotice content = new MessageContentSystemNotice(6, new String[]{userId}, null, WalkieTalkie.MESSAGE_TYPE_OFFLINE);
        updateGroupChatMessage(groupId, content);
    }

    /**
     * Builds a system-notice row stamped with the current time, whose senderId holds all member
     * ids joined by ';' through generateSenderIdSequence.
     */
    public void updateGroupChatMessage(String peerId, MessageContentSystemNotice content) {
        TLog.i(this.getClass().getSimpleName(), "updateGroupChatMessage; peerId = [%s], MessageContentSystemNotice = [%s]", peerId, content);
        if (TextUtils.isEmpty(peerId)) {
            return;
        }
        if (MicroCallManager.getInstance() == null) {
            return;
        }
        //判断该表是否存在
        boolean tableExist = ChatMessageSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName()).isTableExist(ChatMessageSqlUtil.getTableName(peerId));
        if (!tableExist) {
            return;
        }
        if (content == null) {
            return;
        }
        ChatMessageInfo messageMetaInfo = new ChatMessageInfo();
        messageMetaInfo.setTimestamp(System.currentTimeMillis());
        messageMetaInfo.setGroupId(peerId);
        messageMetaInfo.setSenderId(generateSenderIdSequence(content.memberIds));
        messageMetaInfo.setMessageType(content.messageType);
        messageMetaInfo.setSendStatus(content.sendStatus);
        boolean isUnread = false;
        // Types 3 and 1 are always unread, type 4 only when isMemberInNotificationMode is true,
        // and any other type, such as 6, is saved as read.
        if (content.noticeType == 4 && isMemberInNotificationMode(peerId)) { // Group member quit
            isUnread = true;
        } else if (content.noticeType == 3) { // Group member join
            isUnread = true;
        } else if (content.noticeType == 1) { // Group member become online
            isUnread = true;
        }
        messageMetaInfo.setRead(!isUnread);
        int messageIndex = (int) ChatMessageSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName()).saveOrUpdate(messageMetaInfo, ChatMessageSqlUtil.getTableName(peerId));
        // Listeners receive content.userId as the talker, not the senderId sequence, together with
        // the new row index.
        notifyListenerChatMessageChange(peerId, content.userId, messageIndex);
    }

    /**
     * Saves a row built elsewhere, changing only its read flag and possibly its type on the passed
     * object; unlike the notice overload it notifies no listeners.
     */
    public void updateGroupChatMessage(String peerId, ChatMessageInfo messageInfo) {
        TLog.i(this.getClass().getSimpleName(), "updateGroupChatMessage; peerId = [%s], ChatMessageInfo = [%s]", peerId, messageInfo);
        if (TextUtils.isEmpty(peerId)) {
            return;
        }
        if (MicroCallManager.getInstance() == null) {
            return;
        }
        //判断该表是否存在
        boolean tableExist = ChatMessageSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName()).isTableExist(ChatMessageSqlUtil.getTableName(peerId));
        if (!tableExist) {
            return;
        }
        if (messageInfo == null) {
            return;
        }
        PeerInfo peerInfo = PeerInfo.generatePeerInfo(peerId);

        // Messages without room and sentence ids, or in a silent group, stay unread
        boolean isUnRead = (messageInfo.getSentenceId() == 0 && messageInfo.getRoomId() == 0) || MicroCallActionManager.getInst().isGroupSilent(peerInfo);
        messageInfo.setRead(!isUnRead);
        // Messages with room and sentence ids are audio messages
        if (messageInfo.getSentenceId() != 0 && messageInfo.getRoomId() != 0 && messageInfo.getMessageType() != WalkieTalkie.MESSAGE_TYPE_ASYNC_SOUND){
            messageInfo.setMessageType(WalkieTalkie.MESSAGE_TYPE_REAL_TIME_SOUND);
        }
        long messageIndex = ChatMessageSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName()).saveOrUpdate(messageInfo, ChatMessageSqlUtil.getTableName(peerId));
        TLog.i(TAG, "updateGroupChatMessage \uff1a messgeIndex = [%s]", messageIndex);
    }

    // ChatMessageChangeListener
    public void notifyListenerTalkStatusChange(String peerId, String talkerId, ChatMessageTalkStatus chatMessageTalkStatus) {
        for (IChatMessageChangeListener listener : mMessageChangeListener) {
            listener.onTalkStatusChange(peerId, talkerId, chatMessageTalkStatus);
        }
    }

    public void notifyListenerChatMessageChange(String peerId, String talkerId, long lastMessageIndex) {
        for (IChatMessageChangeListener listener : mMessageChangeListener) {
            listener.onChatMessageChanged(peerId, talkerId, lastMessageIndex);
        }
    }

    public void notifyListenerChatMessageAdd(ChatMessageInfo chatMessageMetaInfo) {
        notifyListenerChatMessageChangeAndRefreshView(chatMessageMetaInfo, ChatMessageChangeAction.ADD);
    }

    public void notifyListenerImagesChatMessageAdd(List<ChatMessageInfo> chatMessageMetaInfos) {
        notifyListenerImagesChatMessageChange(chatMessageMetaInfos, ChatMessageChangeAction.ADD);
    }

    public void notifyListenerChatMessageUpdateAndRefreshView(ChatMessageInfo chatMessageMetaInfo) {
        notifyListenerChatMessageChangeAndRefreshView(chatMessageMetaInfo, ChatMessageChangeAction.UPDATE);
    }

    /**
     * The ADD and UPDATE wrappers above funnel here, and every listener's
     * onChatMessageChangedAndRefreshView gets the same row and action.
     */
    public void notifyListenerChatMessageChangeAndRefreshView(ChatMessageInfo chatMessageMetaInfo, ChatMessageChangeAction action) {
        for (IChatMessageChangeListener listener : mMessageChangeListener) {
            listener.onChatMessageChangedAndRefreshView(chatMessageMetaInfo, action);
        }
    }

    /**
     * Unlike the refresh-view variant, this calls onChatMessageDataUpdate with no action.
     */
    public void notifyListenerChatMessageUpdate(ChatMessageInfo chatMessageMetaInfo) {
        for (IChatMessageChangeListener listener : mMessageChangeListener) {
            listener.onChatMessageDataUpdate(chatMessageMetaInfo);
        }
    }

    public void notifyListenerImagesChatMessageChange(List<ChatMessageInfo> chatMessageMetaInfos, ChatMessageChangeAction action) {
        for (IChatMessageChangeListener listener : mMessageChangeListener) {
            listener.onImagesChatMessageChanged(chatMessageMetaInfos, action);
        }
    }

    @Override
    public void onLocalAudioPlayStart(LocalAudioInfo localAudioInfo) {
        if (mLocalAudioPlayUiListener != null) {
            mLocalAudioPlayUiListener.onLocalAudioPlayStart(localAudioInfo);
        }
    }

    @Override
    public void onLocalAudioPlayCompleted(LocalAudioInfo localAudioInfo) {
        if (mLocalAudioPlayUiListener != null) {
            mLocalAudioPlayUiListener.onLocalAudioPlayCompleted(localAudioInfo);
        }
        mLocalAudioPlayUiListener = null;
    }

    @Override
    public void onLocalAudioPlayFailed(LocalAudioInfo localAudioInfo) {
        // A failure reaches the UI as a completion, which also clears the listener.
        onLocalAudioPlayCompleted(localAudioInfo);
    }

    @Override
    public void onProgressUpdated(LocalAudioInfo localAudioInfo, int currentProgress, int totalProgress) {
        if (mLocalAudioPlayUiListener != null) {
            mLocalAudioPlayUiListener.onProgressUpdated(localAudioInfo, currentProgress, totalProgress);
        }
    }

    /**
     * Reads semicolon-separated group ids from the
     * "enable_group_member_online_notification_groups" preference and returns false when groupId
     * is among them, true otherwise; e.g. "g1;g2" gives false for g2 and true for g3.
     */
    public boolean isMemberInNotificationMode(String groupId) {
        String[] settings = PrefUtil.getKeyString("enable_group_member_online_notification_groups", "").split(";");
        boolean isDisturb = true;
        for (String setting : settings) {
            if (TextUtils.equals(setting, groupId)) {
                isDisturb = false;
                return isDisturb;
            }
        }
        return isDisturb;
    }

    /**
     * Brings that preference in line with isNotifyMode: true removes groupId from the list, so
     * isMemberInNotificationMode returns true; false adds it, so that method returns false.
     */
    public void updateMemberOnlineDisturbMode(String groupId, boolean isNotifyMode) {
        // If the current setting is inconsistent to the input,
        // Update to the input setting.
        if (isMemberInNotificationMode(groupId) == isNotifyMode) {
            // When the current state already matches, nothing is written.
            return;
        }

        // Inconsistent.
        // Load the settings.
        String[] settings = PrefUtil.getKeyString("enable_group_member_online_notification_groups", "").split(";");
        ArrayList<String> settingsArray = new ArrayList<String>();
        for (String setting : settings) {
            settingsArray.add(setting);
        }

        // Modify the settings and save in the pref.
        if (isNotifyMode) {
            // Remove from the list.
            for (String setting : settings) {
                // Only the first matching entry is removed; the early check has shown that groupId
                // is listed.
                if (TextUtils.equals(setting, groupId)) {
                    settingsArray.remove(setting);
                    break;
                }
            }
        } else {
            // Add to the list.
            settingsArray.add(groupId);
        }
        String prefSettings = TextUtils.join(";", settingsArray);
        PrefUtil.setKey("enable_group_member_online_notification_groups", prefSettings);
    }

    /**
     * Null and already-registered listeners are ignored, so each listener appears once and hears
     * each event once.
     */
    public void registerMessageChangeListener(IChatMessageChangeListener listener) {
        if (null == listener) {
            return;
        }

        if (mMessageChangeListener.contains(listener)) {
            return;
        }

        mMessageChangeListener.add(listener);
    }

    public void unregisterMessageChangeListener(IChatMessageChangeListener listener) {
        // Null, or a listener that was never registered, leaves the list unchanged.
        if (null == listener) {
            return;
        }

        if (mMessageChangeListener.contains(listener)) {
            mMessageChangeListener.remove(listener);
        }
    }


    public void removeMessageByRequestId(int requestId) {
        if (mMessageInfo != null && mMessageInfo.containsKey(requestId)) {
            mMessageInfo.remove(requestId);
        }
    }

    /**
     * An existing entry for the same request id is replaced.
     */
    public void addMessage(int requestId, MessageInfo info) {
        if (mMessageInfo != null) {
            mMessageInfo.put(requestId, info);
        }
    }

    public MessageInfo getMessage(int requestId) {
        if (mMessageInfo != null) {
            return mMessageInfo.get(requestId);
        }
        return null;
    }

    public static String generateMessageId(String generatorId, long timestamp, long roomId, long sentenceId) {
        // Joins the four parts with underscores, e.g. ("u1", 1700, 5, 7) gives "u1_1700_5_7";
        // findMetaInfoByMessageId reads back the first two parts.
        return String.format("%s%s%s%s%s%s%s", generatorId, "_", timestamp, "_", roomId, "_", sentenceId);
    }

    /**
     * 生成与peerInfo相关的Peer列表
     */
    private String generateSenderIdSequence(String[] memberIds) {
        // Appends each id followed by ';' and then removes the trailing ';', so ["a","b"] gives
        // "a;b"; null or empty input gives "".
        StringBuilder senderIdSequence = new StringBuilder();
        if (memberIds != null && memberIds.length > 0) {
            for (String memberId : memberIds) {
                senderIdSequence.append(memberId);
                senderIdSequence.append(";");
            }
            int lastIndex = senderIdSequence.lastIndexOf(";");
            if (lastIndex != -1) {
                senderIdSequence.deleteCharAt(lastIndex);
            }
        }
        TLog.i(TAG, "generateSenderIdSequence : senderIdSequence = [%s]", senderIdSequence);
        return senderIdSequence.toString();
    }

    public ChatMessageInfo findMessageInfoByMessageIndex(long messageIndex) {
        ChatMessageInfo info = null;
        if (MicroCallManager.getInstance() != null) {
            String dbName = MicroCallManager.getInstance().getCurrentDBName();
            // Looks the row up by index with the findById overload that takes no table name,
            // unlike the per-peer lookups above.
            info = ChatMessageSqlUtil.getInstance(dbName).findById("" + messageIndex);
            TLog.i(TAG, "findMessageInfoById : info = [%s]", info);
        }
        return info;
    }

    public void updateByMessageIndex(long messageIndex, ContentValues newValues) {
        if (MicroCallManager.getInstance() != null) {
            String dbName = MicroCallManager.getInstance().getCurrentDBName();
            // Applies newValues to the row with this index; the returned row count is only logged.
            long rows = ChatMessageSqlUtil.getInstance(dbName).updateById(newValues, messageIndex);
            TLog.i(TAG, "findMessageInfoById : rows = [%s]", rows);
        }
    }

    public ChatMessageInfo findMetaInfoByMessageId(PeerInfo peerInfo, String messageId) {
        ChatMessageInfo info = null;
        if (!TextUtils.isEmpty(messageId)) {
            // Expects an id shaped like generateMessageId output, with the sender in part 0 and
            // the timestamp in part 1; e.g. "u1_1700_5_7" gives "u1" and 1700. A sender id
            // containing '_' shifts the parts, an id with no '_' throws
            // ArrayIndexOutOfBoundsException, and a non-numeric second part throws
            // NumberFormatException.
            String[] splitStr = messageId.split("_");
            String senderId = splitStr[0];
            String peerId = peerInfo.peerId;
            long timestamp = Long.parseLong(splitStr[1]);
            if (MicroCallManager.getInstance() == null) {
                return info;
            }
            boolean tableExist = ChatMessageSqlUtil.getInstance(MicroCallManager.getInstance().getCurrentDBName()).isTableExist(ChatMessageSqlUtil.getTableName(peerId));
            if (!tableExist) {
                return info;
            }
            TLog.i(this.getClass().getSimpleName(), "findMetaInfoByMessageId  exists andes group ");

            //根据senderId和timestamp去表中查找是否存在这个cm
            HashMap<String, String> props = new HashMap<>();
            props.put("senderId", senderId);
            props.put("timestamp", "" + timestamp);

            // The query runs against the database named from the stored account user id, while the
            // table check above used MicroCallManager's current database; an empty name skips the
            // query and returns null.
            String dbName = SqliteDBOpenHelper.getDBName(PrefEssentialUtil.getKeyString("account_user_id", ""));

            if (!TextUtils.isEmpty(dbName))
            {
                List<ChatMessageInfo> messageMetaInfoList = ChatMessageSqlUtil.getInstance(dbName).findByProps(props, ChatMessageSqlUtil.getTableName(peerId));
                if (messageMetaInfoList != null && messageMetaInfoList.size() > 0) {
                    // When several rows share the sender and timestamp, the first one returned is
                    // used.
                    info = messageMetaInfoList.get(0);
                }
            }
        }

        return info;
    }

    public void updateMetaInfoAfterTransmissionEnd(int transmissionType, ChatMessageInfo messageMetaInfo) {
        if (messageMetaInfo != null) {
            // Transmission type 1 marks the row as ASYNC_SOUND, a type that updateGroupChatMessage
            // then keeps.
            if (transmissionType == 1) {
                messageMetaInfo.setMessageType(WalkieTalkie.MESSAGE_TYPE_ASYNC_SOUND);
            }
            //判断是否和自己有群组关系
            if (StateEngine.getInst().getGroupInfoManager() != null && StateEngine.getInst().getGroupInfoManager().existsAndesGroup(messageMetaInfo.getGroupId())) {
                messageMetaInfo.setAdditionalDownloaded(true);
                StateEngine.getInst().getChatMessageManager().updateGroupChatMessage(messageMetaInfo.getGroupId(), messageMetaInfo);
            }
            TLog.d(TAG, "updateMetaInfoAfterTransmissionSuccess messageMetaInfo=[%s]", messageMetaInfo);
        }
    }

}
