package kd.fi.ai.util;

/**
 * The voucher plugin (IVchPlugin) that saves, numbers and deletes general-ledger vouchers.
 */
public class VoucherExtUtil {

    private static final String DEFAULT_VCH_PLUGIN = "kd.fi.ai.mservice.builder.plugin.DefaultVchPlugin";

    /**
     * Class name of the plugin: the system parameter "vchExtPlugin" when it is set, else the
     * default plugin.
     */
    public static String getVchExtPlugin() {
        String plugin = SysParamConfig.get("vchExtPlugin");
        // Only an unset (null) parameter falls back; any other value is taken as the class name.
        return plugin != null ? plugin : DEFAULT_VCH_PLUGIN;
    }
}
