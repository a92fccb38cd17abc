/*
 * Builds a hash key from fifteen attributes of a business voucher entry so entries can be grouped
 * in a hash map. The entry's temporary guid is one of the parts, so two entries share a key only
 * when that value matches too.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Objects;

/**
 * Grouping key for business voucher entries: rows that agree in every part but amounts and
 * quantity belong to one group and can be added together.
 */
public class BizVchEntryGroupKey {

    private String uniqueKey;
    private String tplEntryId;
    private long accountId;
    private long assgrpId;
    private long oriCurrencyId;
    private BigDecimal localExchangeRate;
    private int dcDirectory;
    private String description;
    private long unitId;
    private BigDecimal price;
    private long maincfitemID;
    private long maincfassgrp;
    private long supcfitemID;
    private Date expireDate;
    private String businessNum;

    /**
     * Reads each part once here, so values set on the entry afterwards do not change the key; a
     * null entry fails with a NullPointerException.
     */
    public BizVchEntryGroupKey(BizVoucherEntry entry) {
        this.uniqueKey = entry.getTmpGuid();
        this.tplEntryId = entry.getTplEntryId();
        this.accountId = entry.getAccountId();
        this.assgrpId = entry.getAssgrpId();
        this.oriCurrencyId = entry.getOriCurrencyId();
        this.localExchangeRate = entry.getLocalExchangeRate();
        this.dcDirectory = entry.getDcDirectory();
        this.description = entry.getDescription();
        this.unitId = entry.getUnitId();
        this.price = entry.getPrice();
        this.maincfitemID = entry.getMaincfitemID();
        this.maincfassgrp = entry.getMaincfassgrp();
        this.supcfitemID = entry.getSupcfitemID();
        this.expireDate = entry.getExpireDate();
        this.businessNum = entry.getBusinessNum();
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, which keeps equal keys on equal hash codes as
        // hash maps need.
        return Objects.hash(uniqueKey, tplEntryId, accountId, assgrpId, oriCurrencyId, localExchangeRate, dcDirectory,
                description, unitId, price, maincfitemID, maincfassgrp, supcfitemID, expireDate, businessNum);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof BizVchEntryGroupKey)) {
            return false;
        }
        BizVchEntryGroupKey other = (BizVchEntryGroupKey) obj;
        // Primitive ids are compared with == first; the reference parts go through Objects.equals,
        // which treats two nulls as equal. BigDecimal equality also compares scale, so rates or
        // prices of 1.0 and 1.00 give different keys.
        return accountId == other.accountId && assgrpId == other.assgrpId && oriCurrencyId == other.oriCurrencyId
                && dcDirectory == other.dcDirectory && unitId == other.unitId && maincfitemID == other.maincfitemID
                && maincfassgrp == other.maincfassgrp && supcfitemID == other.supcfitemID
                && Objects.equals(uniqueKey, other.uniqueKey)
                && Objects.equals(tplEntryId, other.tplEntryId)
                && Objects.equals(localExchangeRate, other.localExchangeRate)
                && Objects.equals(description, other.description) && Objects.equals(price, other.price)
                && Objects.equals(expireDate, other.expireDate) && Objects.equals(businessNum, other.businessNum);
    }
}
