/*
 * Declares the accessors of one voucher entry line. They cover its identifiers and order, account,
 * currency and exchange rate, original and local debit and credit amounts, quantity and price,
 * main and supplementary cash-flow items with their amounts, an expiry date and extra fields.
 * Implementations must supply every method listed.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public interface IVoucherEntry {
    
	String getTmpGuid();
    void setTmpGuid(String tmpGuid);

    long getEntryId();
    void setEntryId(long entryId);

    long getId();
    void setId(long id);

    int getSeq();
    void setSeq(int seq);

    long getAccountId();
    void setAccountId(long accountId);

    long getOriCurrencyId();
    void setOriCurrencyId(long oriCurrencyId);
    
    int getDcDirectory();
    void setDcDirectory(int dcdirectory);

    /**
     * Read-only: no setter is declared for the rate type, nor for isCanChargeAgainst below.
     */
    long getRateType();

    BigDecimal getLocalExchangeRate();
    void setLocalExchangeRate(BigDecimal localExchangeRate);

    long getUnitId();
    void setUnitId(long unitId);

    long getAssgrpId();
    void setAssgrpId(long assgrpId);
    
    BigDecimal getOriDebit();
    void setOriDebit(BigDecimal oriDebit);

    BigDecimal getOriCredit();
    void setOriCredit(BigDecimal oriCredit);

    BigDecimal getLocalDebit();
    void setLocalDebit(BigDecimal localDebit);

    BigDecimal getLocalCredit();
    void setLocalCredit(BigDecimal localCredit);

    BigDecimal getQty();
    void setQty(BigDecimal qty);

    BigDecimal getPrice();
    void setPrice(BigDecimal price);

    String getDescription();
    void setDescription(String description);

    boolean isCanChargeAgainst();

    /**
     * Main cash-flow item id and its amount; getSupcfitemID and getSupcfamount below form the
     * matching pair for the supplementary item.
     */
    long getMaincfitemID();
    void setMaincfitemID(long mainitemid);

    BigDecimal getMaincfamount();
    void setMaincfamount(BigDecimal amount);

    int getTplEntrySeq();
    void setTplEntrySeq(int entrySeq);

    Date getExpireDate();
    void setExpireDate(Date expireDate);
    
    /**
     * Returns all extra fields as a name-to-value map, while the setter takes a single name and
     * value at a time.
     */
    Map<String,Object> getExpandFieldValue();
    void setExpandFieldValue(String fieldName,Object fieldValue);
    
    String getBusinessNum();
    void setBusinessNum(String businessNum);
    
    long getSupcfitemID();
    void setSupcfitemID(long mainitemid);

    BigDecimal getSupcfamount();
    void setSupcfamount(BigDecimal amount);
}
