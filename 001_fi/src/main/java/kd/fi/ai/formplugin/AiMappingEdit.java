/*
 * Bill plugin for a template that maps fields of a source bill (sourcebill) to fields of a target
 * bill (targetbill), one pair per billbody row. Both bill pickers are filtered the same way.
 * Changing a bill clears the row columns that depend on it. Clicking a full-field cell opens the
 * ai_eventfieldsel modal with that bill serialized, and closedCallBack writes the returned value
 * into the focused row. Saving is blocked until both bills are set and differ, and every row has
 * distinct, non-blank, non-seq field names on both sides.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.CellClickEvent;
import kd.bos.form.control.events.CellClickListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.fi.ai.enums.CheckBoxEnum;
import kd.fi.ai.util.GLUtil;

/**
 * 源单和目标单字段定义
 *
 */
public class AiMappingEdit extends AbstractBillPlugIn implements ClickListener, RowClickEventListener, CellClickListener {

	private static final String SOURCEBILL = "sourcebill";
	private static final String TARGETBILL = "targetbill";
	private static final String SOURCEFIELDDESC = "sourcefielddesc";
	private static final String TARGETFIELDDESC = "targetfielddesc";
	/**
	 * The full columns hold the whole string returned by the field picker; the desc columns hold
	 * only its first comma-separated part.
	 */
	private static final String SOURCEFIELDFULL = "sourcefieldfull";
	private static final String TARGETFIELDFULL = "targetfieldfull";
	private static final String BILLBODY = "billbody";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Routes cell clicks on the mapping rows to cellClick.
		EntryGrid sonGrid = getView().getControl(BILLBODY);
		sonGrid.addCellClickListener(this);
		this.addItemClickListeners("toolbarap");
		BasedataEdit sourcebillEdit = this.getControl(SOURCEBILL);
		// The picker lists only BillFormModel forms whose voucher flag is true and whose app has
		// deploystatus "2"; the target picker below uses the same filter.
		sourcebillEdit.addBeforeF7SelectListener(evt -> {
			QFilter modeltypeQfilter = new QFilter("modeltype", "=", "BillFormModel");
			QFilter voucherQfilter = new QFilter("voucher", "=", CheckBoxEnum.TRUE.getValue());
			QFilter appFilter = new QFilter("bizappid.deploystatus", "=", "2");
			modeltypeQfilter.and(voucherQfilter).and(appFilter);
			ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
			list.getListFilterParameter().setFilter(modeltypeQfilter);
		});

