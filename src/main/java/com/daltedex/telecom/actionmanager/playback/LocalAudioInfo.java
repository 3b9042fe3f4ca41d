/*
 * Holds one local audio clip's type, id and file path as mutable public fields. Both isEqualTo and
 * equals compare only the type and id, so two instances with different paths still match. hashCode
 * uses the same two fields to stay consistent with equals.
 */
package com.daltedex.telecom.actionmanager.playback;

import android.text.TextUtils;

public class LocalAudioInfo {
    public LocalAudioInfo(LocalAudioType type, String voiceId, String voicePath) {
        this.localAudioType = type;
        this.voiceId = voiceId;
        this.voicePath = voicePath;
    }

    public boolean isEqualTo(LocalAudioInfo audioInfo) {
        return audioInfo != null && audioInfo.localAudioType == this.localAudioType && TextUtils.equals(audioInfo.voiceId, this.voiceId);
    }

    public LocalAudioType localAudioType;
    public String voiceId;
    public String voicePath;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof LocalAudioInfo)) return false;

        LocalAudioInfo that = (LocalAudioInfo) o;

        if (localAudioType != that.localAudioType) return false;
        return voiceId != null ? voiceId.equals(that.voiceId) : that.voiceId == null;

    }

    @Override
    public int hashCode() {
        // A null type or id contributes 0, which matches equals treating two nulls as equal.
        int result = localAudioType != null ? localAudioType.hashCode() : 0;
        result = 31 * result + (voiceId != null ? voiceId.hashCode() : 0);
        return result;
    }
}
