/*
 * Builds the function list for voucher template formulas. It takes the list from
 * FunctionTypes.get() and appends five more FunctionType entries. Each entry holds the name used
 * in formulas, a display name loaded from the fi-ai-mservice resources and the name of the
 * implementing class. The last argument is null for three of the five.
 */
package kd.fi.ai.function;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;

/**
 * The functions voucher template formulas may call: the platform's functions and the accounting
 * platform's own.
 */
public class DapFunctionTypes {

    public static FunctionTypes get() {
        FunctionTypes functionTypes = FunctionTypes.get();
        // Each display name is loaded with its own resource key, DapFunctionTypes_0 to _4.
        functionTypes.getFunctions().add(new FunctionType("GetNotBotpSourcePropValue",
                ResManager.loadKDString("取非下推源单字段值", "DapFunctionTypes_0", "fi-ai-mservice", new Object[0]),
                GetNotBotpSourcePropValue.class.getName(), "ai_getnotbotpsourceprop"));
        functionTypes.getFunctions().add(new FunctionType("GetAccEvent",
                ResManager.loadKDString("取会计事件字段值", "DapFunctionTypes_1", "fi-ai-mservice", new Object[0]),
                GetAccEvent.class.getName(), null));
        functionTypes.getFunctions().add(new FunctionType("GetAccEventVoucher",
                ResManager.loadKDString("取会计事件凭证字段值", "DapFunctionTypes_2", "fi-ai-mservice", new Object[0]),
                GetAccEventVoucher.class.getName(), null));
        functionTypes.getFunctions().add(new FunctionType("GetMappingBaseData",
                ResManager.loadKDString("取基础资料映射值", "DapFunctionTypes_3", "fi-ai-mservice", new Object[0]),
                GetMappingBaseData.class.getName(), null));
        functionTypes.getFunctions().add(new FunctionType("GetMuliBaseData",
                ResManager.loadKDString("取多类别基础资料", "DapFunctionTypes_4", "fi-ai-mservice", new Object[0]),
                GetMuliBaseData.class.getName(), "ai_getmulibasedata"));
        // Returns the same object it got from FunctionTypes.get(), now holding the appended
        // entries.
        return functionTypes;
    }
}
