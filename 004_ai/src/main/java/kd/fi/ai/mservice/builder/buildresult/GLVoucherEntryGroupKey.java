/*
 * Keys GL voucher entries so that entries with equal keys share one slot of a hash map, such as
 * the per-voucher entry maps in SingleBookResult and SingleTaskResult. The constructor stores
 * every field and then computes the hash once, and hashCode only returns that cached value. equals
 * compares the fields one by one but skips description, localExchangeRate, dcDirectory and price
 * whenever the matching flag of entryMergeOption is on. calcHashCode leaves out the same fields
 * under the same flags, so two keys built with the same merge option that are equal also hash
 * alike. The two cash-flow item ids count in equals but not in the hash.
 */
package kd.fi.ai.mservice.builder.buildresult;

import java.math.BigDecimal;

import kd.fi.ai.VchTplEntryMergeOption;

/**
    @Description : 总账凭证分录合并key
 */
public class GLVoucherEntryGroupKey {
	/**
	 * Must be non-null when the constructor runs, because calcHashCode calls its hashCode without
	 * a check; with every other field equal, a different uniqueKey still keeps two entries apart.
	 */
	private String uniqueKey;//唯一
	private String description;
	/**
	 * This field and the other Long ids are boxed from primitive long constructor parameters, so
	 * they are never null once the object is built.
	 */
	private Long accountId;
	private Long assGrpId;
	private Long oriCurrencyId;
	private Long exchangeRateType;
	/**
	 * Counts toward the hash and equality only when exchange-rate merge is off, and then it must
	 * be non-null because calcHashCode calls its hashCode directly.
	 */
	private BigDecimal localExchangeRate;
	/**
	 * Ignored in both hash and equality while the dc merge flag is on, so keys that differ only
	 * here become equal.
	 */
	private Integer dcDirectory;
	private String tplGroupId;
	private Long unitId;
	/**
	 * Same rule as localExchangeRate: used only when price merge is off, and then it must be
	 * non-null for calcHashCode.
	 */
	private BigDecimal price;// 单价
	private Long mainCfItemID;
	/**
	 * Must be non-null: calcHashCode and equals read its description, exchange-rate, dc and price
	 * flags without a check.
	 */
	private VchTplEntryMergeOption entryMergeOption;
	private Long supCfItemID;

	public Long getMainCfItemID() {
		return mainCfItemID;
	}

	public Long getSupCfItemID() {
		return supCfItemID;
	}

	/**
	 * Cached result of calcHashCode, returned as is by hashCode.
	 */
	private int hashcode = 0;

	/**
	 * 总账分录合并key构造方法
	 */
	public GLVoucherEntryGroupKey(String uniqueKey, String description, long accountId, long assGrpId,
			long oriCurrencyId, long exchangeRateType, BigDecimal localExchangeRate, int dcDirectory,
			String tplGroupId, long unitId, BigDecimal price, long mainCfItemID, long supCfItemID,
			VchTplEntryMergeOption entryMergeOption) {
		this.uniqueKey = uniqueKey;
		this.description = description;
		this.accountId = accountId;
		this.assGrpId = assGrpId;
		this.oriCurrencyId = oriCurrencyId;
		this.exchangeRateType = exchangeRateType;
		this.localExchangeRate = localExchangeRate;
		this.dcDirectory = dcDirectory;
		this.tplGroupId = tplGroupId;
		this.unitId = unitId;
		this.price = price;
		this.mainCfItemID = mainCfItemID;
		this.supCfItemID = supCfItemID;
		this.entryMergeOption = entryMergeOption;
		// Has to stay after every assignment above, since calcHashCode reads those fields and the
		// merge option.
		this.hashcode = calcHashCode();
	}

	/**
	 * 分录key值调整的优化，因为有些合并是可选的，因此需要每次按规定逻辑重新计算
	 * @return 计算得到Hash.
	 */
	private int calcHashCode() {
		// Uses the 31-multiplier mix; e.g. with description merge off and description null, result
		// = 31*1 + 0 = 31, then for accountId 5 (Long.hashCode of 5 is 5) result = 31*31 + 5 =
		// 966, and each later field repeats the step.
		final int prime = 31;
		int result = 1;

		// Each field skipped here under a flag is the same one equals skips under that flag, which
		// keeps equal keys on the same hash.
		if (this.entryMergeOption.isDescriptionMerge() == false) {
			result = prime * result + (description == null ? 0 : description.hashCode());
		}

		result = prime * result + accountId.hashCode();
		result = prime * result + assGrpId.hashCode();
		result = prime * result + oriCurrencyId.hashCode();
		result = prime * result + exchangeRateType.hashCode();
		
		if (this.entryMergeOption.isExchangeRateMerge() == false) {
			result = prime * result + localExchangeRate.hashCode();
		}
		
		if (this.entryMergeOption.isDcMerge() == false) {
			result = prime * result + dcDirectory.hashCode();
		}
		
		result = prime * result + (tplGroupId == null ? 0 : tplGroupId.hashCode());
		result = prime * result + unitId.hashCode();
		
		if (this.entryMergeOption.isPriceMerge() == false) {
			result = prime * result + price.hashCode();
		}
		
		result = prime * result + uniqueKey.hashCode();
		
		return result;
	}

