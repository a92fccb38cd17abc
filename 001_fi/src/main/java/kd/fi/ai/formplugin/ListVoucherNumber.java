/*
 * Extends the list data provider with two display-only string columns, organization name and
 * account book type name, for each fetched page of rows. getData takes the page from the base
 * provider and collects the non-zero "accountbookid" values. getNumberById loads the matching
 * gl_accountbook records in one call for the whole page and keys each by its id string, with the
 * value "orgName--bookTypeName". getData then splits that value back into the two columns.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * @desc: 按账簿补充核算组织和账簿类型名称
 */
class ListVoucherNumber extends ListDataProvider {
    private static final String ORG = "morg";
    private static final String BOOKTYPE = "mbooktype";
    private static final String BOOK = "accountbookid";
    @Override
    public DynamicObjectCollection getData(int start, int limit) {
        // 获取基本字段数据
        DynamicObjectCollection rows = super.getData(start, limit);

        // 增加核算组织和账簿类型字段
        rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(ORG, String.class, ""));
        // Both properties are added to the row type before any row.set uses them; rows without a
        // matching book keep the default "".
        rows.getDynamicObjectType().addProperty(new DynamicSimpleProperty(BOOKTYPE, String.class, ""));
        // 找出存在数据的账簿对象
        List<Long> ids = new ArrayList<>(rows.size());
        for (DynamicObject row : rows) {
            long rowid = row.getLong(BOOK);
            // An id of zero means the row has no account book, so it is neither queried nor
            // filled.
            if (rowid != 0) {
                ids.add(rowid);
            }
        }
        Map<String, String> numberById = getNumberById(ids);
        if (numberById != null && numberById.size() > 0) {
            for (DynamicObject row : rows) {
                // Looks up by the id's string form to match the getPkValue().toString() keys, e.g.
                // book 1001 is looked up as "1001".
                String rowid = row.get(BOOK).toString();
                if (rowid.equals("0")) {
                    continue;
                }
                String orgAddBooktype = numberById.get(rowid);
                if (orgAddBooktype == null) {
                    continue;
                }

                // The combined value is split back apart, e.g. "Head Office--Main book" gives
                // "Head Office" for the org column and "Main book" for the book type column.
                String []split = orgAddBooktype.split("--");
                row.set(ORG, split[0]);
                row.set(BOOKTYPE, split[1]);
            }
        }
        return rows;
    }

    /**
     * Returns null both for an empty id list and when no book is found; getData handles either
     * case by leaving the added columns at "".
     */
    private Map<String, String> getNumberById(List<Long> ids) {
        if(CollectionUtils.isEmpty(ids)) {
            return null;
        }

        DynamicObject[] bookdata = BusinessDataServiceHelper.load("gl_accountbook", "org.name,bookstype.name", new QFilter[]{new QFilter("id", "in", ids)});
        Map<String, String> returnMap = new HashMap<>();
        if(bookdata.length > 0) {
            for (DynamicObject book : bookdata) {
                String orgid = book.get("org.name").toString();
                String booktypeid = book.get("bookstype.name").toString();
                returnMap.put(book.getPkValue().toString(), orgid + "--" + booktypeid);
            }
            return returnMap;
        }
        return null;
    }

}
