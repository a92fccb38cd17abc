package kd.fi.ai.formplugin.dao;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BillTypeReader {
	/**
	 * Despite the class name, every query here reads the business app entity.
	 */
	private static final String FORM_KEY="bos_devportal_bizapp";	

    /**
     * loadBillTypeInfos by filter<br/>
     * <p>
     * loadBillTypeInfos selectfields by special filter
     *
     * @param qFilterArr query filters
     * @return DynamicObjectCollection {@link DynamicObjectCollection} with id,name
     */
	public static DynamicObjectCollection loadBillTypeCollection(String algoKey,QFilter[] qFilterArr){
		// Selects only id and name.
		String selectField="id, name";
		
		return loadBillTypeCollection(algoKey,selectField,qFilterArr,null);
	}
    /**
     * loadBillTypeInfos by filter<br/>
     * <p>
     * loadBillTypeInfos selectfields by special filter
     *
     * @param qFilterArr query filters
     * @return DataSet {@link DataSet}
     */
	public static DataSet loadBillTypeDataSet(String algoKey,String selectField,QFilter[] qFilterArr, String orderBys){
		// The caller owns the returned DataSet and must close it.
		return QueryServiceHelper.queryDataSet(algoKey, FORM_KEY, selectField, qFilterArr, orderBys);
	}

    /**
     * loadBillTypeInfos by filter<br/>
     * <p>
     * loadBillTypeInfos selectfields by special filter
     *
     * @param qFilterArr query filters
     * @param orderBys orderby
     * @return DynamicObjectCollection {@link DynamicObjectCollection}
     */
    public static DynamicObjectCollection loadBillTypeCollection(String algoKey,String selectField,QFilter[] qFilterArr, String orderBys) {
		// algoKey is ignored here; a fixed query key is used instead.
		return QueryServiceHelper.query("BillTypeReader.loadBillTypeInfos", FORM_KEY, selectField, qFilterArr, orderBys);
	}
}