	@Override
	public int hashCode() {
		return this.hashcode;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (!(obj instanceof GLVoucherEntryGroupKey)) {
			return false;
		}

		// From here every field is compared null-safely against the other key's getter, and the
		// first mismatch returns false at once.
		GLVoucherEntryGroupKey other = (GLVoucherEntryGroupKey) obj;

		if (this.accountId == null) {
			if (other.getAccountId() != null) {
				return false;
			}
		} else {
			if (!this.accountId.equals(other.getAccountId())) {
				return false;
			}
		}

		if (this.assGrpId == null) {
			if (other.getAssGrpId() != null) {
				return false;
			}
		} else {
			if (!this.assGrpId.equals(other.getAssGrpId())) {
				return false;
			}
		}

		if (this.oriCurrencyId == null) {
			if (other.getOriCurrencyId() != null) {
				return false;
			}
		} else {
			if (!this.oriCurrencyId.equals(other.getOriCurrencyId())) {
				return false;
			}
		}

		// Only this key's merge flags are read; with dc merge on, neither branch runs and
		// dcDirectory is ignored, with it off a null matches only null and otherwise
		// Integer.equals decides.
		if (this.entryMergeOption.isDcMerge() == false && this.dcDirectory == null) {
			if (other.getDcDirectory() != null) {
				return false;
			}
		} else if (this.entryMergeOption.isDcMerge() == false && !this.dcDirectory.equals(other.getDcDirectory())) {
			return false;
		}

		if (this.exchangeRateType == null) {
			if (other.getExchangeRateType() != null) {
				return false;
			}
		} else {
			if (!this.exchangeRateType.equals(other.getExchangeRateType())) {
				return false;
			}
		}

		// BigDecimal.equals is scale-sensitive, so with exchange-rate merge off, rates 6.5 and
		// 6.50 make different keys.
		if (this.entryMergeOption.isExchangeRateMerge() == false && this.localExchangeRate == null) {
			if (other.getLocalExchangeRate() != null) {
				return false;
			}
		} else if (this.entryMergeOption.isExchangeRateMerge() == false
				&& !this.localExchangeRate.equals(other.getLocalExchangeRate())) {
			return false;
		}

		// With description merge on, two entries that differ only in description compare equal.
		if (this.entryMergeOption.isDescriptionMerge() == false && this.description == null) {
			if (other.getDescription() != null) {
				return false;
			}
		} else if (this.entryMergeOption.isDescriptionMerge() == false
				&& !this.description.equals(other.getDescription())) {
			return false;
		}

		if (this.tplGroupId == null) {
			if (other.getTplGroupId() != null) {
				return false;
			}
		} else {
			if (!this.tplGroupId.equals(other.getTplGroupId())) {
				return false;
			}
		}
		
		if (this.unitId == null) {
			if(other.getUnitId() != null) {
				return false;
			}
		} else {
			if(!this.unitId.equals(other.getUnitId())) {
				return false;
			}	
		}
		
		// Price is compared like the exchange rate, so 2.0 and 2.00 differ when price merge is
		// off.
		if (this.entryMergeOption.isPriceMerge() == false && this.price == null) {
			if (other.getPrice() != null) {
				return false;
			}
		} else if (this.entryMergeOption.isPriceMerge() == false && !this.price.equals(other.getPrice())) {
			return false;
		}

		// The cash-flow ids are left out of the hash, so keys that differ only here can share a
		// hash code yet stay separate map entries.
		if (this.mainCfItemID == null) {
			if (other.getMainCfItemID() != null) {
				return false;
			}
		} else {
			if (!this.mainCfItemID.equals(other.getMainCfItemID())) {
				return false;
			}
		}

		if (this.supCfItemID == null) {
			if (other.getSupCfItemID() != null) {
				return false;
			}
		} else {
			if (!this.supCfItemID.equals(other.getSupCfItemID())) {
				return false;
			}
		}
		if (this.uniqueKey == null) {
			if (other.getUniqueKey() != null) {
				return false;
			}
		} else {
			if (!this.uniqueKey.equals(other.getUniqueKey())) {
				return false;
			}
		}
		return true;
	}

	//=========START GET、SET Method=========//
	public String getDescription() {
		return description;
	}

	public Long getAccountId() {
		return accountId;
	}

	public Long getAssGrpId() {
		return assGrpId;
	}

	public Long getOriCurrencyId() {
		return oriCurrencyId;
	}

	public Long getExchangeRateType() {
		return exchangeRateType;
	}

	public BigDecimal getLocalExchangeRate() {
		return localExchangeRate;
	}

	public Integer getDcDirectory() {
		return dcDirectory;
	}

	/**
	 * @return the tplGroupId
	 */
	public String getTplGroupId() {
		return tplGroupId;
	}

	/**
	 * @return the unitId
	 */
	public Long getUnitId() {
		return unitId;
	}

	/**
	 * @return the price
	 */
	public BigDecimal getPrice() {
		return price;
	}

	/**
	 * @return the uniqueKey
	 */
	public String getUniqueKey() {
		return uniqueKey;
	}

	/**
	 * @param uniqueKey the uniqueKey to set
	 */
	public void setUniqueKey(String uniqueKey) {
		this.uniqueKey = uniqueKey;
	}
	//=========END GET、SET Method=========//
}
