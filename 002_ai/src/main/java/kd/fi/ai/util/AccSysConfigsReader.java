/*
 * Reads accounting-system settings through query service calls. It fetches the ledger book of an
 * accounting organization and the organization relations that link a business organization to
 * accounting organizations.
 */
package kd.fi.ai.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核算配置读取
 */
public class AccSysConfigsReader {
    
    public static final String BOS_ORG_ORGRELATION = "bos_org_orgrelation";
	public static final String BOS_ORG_TYPERELATION = "bos_org_typerelation";
	public static final String BOS_USER = "bos_user";
    
    /**
     * Column list used by the org-based book lookup, with each referenced id aliased to a short
     * name such as org or curperiod.
     */
    @Deprecated
    private static String selectFields = "id,org.id org,bookstype.id bookstype,curperiod.id curperiod,startperiod.id startperiod,accounttable.id accounttable,periodtype.id periodtype,defaultvouchertype.id defaultvouchertype,basecurrency.id basecurrency,exratetable.id exratetable";
    
    //获取核算组织账簿，一个核算主体只有一个主账簿
    public static DynamicObject getBookFromAccSys(long accorg){
        
    	QFilter orgFilter = new QFilter("org", "=", accorg);
    	// Narrows the query to books whose book type has accounttype "1"; together with the org
    	// filter, queryOne returns a single row.
    	QFilter accountTypeFilter = new QFilter("bookstype.accounttype", "=", "1");
    	
    	return getBookFromAccSys(selectFields,new QFilter[] {accountTypeFilter,orgFilter});
    }
    
    public static DynamicObject getBookFromAccSys(String selectField,QFilter[] qf){
        return QueryServiceHelper.queryOne("gl_accountbook", selectField, qf);
    }
    /**
     * 根据业务组织获取对应的核算组织关系
     * @param bizOrg 业务组织id
     * @return 组织关系
     */
    public static DynamicObjectCollection getAccOrgFromBizOrg(Long bizOrg) {
        // Keeps only relations whose type relation targets "10". Each row gives fromorg, toorg,
        // the type relation id, its source type aliased as orgtype, and id.
        QFilter typeToFilter= new QFilter("typerelation.totype", "=", "10");
        QFilter fromOrgFilter= new QFilter("fromorg", "=", bizOrg);
        return QueryServiceHelper.query(BOS_ORG_ORGRELATION, "fromorg,toorg,typerelation,typerelation.fromtype orgtype,id",
                        new QFilter[] { fromOrgFilter,typeToFilter });
    }
    
}
