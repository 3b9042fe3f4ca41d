/*
 * Creates an RSA key pair and keeps both halves in preferences as Base64 text under wt_public_key
 * and wt_private_key.
 */
package com.daltedex.telecom.utils;

import android.util.Base64;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;

public class CryptoUtil
{
    public static void generateKey(final boolean renew)
    {
        // Existing keys are kept unless renew is set or either key is missing; in those cases both
        // keys are replaced together.
        if (!renew && !android.text.TextUtils.isEmpty(PrefEssentialUtil.getKeyString("wt_public_key", ""))
                && !android.text.TextUtils.isEmpty(PrefEssentialUtil.getKeyString("wt_private_key", "")))
        {
            return;
        }
        try
        {
            // Uses the provider's default RSA key size. If RSA is unavailable, the stack trace is
            // printed and the stored keys stay as they were.
            KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
            KeyPair keyPair = keyGen.generateKeyPair();
            byte[] publicKey = keyPair.getPublic().getEncoded();
            byte[] privateKey = keyPair.getPrivate().getEncoded();
            PrefEssentialUtil.setKey("wt_public_key", Base64.encodeToString(publicKey, Base64.DEFAULT));
            PrefEssentialUtil.setKey("wt_private_key", Base64.encodeToString(privateKey, Base64.DEFAULT));
        }
        catch (NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }
    }
}
