/*
 * Static helpers that build a per-entry message when quantity or price is zero and the
 * organisation's qtymustinput parameter (default false) is on. Both protected overloads reduce to
 * a submittable flag plus the entry seq. A false flag yields the formatted message; true yields an
 * empty Optional.
 */
package kd.fi.ai.bizvoucher.opplugin;

import java.math.BigDecimal;
import java.util.Optional;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.fi.ai.util.GLUtil;

/**
 * @desc: 分录数量单价的校验
 */
public class BizVoucherEntryQtyAndPriceValidator {
    private BizVoucherEntryQtyAndPriceValidator(){}

    /**
     * 分录数量和单价的校验
     *
     * @param orgId 组织ID
     * @param voucherEntryDO 凭证分录
     */
    protected static Optional<String> validate(long orgId, DynamicObject voucherEntryDO) {
        // The DynamicObject form checks only entries whose account has isqty set; an entry with no
        // account passes.
        return validate(getQtyAndPriceZeroSubmitable(orgId, voucherEntryDO), voucherEntryDO.getInt("seq"));
    }

    protected static Optional<String> validate(long orgId, Row entryRow, boolean isQty) {
        // The Row form leaves the account test to the caller through isQty, and false always
        // passes.
        return validate(isQty ? getQtyAndPriceZeroSubmitable(orgId, entryRow) : true,
                entryRow.getInteger("entryentity.seq").intValue());
    }

    private static Optional<String> validate(boolean qtyAndPriceZeroSubmitable, int seq) {
        if (!qtyAndPriceZeroSubmitable) { // 判断是否提交（true=提交；false=非提交）
            return Optional.of(String.format(ResManager.loadKDString("第%s条未录数量和单价。", "BizVoucherEntryQtyAndPriceValidator_0",
                            "fi-ai-opplugin", new Object[0]), seq));
        }
        return Optional.empty();
    }

    private static boolean getQtyAndPriceZeroSubmitable(long orgId, DynamicObject voucherEntryDO) {
        DynamicObject accountDynObj = voucherEntryDO.getDynamicObject("account");
        if (null == accountDynObj) {
            return true;
        }
        if (accountDynObj.getBoolean("isqty")) {
            return getQtyAndPriceZeroSubmitable(orgId, voucherEntryDO.getBigDecimal("quantity"),
                    voucherEntryDO.getBigDecimal("price"));
        }
        return true;
    }

    private static boolean getQtyAndPriceZeroSubmitable(long orgId, Row entryRow) {
        return getQtyAndPriceZeroSubmitable(orgId, entryRow.getBigDecimal("entryentity.quantity"),
                entryRow.getBigDecimal("entryentity.price"));
    }

    private static boolean getQtyAndPriceZeroSubmitable(long orgId, BigDecimal qty, BigDecimal price) {
        // Example: with qtymustinput on, quantity 5 and price 0, the price signum is 0, so this
        // returns false and the entry at seq 3 gets the message with 3 filled in. With the
        // parameter off, zero values pass.
        if (GLUtil.getBooleanParam("qtymustinput", orgId,false) &&
                (qty.signum() == 0 || price.signum() == 0)) {
            return false;
        }
        return true;
    }

    /**
     * 添加分录提示信息
     *
     * @param entryMsg entryMsg
     * @param msg msg
     */
    protected static void appendEntryMsg(StringBuffer entryMsg, Optional<String> msg) {
        // Messages are appended back to back with no separator, and an empty Optional leaves the
        // buffer unchanged.
        if (msg.isPresent()) {
            entryMsg.append(msg.get());
        }
    }
}
