package com.zalrevio.mobileplatform.workbench.util;

/**
 * Test side: the host workbench's utility that the web screens ask, by reflection, for the folder of
 * their web content; here, as in a host that has set none, it has no program path.
 */
public class MSuperAppUtil {
    /**
     * Always null, so every caller sees a host that has set no program path.
     */
    public static String getProgramPath() {
        return null;
    }
}
