/*
 * Holds a voucher template's matching data for one bill type. The constructor does all the work:
 * it finds the template's book types, or all book types when none are set, and reads the template
 * definition from "fxml". When the template was defined on a different source bill, it rewrites
 * the org field and filter fields to the bill's own fields. It then keeps the resulting org field,
 * filter, event class, voucher date setting and account table id. The other members only get and
 * set these values, and the getters return the held objects themselves.
 */
package kd.fi.ai.mservice.service.helper;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.exception.DapException;
import kd.fi.ai.util.FieldReplaceUtil;

/**
 * 凭证模板缓存数据
 */
public class VchTemplateMainData implements Serializable {

    /**
     * Fixed serialization id, so that serialized instances stay readable while the fields remain
     * compatible.
     */
    private static final long serialVersionUID = 8445224199446026197L;

    /**
     * 凭证模板信息
     */
    private DynamicObject VchTemplate;

    /**
     * 凭证模板ID
     */
    private Long temId;

    /**
     * 业务组织字段
     */
    private String bizOrgField;
    /**
     * 凭证模板过滤条件
     */
    private VchTplExpression filterExpress;

    /**
     * 账簿类型（适用帐薄）
     */
    private Set<Long> bookTypeIds = new HashSet<Long>(2);
    /**
     * 事件类型（适用事件）
     */
    private Long eventClassId;
    /**
     * 匹配的单据
     */
    private Set<Long> matchSourcebillid = new HashSet<>(16);

    /**
     * 凭证日期设置
     */
    private VchExpireDate vchDateBox;

    /**
     * 核算表ID
     */
    private Long accountTableId;

    /**
     * 匹配的单据类型
     */
    private String billTypeKey;

    /**
     * 凭证模板缓存数据
     * @param VchTemplate 凭证模板信息
     * @param billids 匹配单据
     * @param billTypeKey 单据实体
     */
    public VchTemplateMainData(DynamicObject VchTemplate, Set<Long> billids, String billTypeKey) {
        this.billTypeKey = billTypeKey;
        this.VchTemplate = VchTemplate;
        // The id is parsed from the primary key's string form, so a key that is not a long number
        // fails here with NumberFormatException.
        this.temId = Long.parseLong(VchTemplate.getPkValue().toString());
        DynamicObjectCollection bookTypeCol = VchTemplate.getDynamicObjectCollection("booktype");
        if (bookTypeCol != null && bookTypeCol.size() > 0){
            // Each booktype row's fbasedataid.id becomes one book type, and duplicates collapse in
            // the set.
            this.bookTypeIds = bookTypeCol.stream().map(v -> v.getLong("fbasedataid.id")).collect(Collectors.toSet());
        } else {
            // 添加所有账簿类型
            String sql = "select fid from t_bd_accountbookstype;";
            // A template with no book types applies to every book type, so all fids from
            // t_bd_accountbookstype on the fi route are loaded instead. try-with-resources closes
            // the DataSet even if reading a row throws.
            try (DataSet queryDataSet = DB.queryDataSet(VchTemplateMainData.class.getName(), DBRoute.of("fi"), sql);) {
                Iterator<Row> iterator = queryDataSet.iterator();
                while (iterator.hasNext()) {
                    bookTypeIds.add(iterator.next().getLong("fid"));
                }
            }

        }
        String toJson = VchTemplate.getString("fxml");
        VCHTemplate vchTemplate = null;
        try {
            vchTemplate = VCHTemplate.deserializeFromString(toJson, null);
        } catch (Exception e) {
            // A failure to read the template is rethrown as DapException naming the template id.
            throw new DapException("--DAP--deserializeVchtemplate Fail:" + temId, e.getCause());
        }
        // 替换模板中过滤字段。
        DynamicObject dyn = BusinessDataServiceHelper.loadSingle(this.temId,"ai_vchtemplate","fsourcebill.id");
        String templateEntityNumber = dyn.getString("fsourcebill.id");
        // When the template was built on another source bill, FieldReplaceUtil gives a map from
        // the template's field names to those of billTypeKey. The org field is replaced only if it
        // has an entry in that map, and the filter set is rewritten only if one exists.
        if (!templateEntityNumber.equals(this.billTypeKey)) {
            Map<String, String> commonAndSourceFieldcol = FieldReplaceUtil.getCommonAndSourceFieldcol(vchTemplate.getSourceBill(), this.billTypeKey);
            if (commonAndSourceFieldcol.containsKey(vchTemplate.getAcctOrgSet())){
                vchTemplate.setAcctOrgSet(commonAndSourceFieldcol.get(vchTemplate.getAcctOrgSet()));
            }
            if (vchTemplate.getFilterSet() != null){
                // 替换模板中单据字段
                VchTplExpression filterSet = FieldReplaceUtil.replaceFilterSet(vchTemplate.getFilterSet(), commonAndSourceFieldcol);
                vchTemplate.setFilterSet(filterSet);
            }
        }
        // 组织字段
        this.bizOrgField = vchTemplate.getAcctOrgSet();
        this.filterExpress = vchTemplate.getFilterSet();
        this.eventClassId = vchTemplate.getEventClassId();
        // billids is copied, so later changes to the caller's set do not affect this object.
        this.matchSourcebillid = new HashSet<>(billids);
        this.vchDateBox = vchTemplate.getVchDateSet2();
        this.accountTableId = vchTemplate.getAcctTableId();
    }

