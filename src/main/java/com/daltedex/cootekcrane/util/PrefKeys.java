/*
 * String keys for preference entries. WalkieTalkieCallback passes CHANNEL_CODE to PrefUtil when it
 * builds its user agent.
 */
package com.daltedex.cootekcrane.util;

public class PrefKeys {
    public static final String ALREADY_JOINED_GROUP = "already_joined_group";
    public static final String IDENTIFIER = "identifier";
    public static final String USER_ID = "user_id";
    public static final String AUTH_TOKEN = "auth_token";
    public static final String CHANNEL_CODE = "channel_code";
}
