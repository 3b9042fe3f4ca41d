/*
 * Builds plain-text message bundles. generateBundleForSend creates a new outgoing bundle with a
 * fresh unique id, the stored sender, UNSENT status and the current time. generateMessageBundle
 * refills the text fields of an existing bundle, and both build the content through
 * generateContentBundle.
 */
package com.daltedex.telecom.pivot.feature.text;

import android.os.Bundle;

import com.daltedex.telecom.WalkieTalkie;
import com.daltedex.telecom.pivot.basic.MessageBundle;
import com.daltedex.telecom.pivot.basic.UniqueIdGenerator;
import com.daltedex.telecom.utils.PrefEssentialUtil;

public class TextMessageBundleGenerator
{
    public static MessageBundle generateBundleForSend(String receiverId, String text, String options)
    {
        MessageBundle messageBundle = new MessageBundle();

        messageBundle.messageUniqueId = UniqueIdGenerator.generateUniqueMessageId();
        messageBundle.peerId = receiverId;
        // If no account id is stored, the sender id falls back to an empty string.
        messageBundle.senderId = PrefEssentialUtil.getKeyString("account_user_id", "");
        messageBundle.transmissionStatus = WalkieTalkie.UNSENT;
        messageBundle.messageType = WalkieTalkie.MESSAGE_TYPE_PLAIN_TEXT;
        messageBundle.keyword = text;
        messageBundle.contentBundle = generateContentBundle(text, options);
        messageBundle.timestamp = System.currentTimeMillis();

        return messageBundle;
    }

    /**
     * Changes the given bundle in place and returns that same object; a null bundle throws
     * NullPointerException.
     */
    public static MessageBundle generateMessageBundle(MessageBundle bundle, String text, String options)
    {
        bundle.keyword = text;
        bundle.contentBundle = generateContentBundle(text, options);

        return bundle;
    }

    /**
     * The text lives in keyword, not here: the content bundle holds only the "options" entry,
     * which may be null.
     */
    private static Bundle generateContentBundle(String text, String options)
    {
        Bundle bundle = new Bundle();

        bundle.putString("options", options);

        return bundle;
    }
}
