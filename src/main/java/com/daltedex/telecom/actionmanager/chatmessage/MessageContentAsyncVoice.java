/*
 * Holds an asynchronous voice message's content: a local audio file path, a duration and a remote
 * URL. toJsonString writes these three values to JSON under three keys, and the String constructor
 * reads them back. The other constructors cap the duration at MAX_RECORD_DURATION and fill
 * fakeAudioInfoArray with that many generated bytes; the JSON path restores neither the cap nor
 * that array. Equality and hashing depend on audioFilePath alone.
 */
package com.daltedex.telecom.actionmanager.chatmessage;

import com.daltedex.telecom.tools.debug.TLog;
import com.daltedex.telecom.utils.AlgorithmUtils;
import com.daltedex.telecom.utils.TextUtils;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageContentAsyncVoice extends MessageContentBase {
    public String audioFilePath;
    public long audioDuration;
    public static final String KEY_AUDIO_DURATION = "audio_duration";
    public static final String KEY_AUDIO_FILE_PATH = "audio_file_path"; //音频的存放路径，真实的音频文件
    public static final String KEY_AUDIO_URL = "audio_url";
    public static final String KEY_AUDIO_INFO = "audio_info";
    /**
     * Filled only by the three-argument constructor. Its length equals the capped duration, and it
     * is never written to or read from JSON.
     */
    public byte[] fakeAudioInfoArray;
    public String audioUrl;

    private static final String TAG = "MessageContentAsyncVoice";
    /**
     * Upper bound for audioDuration, in the same unit as the duration passed to the constructors.
     */
    private static final long MAX_RECORD_DURATION = 30; 

    public MessageContentAsyncVoice() {

    }

    public MessageContentAsyncVoice(String audioFilePath, long audioDuration) {
        // An empty string, not null, stands for no URL here.
        this(audioFilePath, audioDuration, "");
    }

    public MessageContentAsyncVoice(String audioFilePath, long audioDuration, String audioUrl) {
        // Values above the cap are clamped: 45 becomes 30, while 12 stays 12.
        this.audioDuration = audioDuration > MAX_RECORD_DURATION ? MAX_RECORD_DURATION : audioDuration;
        this.audioFilePath = audioFilePath;
        this.audioUrl = audioUrl;
        // Uses the same clamp as audioDuration, so a duration of 45 gives a 30-byte array; the
        // long is narrowed to int only after clamping.
        fakeAudioInfoArray = AlgorithmUtils.genRandomBytes(audioDuration > MAX_RECORD_DURATION ? (int)MAX_RECORD_DURATION : (int)audioDuration);
    }
    
    public MessageContentAsyncVoice(String jsonMessageContent) {
        super();
        // Null or empty input leaves every field at its default: a null path and URL, and a zero
        // duration.
        if(TextUtils.isEmpty(jsonMessageContent)){
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(jsonMessageContent);
            // optLong and optString return 0 and "" for missing keys, so a partial object still
            // builds; the duration is not clamped on this path.
            audioDuration = jsonObject.optLong(KEY_AUDIO_DURATION);
            audioFilePath = jsonObject.optString(KEY_AUDIO_FILE_PATH);
            audioUrl = jsonObject.optString(KEY_AUDIO_URL);
            TLog.e(TAG, "MessageContentAsyncVoice jsonMessageContent=[%s]", jsonMessageContent);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public String toJsonString() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_AUDIO_URL, audioUrl);
            jsonObject.put(KEY_AUDIO_FILE_PATH, audioFilePath);
            jsonObject.put(KEY_AUDIO_DURATION, audioDuration);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TLog.e(TAG, "toJsonString jsonObject.toString()=[%s]", jsonObject.toString());
        return jsonObject.toString();
    }

    @Override
    public String toString() {
        return "MessageContentAsyncVoice{" +
                "audioFilePath='" + audioFilePath + '\'' +
                ", audioDuration=" + audioDuration +
                ", audioUrl='" + audioUrl + '\'' +
                ", fakeAudioInfoArray=" + Arrays.toString(fakeAudioInfoArray) +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        // Two instances are equal when both audioFilePath values are null or are equal strings;
        // duration, URL and the byte array are ignored.
        if (this != o) {
            if (!(o instanceof MessageContentAsyncVoice)) {
                return false;
            } else {
                MessageContentAsyncVoice that = (MessageContentAsyncVoice) o;
                if (this.audioFilePath != null) {
                    return this.audioFilePath.equals(that.audioFilePath);
                } else if (that.audioFilePath != null) {
                    return false;
                }

                return true;
            }
        } else {
            return true;
        }
    }

    @Override
    public int hashCode() {
        // Matches equals by hashing only audioFilePath, with 0 for null.
        return this.audioFilePath != null ? this.audioFilePath.hashCode() : 0;
    }
}