		BasedataEdit targetbillEdit = this.getControl(TARGETBILL);
		targetbillEdit.addBeforeF7SelectListener(evt -> {
			QFilter modeltypeQfilter = new QFilter("modeltype", "=", "BillFormModel");
			QFilter voucherQfilter = new QFilter("voucher", "=", CheckBoxEnum.TRUE.getValue());
			QFilter appFilter = new QFilter("bizappid.deploystatus", "=", "2");
			modeltypeQfilter.and(voucherQfilter).and(appFilter);
			ListShowParameter list = (ListShowParameter) evt.getFormShowParameter();
			list.getListFilterParameter().setFilter(modeltypeQfilter);
		});
	}

	@Override
	public void initialize() {
		super.initialize();
		// 单击事件
		this.addClickListeners(new String[] { SOURCEBILL, TARGETBILL });
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		IDataModel model = this.getModel();
		AbstractOperate sourceOperate = (AbstractOperate) args.getSource();
		String key = sourceOperate.getOperateKey();
		// Only the save operation is checked. Checks run in order, and the first failure shows one
		// message and cancels the save.
		if ("save".equals(key)) {
			DynamicObjectCollection bodys = model.getEntryEntity(BILLBODY);
			DynamicObject source = (DynamicObject) model.getValue(SOURCEBILL);
			DynamicObject target = (DynamicObject) model.getValue(TARGETBILL);
			if (source == null || target == null) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("公共表单和源表单不能为空。", "MappingTemplateEdit_01", "fi-ai-formplugin"));
				args.setCancel(true);
				return; // 直接退出
			}

			// The ids are read as strings, so equal ids mean the same form was picked on both
			// sides.
			String sourceId = (String) source.get("id");
			String targetId = (String) target.get("id");
			if (sourceId.equals(targetId)) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("公共表单和源表单不能为同一表单。", "MappingTemplateEdit_02", "fi-ai-formplugin"));
				args.setCancel(true);
				return;

			}

			if (bodys.size() == 0) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("公共表单和源表单字段不能为空。", "MappingTemplateEdit_03", "fi-ai-formplugin"));
				args.setCancel(true);
				return; // 记录行数为0
			}

			// Each row is checked for a blank source, then a blank target, then seq, then
			// duplicates. Messages use 1-based row numbers, i + 1.
			for (int i = 0; i < bodys.size(); i++) {
				DynamicObject field = bodys.get(i);
				String sourcefield = field.getString(SOURCEFIELDDESC);
				String targetfield = field.getString(TARGETFIELDDESC);
				if (StringUtils.isBlank(sourcefield)) {
					this.getView().showErrorNotification(String.format(
							ResManager.loadKDString("公共表单字段第%s行为空。", "MappingTemplateEdit_04", "fi-ai-formplugin"), i + 1));
					args.setCancel(true);
					return;
				}

				if (StringUtils.isBlank(targetfield)) {
					this.getView().showErrorNotification(String
							.format(ResManager.loadKDString("源表单字段第%s行为空。", "MappingTemplateEdit_05", "fi-ai-formplugin"),
									i + 1));
					args.setCancel(true);
					return;
				}

				// The seq field is rejected on either side of a row.
				if ("seq".equals(targetfield) || "seq".equals(sourcefield)) {
					this.getView().showErrorNotification(ResManager.loadKDString("分录行号不能作为映射列。",
							"MappingTemplateEdit_06", "fi-ai-formplugin"));
					args.setCancel(true);
					return;
				}

				// Each row is compared only with later rows, so each pair is checked once. For
				// example, rows 2 and 4 with the same source desc give the message "2" and "4".
				for (int j = i + 1; j < bodys.size(); j++) {
					DynamicObject field2 = bodys.get(j);
					String sourcefield2 = field2.getString(SOURCEFIELDDESC);
					String targetfield2 = field2.getString(TARGETFIELDDESC);
					if (sourcefield.equals(sourcefield2)) {
						this.getView().showErrorNotification(String.format(
								ResManager.loadKDString("公共表单字段第%1$s行和第%2$s行重复。", "MappingTemplateEdit_07",
										"fi-ai-formplugin"),
								i + 1, j + 1));
						args.setCancel(true);
						return;
					}

					if (targetfield.equals(targetfield2)) {
						this.getView().showErrorNotification(String.format(
								ResManager.loadKDString("源表单字段第%1$s行和第%2$s行重复。", "MappingTemplateEdit_08",
										"fi-ai-formplugin"),
								i + 1, j + 1));
						args.setCancel(true);
						return;
					}
				}
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		IDataModel model = this.getModel();
		String source = e.getProperty().getName();
		// Changing the source bill clears all four field columns in every row; changing the target
		// bill clears only the target columns.
		if (SOURCEBILL.equals(source)) {
			DynamicObjectCollection bodys = model.getEntryEntity(BILLBODY);
			if (bodys != null && bodys.size() > 0) {
				for (int i = 0; i < bodys.size(); i++) {
					model.setValue(SOURCEFIELDDESC, "", i);
					model.setValue(TARGETFIELDDESC, "", i);
					model.setValue(SOURCEFIELDFULL, "", i);
					model.setValue(TARGETFIELDFULL, "", i);
				}
			}
		} else if (TARGETBILL.equals(source)) {
			DynamicObjectCollection bodys = model.getEntryEntity(BILLBODY);
			if (bodys != null && bodys.size() > 0) {
				for (int i = 0; i < bodys.size(); i++) {
					model.setValue(TARGETFIELDDESC, "", i);
					model.setValue(TARGETFIELDFULL, "", i);
				}
			}
		}
	}

	@Override
	public void cellClick(CellClickEvent event) {
		String key = event.getFieldKey();

		// Column key "0" is ignored.
		if ("0".equals(key)) {
			return;
		}

		IDataModel model = this.getModel();
		DynamicObject sourcebill = (DynamicObject) model.getValue(SOURCEBILL);
		DynamicObject targetbill = (DynamicObject) model.getValue(TARGETBILL);
		DynamicObject obj = null;
		FormShowParameter param = new FormShowParameter();
		// Compares the two values by reference; the id-based check runs at save.
		if (sourcebill == targetbill && sourcebill != null) {
			this.getView().showErrorNotification(
					ResManager.loadKDString("公共表单和源表单不能为同一表单。", "MappingTemplateEdit_02", "fi-ai-formplugin"));
			return;

		}

		// A source-field click needs a source bill first. The bill goes to the picker serialized,
		// with the AiMappingEdit parameter telling it which side.
		if (SOURCEFIELDFULL.equals(key)) {
			if (sourcebill == null) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("请先选择公共表单。", "MappingTemplateEdit_09", "fi-ai-formplugin"));
				return;
			}
			obj = (DynamicObject) this.getModel().getValue(SOURCEBILL, event.getRow());
			param.setCustomParam(SOURCEBILL, GLUtil.toSerializedString(obj));
			param.setCustomParam("AiMappingEdit", SOURCEBILL);
		}
		// Same as above for the target side.
		if (TARGETFIELDFULL.equals(key)) {
			if (targetbill == null) {
				this.getView().showErrorNotification(
						ResManager.loadKDString("请先选择源表单。", "MappingTemplateEdit_10", "fi-ai-formplugin"));
				return;
			}
			obj = (DynamicObject) this.getModel().getValue(TARGETBILL, event.getRow());
			param.setCustomParam(TARGETBILL, GLUtil.toSerializedString(obj));
			param.setCustomParam("AiMappingEdit", TARGETBILL);
		}
		param.setFormId("ai_eventfieldsel");
		// The closeform action id is what closedCallBack checks to write the picked value back.
		param.setCloseCallBack(new CloseCallBack(this, "closeform"));
		param.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(param);

	}

	@Override
	public void cellDoubleClick(CellClickEvent event) {
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent backEvent) {
		super.closedCallBack(backEvent);

		IDataModel model = this.getModel();
		if ("closeform".equals(backEvent.getActionId())) {
			EntryGrid preEvtGrid = getView().getControl(BILLBODY);
			// A null return, such as a picker closed without choosing, leaves the row unchanged.
			String val = (String) backEvent.getReturnData();
			if (val != null) {
				// The row and field are taken from the grid's current focus, not from the original
				// click event, so the focus must still be on the clicked cell.
				AbstractGrid.GridState gridState = preEvtGrid.getEntryState();
				int rowIndex = gridState.getFocusRow();
				String fieldName = gridState.getFocusField();
				// For "a,b,c", the desc column gets "a" and the full column keeps "a,b,c".
				if ("sourcefieldfull".equals(fieldName))
					model.setValue("sourcefielddesc", val.split(",")[0], rowIndex);
				else if ("targetfieldfull".equals(fieldName))
					model.setValue("targetfielddesc", val.split(",")[0], rowIndex);
				// The whole returned string is written to whichever field has focus.
				model.setValue(fieldName, val, rowIndex);
			}

		}
	}

}
