/*
 * List plugin for voucher entry types that keeps the accounting org chosen in the common filter
 * and passes it to opened bills. `filterContainerInit` fills the `acctorg.name` filter with the
 * orgs the user may view. Until the user has searched by org, it defaults to the current org when
 * that org is listed, else to the first item. `filterContainerSearchClick` stores the searched org
 * id under the page cache key `acctorg` and sets a flag. `beforeShowBill` forwards that id as the
 * `acctorg` custom parameter.
 */
package kd.fi.ai.formplugin;

import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.enums.PermissonType;

/**
 * 凭证录入类型维护
 * 
 */
public class VchEntryTypeList extends AbstractListPlugin{

	/**
	 * Page cache flag set to "yes" once the user has searched by org. From then on
	 * filterContainerInit no longer applies the default org.
	 */
	private static final String IS_CLICK_ORG = "isClickOrg";

	public VchEntryTypeList() {
		super();
	}
	
	/** 
	 * <p>Title: filterContainerSearchClick</p> 
	 * <p>Description: 在根据主体过滤时,将主体保存到缓存中</p> 
	 * @param args 
	 * @see kd.bos.list.plugin.AbstractListPlugin#filterContainerSearchClick(kd.bos.form.events.FilterContainerSearchClickArgs) 
	 */ 
	@Override
	public void filterContainerSearchClick(
			FilterContainerSearchClickArgs args) {

		List<Object> fieldName = args.getSearchClickEvent()
				.getCurrentCommonFilter().get("FieldName");
		if (!fieldName.isEmpty()) {
			// Only the first field name is checked and only the first value is stored.
			if ("acctorg.id".equals(fieldName.get(0))) {
				List<Object> orgList = args
						.getSearchClickEvent().getCurrentCommonFilter()
						.get("Value");

				getPageCache().put("acctorg", orgList.get(0).toString());
				getPageCache().put(IS_CLICK_ORG, "yes");
			}
		}
	}
	
    public void beforeShowBill(BeforeShowBillFormEvent e){  
        super.beforeShowBill(e);
        BillShowParameter parameter = e.getParameter();
        
		String acctorg=getPageCache().get("acctorg");
		// Before any org search the cache holds no acctorg, so the bill opens without the
		// parameter.
		if(null == acctorg || acctorg.trim().length() <= 0){
			//do nothing
		}else{
			parameter.setCustomParam("acctorg", acctorg);
		}
    }
    
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
    	 super.filterContainerInit(args);
    	 List<FilterColumn> listFilterColumns = args.getFilterContainerInitEvent().getCommonFilterColumns();
    	 setAcctOrg(listFilterColumns);
    }
    
    private void setAcctOrg(List<FilterColumn> listFilterColumns){
		for (FilterColumn  listFilter : listFilterColumns){	
			CommonFilterColumn commFilter = (CommonFilterColumn)listFilter;	
			if ("acctorg.name".equals(commFilter.getFieldName())){	
				List<ComboItem> comboItems = AccSysUtil.getAcctOrgComboItem("ai_vchentrytype", false ,PermissonType.VIEW);
				commFilter.setComboItems(comboItems);
				if (comboItems != null && comboItems.size() > 0)
				{
					if (StringUtils.isEmpty(getPageCache().get(IS_CLICK_ORG))) {
					String defaultOrgid =getDefaultId(comboItems);
					getPageCache().put("org",defaultOrgid); 
					commFilter.setDefaultValue(defaultOrgid);
					commFilter.setDefValue(defaultOrgid);
					commFilter.setMustInput(false);
				}}
				// Handling stops at the first acctorg.name column.
				break;
			}
		}

	}

    /**
     * Picks the current org id when it appears among the items, else the first item's value. For
     * example, with items 100 and 200, current org 200 gives "200" and current org 300 gives
     * "100". Null or blank items are skipped in the search only.
     */
    private String getDefaultId(List<ComboItem> items) {
    	String defaultStr;
    	Long currOrgId = RequestContext.get().getOrgId();

    	boolean isRuning = false;
    	for (int i = 0; i < items.size(); i++) {
    		if (items.get(i) == null || items.get(i).getValue().length() == 0) {
    			continue;}
    		Long nextId = Long.parseLong(items.get(i).getValue());
    		if (nextId.longValue() == currOrgId.longValue()) {
    			isRuning = true;
    			break;
    		}
    	}

    	if (isRuning) {
    		defaultStr = currOrgId.toString();
    	}
    	else{
    		defaultStr = items.get(0).getValue();
    	}

    	return defaultStr;
    }
	
}
