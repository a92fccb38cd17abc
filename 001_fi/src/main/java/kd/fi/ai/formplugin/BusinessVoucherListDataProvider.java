/*
 * Supplies rows for the business voucher list and fills their glbillno column with voucher numbers
 * read from T_GL_VOUCHER on the "gl" route. setListFields makes sure glvoucherid is always
 * fetched, so that getData can collect the voucher ids of the current page and look up their
 * FNUMBER values in one query.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.datamodel.ListField;
import kd.bos.mvc.list.ListDataProvider;

/**
 * <p>
 * .
 * 自定义事件列表数据插件
 * </p>
 *  
 */
public class BusinessVoucherListDataProvider extends ListDataProvider {


	private static final String QUERY_SQL =
            "SELECT FID,FNUMBER FROM T_GL_VOUCHER WHERE ";

    @Override
    public void setListFields(List<ListField> listFields) {
    	boolean existBillStatus = false;
        for (ListField listField : listFields) {
           // glvoucherid is appended when the list layout lacks it, so getData can read it even if
           // the column is not shown.
           if ("glvoucherid".equals(listField.getFieldName())) {
               existBillStatus = true;
           }
        }
        if (!existBillStatus) {
            ListField field = new ListField("glvoucherid");
            field.setFieldName("glvoucherid");
            listFields.add(field);
        }
        super.setListFields(listFields);
    }

	@Override
    public DynamicObjectCollection getData(int start, int limit) {
    	// 获取父类的方法获取其原数据
        DynamicObjectCollection rows = super.getData(start, limit);
        // An empty page returns before building the IN query, which would otherwise have no ids.
        if (rows.isEmpty()) {
        	// 若无原数据则直接返回
            return rows;
        }
        // A set keeps each voucher id once, so rows sharing a voucher cause a single lookup.
        Set<Long> set = new HashSet<>();
        for (DynamicObject row : rows) {
        	Long glvoucherid = row.getLong("glvoucherid");
            set.add(glvoucherid);
        }
        Map<Long, String> map = new HashMap<>(set.size());
        SqlBuilder sqlBuilder = new SqlBuilder();
        sqlBuilder.append(QUERY_SQL).appendIn("FID", new ArrayList(set));
        try (DataSet qd = DB.queryDataSet(BusinessVoucherListDataProvider.class.getSimpleName(), DBRoute.of("gl"), sqlBuilder)) {
            Iterator<Row> it = qd.iterator();
            while (it.hasNext()) {
                Row row = it.next();
                map.put(row.getLong("FID"), row.getString("FNUMBER"));
            }
        }
        // Rows whose voucher id finds no T_GL_VOUCHER row get a null glbillno.
        for (DynamicObject row : rows) {
        	//将凭证编号重新赋值给会计凭证单据编号
            row.set("glbillno", map.get(row.getLong("glvoucherid")));
        }
        return rows;
    }

}
