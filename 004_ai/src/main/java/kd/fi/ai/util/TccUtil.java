package kd.fi.ai.util;

import kd.bos.util.ConfigurationUtil;

/**
 * Whether voucher write-backs to the source bills go through the distributed transaction.
 */
public class TccUtil {

    private static boolean dtxEnable = true;

    static {
        // Starts as true and then follows every later change of fi.ai.dtx.enable through the
        // callback.
        ConfigurationUtil.observeBoolean("fi.ai.dtx.enable", dtxEnable, v -> dtxEnable = v);
    }

    public static boolean isDtxEnable() {
        return dtxEnable;
    }
}
