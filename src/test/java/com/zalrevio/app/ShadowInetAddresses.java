package com.zalrevio.app;

import android.net.InetAddresses;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A phone's InetAddresses.isNumericAddress: true for an IPv4 or IPv6 literal only. Robolectric's
 * InetAddressUtils shadow resolves the name instead, so "localhost" counted as an IP address (the
 * OSS SDK then builds its URL and Host header for an IP endpoint).
 */
@Implements(InetAddresses.class)
public class ShadowInetAddresses {

    @Implementation
    protected static boolean isNumericAddress(String address) {
        return address.matches("[0-9.]+|[0-9a-fA-F.]*:[0-9a-fA-F:.]*");
    }
}
