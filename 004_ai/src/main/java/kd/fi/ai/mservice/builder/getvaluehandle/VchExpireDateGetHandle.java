/*
 * Computes a voucher expiry date at day precision. The parent constructor first builds conditional
 * formula rules from the same settings, then expireDateCompile picks a direct mode: a fixed date,
 * the current date in the user's time zone, the current period's end date, or an expression. At
 * evaluation the direct mode is tried first, the parent's first matching rule is the fallback, and
 * the result is turned into a Date with the time of day cut off.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;

/**
 * 凭证到期日取值类
 */
public class VchExpireDateGetHandle extends VchFormulaConditionGetValueHandle<Date> {
    //region Variables
    private VchExpireDate expireDate;

    /**
     * Stays null when no branch in expireDateCompile matches, leaving only the parent's rules.
     */
    protected IGetValueMode<Date> valueMode;
    //endregion

    //region Constructor

    public VchExpireDateGetHandle(ISingleTaskContext taskContext, VchExpireDate expireDate) {
        super(taskContext, expireDate);
        this.expireDate = expireDate;
        this.expireDateCompile();
    }

    //endregion

    //region Methods
    private void expireDateCompile() {
        /*
         * 到期日按取值类型分为三类：
         *     按固定值取值
         *     按表达式取值
         *     以凭证日期/账簿期间结束日期取值
         */
        if ("fix".equalsIgnoreCase(expireDate.getSourcetype())
                && expireDate.getConstDate() != null && StringUtils.isEmpty(expireDate.getExp())) {
            valueMode = new ConstMode<>(expireDate.getConstDate());
            description = ResManager.loadKDString("取固定值", "VchExpireDateGetHandle_0",
                    "fi-ai-mservice", new Object[] {});
        } else if (expireDate.ifNewDate()) {
            // The current date is captured once at construction, so every row evaluated by this
            // handle shares it.
            Date now = VchExpireDate.getNowByUserTimeZone();
            valueMode = new ConstMode<>(now);
            description = VchExpireDate.newDateAlias();
        } else if (expireDate.ifLastDate()) {
            valueMode = new ConstMode<>(this.taskContext.getBookInfo().getCurrentPeriodEndDate());
            description = VchExpireDate.lastDateAlias();
        } else if ("exp".equalsIgnoreCase(expireDate.getSourcetype())
                && StringUtils.isNotBlank(expireDate.getExp())) {
            valueMode = new FormulaMode<>(this.taskContext, expireDate.getExp());
            description = String.format(ResManager.loadKDString("取表达式%s", "VchExpireDateGetHandle_1",
                    "fi-ai-mservice", new Object[] {}), expireDate.getDateName());
        }

        if (valueMode != null) {
            // Appends to the parent's variable list, so callers see the variables of both the
            // rules and the direct mode.
            getVars().addAll(valueMode.getVars());
        }
    }

    @Override
    public Date GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
        Object obj = null;
        if (valueMode != null) {
            obj = valueMode.GetValue(fldProperties, sourceRow, extRow);
        }
        if (obj == null) {
            obj = super.GetVchFldValue(fldProperties, sourceRow, extRow);
        }

        // Strings are parsed in year-month-day form; a parse failure is rethrown as a KDException.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        Date date = null;
        if (obj instanceof String) {
            try {
                date = sdf.parse(obj + "");
            } catch (ParseException e) {
                throw new KDException(e, BosErrorCode.systemError);
            }
        } else if (obj instanceof Date) {
            date = (Date) obj;
        } else {
            // Any other type, including null, is replaced by the rule-based value from the parent.
            date = super.GetVchFldValue(fldProperties, sourceRow, extRow);
        }

        // 去掉时分秒
        if (date != null) {
            try {
                // Formatting and reparsing with the day-only pattern drops hours, minutes and
                // seconds.
                date = sdf.parse(sdf.format(date));
            } catch (ParseException e) {
            }
        }

        return date;
    }
    //endregion
}
