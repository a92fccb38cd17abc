/*
 * Drives the accounting event list. It sets default filter values, hides events whose paging is
 * uncommit, and supplies AiEventListProvider so rows carry a voucher number. Hyperlink clicks open
 * the linked voucher or business voucher. The org filter is limited to orgs where the user may
 * view events. getOrgComboItems builds those items and writes their ids to the page cache under
 * "orglist", and filterContainerInit reads that entry back straight after.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.event.AiEventUtil;

public class AiEventList extends AbstractListPlugin {

	private static final String VOUNCHERNUMBER = "vounchernumber";

	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
		// Each common filter column is cast to CommonFilterColumn, so every column here must be of
		// that type.
		List<FilterColumn> listFilterColumns = args.getCommonFilterColumns();
		Iterator<FilterColumn> iterator = listFilterColumns.iterator();
		while (iterator.hasNext()) {
			FilterColumn filterColumn = iterator.next();
			CommonFilterColumn commFilter = (CommonFilterColumn) filterColumn;
			String fieldName = commFilter.getFieldName();
			switch (fieldName) {
			case "eventclass.number": // 会计事件过滤字段默认选中第一个下拉项
				// When there are no combo items, no default is set.
				if (commFilter.getComboItems() != null && !commFilter.getComboItems().isEmpty()) {
					commFilter.setDefaultValue(commFilter.getComboItems().get(0).getValue());
				}
				break;
			case "org.name": // 业务单元过滤字段设置默认当前用户某业务单元
				// The default starts from the current org. A null item list, meaning all orgs are
				// allowed, keeps it. An empty list gives 0. If the current org is outside the
				// allowed ids, the first item's id is used. Example: allowed ids 11 and 12 with
				// current org 7 give a default of 11.
				long bussOrg = RequestContext.get().getOrgId();
				List<ComboItem> comboItems = getOrgComboItems();
				if (comboItems != null && comboItems.size() > 0) {
					commFilter.setComboItems(getOrgComboItems());
					// 只可查看有权限业务单元的事件
					List<Long> orgIds = Arrays.asList(SerializationUtils
							.fromJsonString(getPageCache().get("orglist"), Long[].class));
					if (!orgIds.contains(bussOrg)) {
						bussOrg = Long.parseLong(comboItems.get(0).getValue());
					}
				} else if (comboItems != null && comboItems.size() == 0) {
					bussOrg = 0;
				}
				commFilter.setDefaultValue(String.valueOf(bussOrg));
				break;
			default:
				break;
			}
		}
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		// This is added to the base class's filters, so uncommit events never appear here.
		// AiEventEdit writes uncommit when an import row's paging is true.
		e.getQFilters().add(new QFilter("paging", "!=", "uncommit"));
	}

	@Override
	public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
		super.beforeCreateListDataProvider(args);
		// Replaces the default provider so each page of rows gets the vounchernumber column
		// filled.
		args.setListDataProvider(new AiEventListProvider());
	}

	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		super.billListHyperLinkClick(args);
		BillList billList = this.getControl("BillListAp");
		HyperLinkClickEvent hyperClick = args.getHyperLinkClickEvent();
		if (VOUNCHERNUMBER.equals(hyperClick.getFieldName())) {
			// Cancelling suppresses the list's default hyperlink action for this field.
			args.setCancel(true);
			Object primaryKey = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
			// The primary key is cast to Long. Only the voucherid of the first returned row is
			// opened, in edit status on a new main tab.
			DynamicObjectCollection dyns = AiEventUtil.queryDapRelationById((Long) primaryKey);
			if (dyns == null || dyns.isEmpty()) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("凭证不存在", "AiEventList_1", "fi-ai-formplugin"));
				return;
			}
			BillShowParameter vou = new BillShowParameter();
			vou.setFormId("gl_voucher");
			vou.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			vou.setPkId(dyns.get(0).getString("voucherid"));
			vou.setStatus(OperationStatus.EDIT);
			this.getView().showForm(vou);
		} else if ("bizvoucherid".equals(hyperClick.getFieldName())) {
			args.setCancel(true);
			Object primaryKey = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
			List<QFilter> filters = new ArrayList<>();
			filters.add(new QFilter("sourcebill.number", "=", "ai_event"));
			// Matches the business voucher whose source bill type is ai_event and whose source id
			// is this event's key.
			filters.add(new QFilter("sourcebillid", "=", primaryKey));
			DynamicObject dyn = BusinessDataServiceHelper.loadSingleFromCache("ai_bizvoucher",
					filters.toArray(new QFilter[0]));
			if (dyn == null) {
				this.getView()
						.showErrorNotification(ResManager.loadKDString("业务凭证不存在", "AiEventList_2", "fi-ai-formplugin"));
				return;
			}
			BillShowParameter bizvou = new BillShowParameter();
			bizvou.setFormId("ai_bizvoucher");
			bizvou.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			bizvou.setPkId(dyn.getPkValue());
			bizvou.setStatus(OperationStatus.EDIT);
			this.getView().showForm(bizvou);
		}
	}

	/**
	 * 根据用户权限，取得该用户可查看事件的业务单元
	 * 
	 * @return 有权限业务单元的下拉项，拥有全部业务单元权限时返回null
	 */
	private List<ComboItem> getOrgComboItems() {
		// Permission is checked for the view permission on ai_event in the app registered as iep,
		// for the current user.
		String appId = AppMetadataCache.getAppInfo("iep").getId();
		HasPermOrgResult permOrgRs = PermissionServiceHelper.getAllPermOrgs(
				Long.parseLong(RequestContext.get().getUserId()), appId, "ai_event", PermissonType.VIEW.getPermId());
		// Items are built only for users limited to some orgs. Each item shows the org name and
		// holds the org id as a string. The same ids are cached as a JSON array for
		// filterContainerInit.
		if (!permOrgRs.hasAllOrgPerm()) {
			DynamicObjectCollection dyns = QueryServiceHelper.query("bos_org", "id,name",
					new QFilter("id", "in", permOrgRs.getHasPermOrgs()).toArray());
			List<ComboItem> comboItems = new ArrayList<>(dyns.size());
			List<Long> orgIds = new ArrayList<>(dyns.size());
			for (DynamicObject dyn : dyns) {
				ComboItem c = new ComboItem();
				c.setCaption(new LocaleString(dyn.getString("name")));
				c.setValue(dyn.getString("id"));
				orgIds.add(dyn.getLong("id"));
				comboItems.add(c);
			}
			getPageCache().put("orglist", SerializationUtils.toJsonString(orgIds));
			return comboItems;
		} else {
			return null;
		}
	}
}