    /**
     *
     * 获取凭证模板信息
     *
     * @return VchTemplate 凭证模板信息
     */

    public DynamicObject getVchTemplate() {
        return VchTemplate;
    }

    /**
     *
     * 设置凭证模板信息
     *
     * @param vchTemplate
     *            凭证模板信息
     */

    public void setVchTemplate(DynamicObject vchTemplate) {
        VchTemplate = vchTemplate;
    }

    /**
     *
     * 获取凭证模板ID
     *
     * @return temId 凭证模板ID
     */

    public Long getTemId() {
        return temId;
    }

    /**
     *
     * 设置凭证模板ID
     *
     * @param temId
     *            凭证模板ID
     */

    public void setTemId(Long temId) {
        this.temId = temId;
    }

    /**
     *
     * 获取业务组织字段
     *
     * @return bizOrgField 业务组织字段
     */

    public String getBizOrgField() {
        return bizOrgField;
    }

    /**
     *
     * 设置业务组织字段
     *
     * @param bizOrgField
     *            业务组织字段
     */

    public void setBizOrgField(String bizOrgField) {
        this.bizOrgField = bizOrgField;
    }

    /**
     *
     * 获取凭证模板过滤条件
     *
     * @return filterExpress 凭证模板过滤条件
     */

    public VchTplExpression getFilterExpress() {
        return filterExpress;
    }

    /**
     *
     * 设置凭证模板过滤条件
     *
     * @param filterExpress
     *            凭证模板过滤条件
     */

    public void setFilterExpress(VchTplExpression filterExpress) {
        this.filterExpress = filterExpress;
    }

    /**
     *
     * 获取账簿类型（适用帐薄）
     *
     * @return bookTypeIds 账簿类型（适用帐薄）
     */

    public Set<Long> getBookTypeIds() {
        // Returns the held set itself, so changes by the caller change this object's book types.
        return bookTypeIds;
    }

    /**
     *
     * 设置账簿类型（适用帐薄）
     *
     * @param bookTypeIds
     *            账簿类型（适用帐薄）
     */

    public void setBookTypeIds(Set<Long> bookTypeIds) {
        this.bookTypeIds = bookTypeIds;
    }

    /**
     *
     * 获取事件类型（适用事件）
     *
     * @return eventClassId 事件类型（适用事件）
     */

    public Long getEventClassId() {
        return eventClassId;
    }

    /**
     *
     * 设置事件类型（适用事件）
     *
     * @param eventClassId
     *            事件类型（适用事件）
     */

    public void setEventClassId(Long eventClassId) {
        this.eventClassId = eventClassId;
    }

    /**
     *
     * 获取匹配的单据
     *
     * @return matchSourcebillid 匹配的单据
     */

    public Set<Long> getMatchSourcebillid() {
        return matchSourcebillid;
    }

    /**
     *
     * 设置匹配的单据
     *
     * @param matchSourcebillid
     *            匹配的单据
     */

    public void setMatchSourcebillid(Set<Long> matchSourcebillid) {
        // Stores the given set without copying, unlike the constructor.
        this.matchSourcebillid = matchSourcebillid;
    }

    public VchExpireDate getVchDateBox() {
        return vchDateBox;
    }

    public void setVchDateBox(VchExpireDate vchDateBox) {
        this.vchDateBox = vchDateBox;
    }

    public Long getAccountTableId() {
        return accountTableId;
    }

    public void setAccountTableId(Long accountTableId) {
        this.accountTableId = accountTableId;
    }
}
