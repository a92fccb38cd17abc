/*
 * Shows or hides the "tblassign" button in a list based on the selected use organization. The
 * check runs once from the default value of the "useorg.id" common filter when the filter
 * container initializes, and again when a search is clicked with that filter. setVisable makes the
 * decision from whether the organization's account book is a business unit and from the control
 * strategy of the bill form named in the custom parameter "billFormId".
 */
package kd.fi.ai.formplugin;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class ChangeCtrStrategyList extends AbstractListPlugin {
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> columnList = args.getFilterContainerInitEvent().getCommonFilterColumns();
        for(FilterColumn filterColumn :columnList){
            // Only the first default value of the use-organization filter is considered.
            if("useorg.id".equals(filterColumn.getFieldName())){
                List<Object> defaultValues = filterColumn.getDefaultValues();
                if(!defaultValues.isEmpty()) {
                    String useorg = filterColumn.getDefaultValues().get(0) + "";
                    setVisable(useorg);
                }
            }
        }

    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Object>> customfilterList = args.getSearchClickEvent().getCurrentCommonFilter();
        if (customfilterList != null && customfilterList.size() > 0) {
            // Reads only the first entries of the "FieldName" and "Value" lists, so the check runs
            // only when the first current filter is the use organization.
            String filedName = customfilterList.get("FieldName").get(0).toString();
            if ("useorg.id".equals(filedName)) {
                String useorg = customfilterList.get("Value").get(0).toString();
                setVisable(useorg);
            }
        }

    }

    /**
     * 根据使用组织是否为核算单元以及单据的控制策略，显示或隐藏分配按钮
     * @param useorg 使用组织id
     */
    private void setVisable(String useorg) {
        // When the organization is not a business unit and has a control strategy, the button is
        // shown only if the first entry's strategy is "1" or "2". Otherwise it is shown exactly
        // when the organization is not a business unit. Without "billFormId", visibility is left
        // unchanged.
        if(StringUtils.isBlank(useorg)){
            return;
        }
        boolean bizUnit = isBizUnit(Long.parseLong(useorg));
        Object formId = getView().getFormShowParameter().getCustomParams().get("billFormId");
        if(StringUtils.isNotBlank(formId)) {
            // A new in-memory bill carrying the organization as createorg exists only so
            // getCtrlStrtgy can look up that organization's strategy.
            DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject(formId + "");
            dyo.set("createorg", Long.valueOf(Long.parseLong(useorg)));
            DynamicObject ctrlStrtgy = BaseDataServiceHelper.getCtrlStrtgy(dyo);
            if (!bizUnit && ctrlStrtgy != null) {
                DynamicObject ctr = ctrlStrtgy.getDynamicObjectCollection("entryentity").get(0);
                if (!"1".equals(ctr.getString("ctrlstrategy")) && !"2".equals(ctr.getString("ctrlstrategy"))) {
                    getView().setVisible(Boolean.FALSE, new String[]{"tblassign"});
                } else {
                    getView().setVisible(Boolean.TRUE, new String[]{"tblassign"});
                }
                return;
            }
            getView().setVisible(!bizUnit, new String[]{"tblassign"});
        }
    }

    /**
     * Answers from the first gl_accountbook whose org matches the given id; an organization with
     * no account book counts as not a business unit.
     */
    private boolean isBizUnit(long orgId) {
        QFilter qFilter = new QFilter("org","=",orgId);
        DynamicObject dyn = QueryServiceHelper.queryOne("gl_accountbook", "id,isbizunit", new QFilter[]{qFilter});
        if(dyn == null){
            return false;
        }
        return dyn.getBoolean("isbizunit");
    }
}
