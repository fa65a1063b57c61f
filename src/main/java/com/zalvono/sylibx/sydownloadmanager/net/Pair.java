package com.zalvono.sylibx.sydownloadmanager.net;

import java.io.Serializable;

/**
 * Two values kept together. Serializable, so CookieManager can write a cookie pair to its file
 * with an ObjectOutputStream; both values must then be Serializable too.
 */
public class Pair<F, S> implements Serializable {

    private static final long serialVersionUID = 1L;

    public final F first;
    public final S second;

    public Pair(F first, S second) {
        this.first = first;
        this.second = second;
    }
}
