/*
 * A mutable holder of one account's credentials, push tokens, nickname and five spare string
 * slots, all filled by the one constructor.
 */
package com.daltedex.looop;

public class Account {
    public String service;
    public String uri;
    public String password;
    public String phone;
    public String token;
    public String xiaomiToken;
    public String huaweiToken;
    public String nickname;
    public String meizuToken;
    // passed as null by every caller
    public String extra1;
    public String extra2;
    public String extra3;
    public String extra4;
    public String extra5;

    /**
     * The parameter order differs from the field order: the spare slots are interleaved with the
     * named tokens, e.g. extra1 and extra2 come after token and before xiaomiToken. Callers must
     * therefore pass arguments in the order listed here, not in the order the fields are declared.
     */
    public Account(String service, String uri, String password, String phone, String token,
                   String extra1, String extra2, String xiaomiToken, String huaweiToken,
                   String extra3, String extra4, String nickname, String extra5, String meizuToken) {
        this.service = service;
        this.uri = uri;
        this.password = password;
        this.phone = phone;
        this.token = token;
        this.extra1 = extra1;
        this.extra2 = extra2;
        this.xiaomiToken = xiaomiToken;
        this.huaweiToken = huaweiToken;
        this.extra3 = extra3;
        this.extra4 = extra4;
        this.nickname = nickname;
        this.extra5 = extra5;
        this.meizuToken = meizuToken;
    }
}
