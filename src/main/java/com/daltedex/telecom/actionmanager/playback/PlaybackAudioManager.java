/*
 * Stores recorded audio clips on disk, one directory per account/peer pair, and keeps an index of
 * which room ids were written under which directory. handleRecordedAudioBytes writes a clip and
 * records its room id in an in-memory map. For nonzero rooms it also appends a "dir:roomId" line
 * to a shared index file on an IO background thread. clearAudioRecord deletes a peer's directory
 * at once, then removes that peer's map entries and index lines in the background. Both paths find
 * the directory through getPlaybackDirName, so it must give the same name for a peer on every
 * call.
 */
package com.daltedex.telecom.actionmanager.playback;

import com.daltedex.telecom.actionmanager.engine.PeerInfo;
import com.daltedex.telecom.actionmanager.facility.StorageManager;
import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.BackgroundExecutor;
import com.daltedex.telecom.utils.PrefEssentialUtil;
import com.daltedex.telecom.utils.TextUtils;
import com.daltedex.telecom.utils.storage.FileUtils;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PlaybackAudioManager {
    private static final String TAG = "PlaybackAudioManager";
    /**
     * Maps room id to playback directory name; a room already present here is not indexed again.
     */
    private Map<Long, String> audioIndexMap = new HashMap<>();
    public static final String INDEX_FILE_NAME = "index.txt";

    /**
     * Called only for the getter's effect on StorageManager; the returned directory is discarded.
     */
    public PlaybackAudioManager() {
        StorageManager.getInst().getRootDirForPlayback();
    }

    /**
     * Returns null when peerInfo is null or StorageManager gives no directory; otherwise returns
     * the path of the file it just wrote, after indexing the room id.
     */
    public String handleRecordedAudioBytes(PeerInfo peerInfo, long roomId, long sentenceId, byte[] audioBytes, long startTime) {
        File audioFile = null;
        if (peerInfo == null) {
            return null;
        }
        String playbackDirName = getPlaybackDirName(peerInfo.peerId);
        File rootDir = StorageManager.getInst().getDirInPlayback(playbackDirName);
        if (rootDir != null) {
            audioFile = new File(rootDir, getAudioFileName(roomId, sentenceId, startTime));
            TLog.v(TAG, "playbackDirName: roomId " + roomId + " startTime: " + startTime + ", playbackFile=" + audioFile.getAbsolutePath());
            FileUtils.writeByteArrayToFile(audioFile, audioBytes);
            saveAudioInfo2IndexFile(playbackDirName, roomId);
        }
        return audioFile == null ? null : audioFile.getAbsolutePath();
    }

    /**
     * Example: roomId 42 and sentenceId 7 give "42_7"; roomId 0 with startTime 12345 gives
     * "12345", so clips outside a room are keyed by time alone.
     */
    private String getAudioFileName(long roomId, long sentenceId, long startTime) {
        StringBuilder sb = new StringBuilder();
        if (roomId == 0) {
            sb.append(startTime);
        } else {
            sb.append(roomId); //文件名以roomId命名
            sb.append("_");
            sb.append(sentenceId);
        }
        return sb.toString();
    }

    /**
     * Only the first clip for a given room id touches the map and index; later clips for that room
     * are skipped. Room 0 goes into the map but is never written as an index line.
     */
    private void saveAudioInfo2IndexFile(final String playbackDirName, final long roomId) {
        if (!audioIndexMap.keySet().contains(roomId)) {
            audioIndexMap.put(roomId, playbackDirName);
            if (roomId != 0)
                BackgroundExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        addAudioIndex2File(playbackDirName, roomId + "");
                    }
                }, BackgroundExecutor.ThreadType.IO);
        }
    }

    /**
     * Builds "<phone_number>_<peerId>" and returns its MD5 as 32 lowercase hex characters, giving
     * each account/peer pair a stable, fixed-length name. Returns null if either part is empty.
     */
    public String getPlaybackDirName(String peerId) {
        String dirName = null;
        String userAccount = PrefEssentialUtil.getKeyString("phone_number", "");
        if (!TextUtils.isEmpty(peerId) && !TextUtils.isEmpty(userAccount)) {
            try {
                String text = userAccount + "_" + peerId;
                // falls back to the plain text if MD5 is unavailable
                dirName = text;
                MessageDigest md = MessageDigest.getInstance("MD5");
                md.update(text.getBytes());
                byte[] md5Bytes = md.digest();
                StringBuilder sb = new StringBuilder();
                for (byte b : md5Bytes) {
                    // Masking gives the unsigned value 0–255, so byte -1 becomes 255 and prints as
                    // "ff".
                    sb.append(String.format("%02x", b & 0xff));
                }
                dirName = sb.toString();

            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
            TLog.v(TAG, "playbackDirName: peerId = " + peerId + ", dirName = " + dirName);
        }
        return dirName;
    }

    /**
     * Appends one "dirName:roomId" line. It shares the instance lock with clearIndexAudioRecord,
     * so an append and a rewrite of the file cannot interleave.
     */
    private synchronized void addAudioIndex2File(String key, String value) {
        File indexFile = StorageManager.getInst().getPlaybackIndexFile(INDEX_FILE_NAME);
        FileUtils.writeStringToFile(indexFile, key + ":" + value + "\n", true);
    }

    /**
     * Runs on the IO thread and removes map entries before rewriting the file, both under the
     * instance lock.
     */
    private synchronized void clearIndexAudioRecord(String peerId) {
        removeIndexFromMap(peerId);
        removeIndexFromFile(peerId);
    }

    /**
     * Drops every line that starts with this peer's directory name and ':', then rewrites the
     * remaining lines. If nothing remains it deletes the file. Does nothing if readStringsFromFile
     * returns null.
     */
    private void removeIndexFromFile(String peerId) {
        File indexFile = StorageManager.getInst().getPlaybackIndexFile(INDEX_FILE_NAME);
        List<String> contents = FileUtils.readStringsFromFile(indexFile);
        if (contents == null) {
            return;
        }
        // The trailing ':' stops a directory name from matching a longer name that merely starts
        // with it.
        String prefix = getPlaybackDirName(peerId) + ":";
        Iterator<String> iterator = contents.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().startsWith(prefix)) {
                iterator.remove();
            }
        }
        if (contents.size() != 0) {
            FileUtils.writeStringsToFile(indexFile, contents, false);
        } else {
            FileUtils.deleteFile(indexFile);
        }
    }

    private void removeIndexFromMap(String peerId) {
        String playbackDirName = getPlaybackDirName(peerId);
        List<Long> keys = getKeys(playbackDirName);
        for (Long key : keys) {
            audioIndexMap.remove(key);
        }
    }

    /**
     * Scans the whole map and collects each room id mapped to the given directory name; a null
     * value yields an empty list.
     */
    private List<Long> getKeys(String value) {
        List<Long> keys = new ArrayList<>();
        for (Map.Entry<Long, String> entry : audioIndexMap.entrySet()) {
            if (value != null && value.equals(entry.getValue())) {
                keys.add(entry.getKey());
            }
        }
        return keys;
    }

    /**
     * Deletes the directory on the calling thread and cleans the map and index file later, so the
     * index can briefly list rooms whose files are already gone.
     */
    public void clearAudioRecord(final String peerId) {
        TLog.d(TAG, "clearAudioRecord: peerId = " + peerId);
        String playbackDirName = getPlaybackDirName(peerId);
        File rootDir = StorageManager.getInst().getDirInPlayback(playbackDirName);
        FileUtils.deleteDir(rootDir);
        BackgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                clearIndexAudioRecord(peerId);
            }
        }, BackgroundExecutor.ThreadType.IO);
    }

    /**
     * True only if the peer's directory exists and holds at least one entry; peerInfo must not be
     * null.
     */
    public boolean hasRecordedPlaybackAudio(PeerInfo peerInfo) {
        String dirName = getPlaybackDirName(peerInfo.peerId);
        File dir = StorageManager.getInst().getDirInPlayback(dirName);
        return dir != null && dir.exists() && dir.listFiles().length > 0;
    }

}
