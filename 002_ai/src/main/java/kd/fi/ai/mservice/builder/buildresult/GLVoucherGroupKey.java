/*
 * Keys that share a book, a voucher type and a union-field string fall together when used in hash
 * maps or sets. The three-argument constructor fills the fields and caches the hash at once. The
 * no-argument constructor leaves every field null and the cache at zero, so hashCode computes it
 * on first use.
 */
package kd.fi.ai.mservice.builder.buildresult;

/**
 * Grouping key for general-ledger vouchers, built from book id, voucher type id and a string of
 * joined union-field values. Equality and the hash both use bookid, vchTypeId and
 * unionFieldValues.
 */
public class GLVoucherGroupKey {
    
	public GLVoucherGroupKey() {}
	
    public GLVoucherGroupKey(long bookId,long vchTypeId,String unionFieldValue){
        this.bookid = bookId;
        this.vchTypeId = vchTypeId;
        this.unionFieldValues = unionFieldValue;
        this.hashcode = calcHashCode();
    }
    
    private Long bookid;
    private Long vchTypeId;
    private String unionFieldValues;
    /**
     * Cached hash, where zero means not yet computed. A key whose real hash is zero is simply
     * recomputed on each call and gives the same value.
     */
    private int hashcode=0;
   
    /**
     * Needs bookid and vchTypeId to be non-null, because their hashCode is called directly; a null
     * union string counts as 0. Example: bookid 1, vchTypeId 2 and a null union give 31*1+1=32,
     * then 31*32+2=994, then 31*994+0=30814.
     */
    private int calcHashCode(){
        int result = 1;
        result = 31 * result + bookid.hashCode();
        result = 31 * result + vchTypeId.hashCode();
        result = 31 * result + (unionFieldValues == null ? 0 : unionFieldValues.hashCode());
        return result;
    }
    
    @Override
    public int hashCode() {
        if(this.hashcode==0){
           this.hashcode = calcHashCode();
        }
        return this.hashcode;
    }


    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof GLVoucherGroupKey)) {
            return false;
        }
        GLVoucherGroupKey b = (GLVoucherGroupKey) obj;
        if (this.bookid == null) {
            if (b.getBookid() != null) {
                return false;
            }
        } else if (!this.bookid.equals(b.getBookid())) {
            return false;
        }
        if (this.vchTypeId == null) {
            if (b.getVchTypeId() != null) {
                return false;
            }
        } else if (!this.vchTypeId.equals(b.getVchTypeId())) {
            return false;
        }
        if (this.unionFieldValues == null) {
            if (b.getUnionFieldValues() != null) {
                return false;
            }
        } else if (!this.unionFieldValues.equals(b.getUnionFieldValues())) {
            return false;
        }
        
        return true;
    }

    @Override
    public String toString() {
        StringBuilder sBuilder = new StringBuilder();
        // Like the hash, this needs bookid and vchTypeId to be non-null; a null union value prints
        // as empty.
        sBuilder.append("BookId=").append(this.bookid.toString()).append(';');
        sBuilder.append("VchTypeId=").append(this.vchTypeId.toString()).append(';');
        sBuilder.append("UnionFieldValue=").append(this.unionFieldValues == null ? "" : this.unionFieldValues).append(';');
        return sBuilder.toString();
    }

    public Long getVchTypeId() {
        return vchTypeId;
    }

    public String getUnionFieldValues() {
        return unionFieldValues;
    }

	public Long getBookid() {
		return bookid;
	}

	public void setBookid(Long bookid) {
		this.bookid = bookid;
	}
    
    
}
