/*
 * Drives the edit form of an assistant-type record. It shows or hides the value-source fields
 * according to the datatype. Saves and imports are refused when the chosen type has no source, and
 * the source that does not belong to the type is cleared. Each record gets an index and a
 * flex-field code made of "b" plus the zero-padded index. New indexes come from the table's
 * current maximum findex plus one. During import, a page-cache counter keeps rows of one batch
 * from sharing an index.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.Iterator;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class AiAsstacttypeEdit extends AbstractFormPlugin implements IConfirmCallBack {

    private static final String DATATYPE = "datatype";
    private static final String VALUESOURCE = "valuesource";
    private static final String ASSISTANTTYPE = "assistanttype";
    private static final String INDEX = "index";
    private static final String FLEXFIELD = "flexfiled";
    private static final String DISPLAYPROPERTY = "displayproperty";
    /**
     * Datatype values: "1" needs a basic-data value source and "2" needs an assistant-data type;
     * any other value uses neither.
     */
    private static final String BASIC = "1";
    private static final String ASSISTANT = "2";
    private static final String CODE = "b";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("submit", "close");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    	IDataModel model = this.getModel();
		String type = (String)this.getModel().getValue(DATATYPE);
        AbstractOperate sourceOperate = (AbstractOperate) args.getSource();
        String key = sourceOperate.getOperateKey();
        if ("save".equals(key)) {
        	// An existing positive index is kept on edit, so the code never changes for a saved
        	// record; only a new record (index 0 or less) asks number() for the next one.
        	int oldIndex = (Integer) model.getValue(INDEX);
        	int maxIndex = 0;
        	if (oldIndex > 0) {
        		maxIndex = oldIndex;
        	} else {
        		maxIndex = number();
        	}
        	try {
        		if (BASIC.equals(type) && StringUtils.isBlank(this.getModel().getValue(VALUESOURCE))) {
					this.getView()
							.showTipNotification(ResManager.loadKDString("请选择基础资料值来源。", "AiAsstacttypeEdit_1",
									"fi-ai-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				} else if (ASSISTANT.equals(type) && StringUtils.isBlank(this.getModel().getValue(ASSISTANTTYPE))) {
					this.getView()
					.showTipNotification(ResManager.loadKDString("请选择辅助资料值来源。", "AiAsstacttypeEdit_2", "fi-ai-formplugin",
							new Object[0]));
					args.setCancel(true);
					return;
				} else  {
					// Only the source that matches the datatype is stored; the other one, or both
					// for other datatypes, is nulled so stale picks from an earlier datatype are
					// not saved.
					if (BASIC.equals(type)) {
						model.setValue(ASSISTANTTYPE, null);
					} else if (ASSISTANT.equals(type)) {
						model.setValue(VALUESOURCE, null);
					} else {
						model.setValue(VALUESOURCE, null);
						model.setValue(ASSISTANTTYPE, null);
					}
		        	// %06d pads to six digits, e.g. maxIndex 7 gives "b000007"; indexes above
		        	// 999999 simply produce a longer code.
		        	model.setValue(FLEXFIELD, CODE + String.format("%06d", maxIndex) );
					model.setValue(INDEX,maxIndex);
				}
			} catch (Exception ex) {
				 // Any exception cancels the save and shows its message.
				 this.getView().showErrorNotification(ex.getMessage());
				 args.setCancel(true);
			}
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        this.show();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    	 super.propertyChanged(e);
    	this.show();
    }

    /**
     * "1" shows value source and display property, "2" shows assistant type and display property,
     * and any other value hides all three. Running it both before binding and after every property
     * change keeps the layout in step with the datatype.
     */
    private void show() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
		String type = (String)this.getModel().getValue(DATATYPE);
		switch(type) {
		case "1" :
			view.setVisible(true, VALUESOURCE);
			view.setVisible(true, DISPLAYPROPERTY);
			view.setVisible(false, ASSISTANTTYPE);
			break;
		case "2" :
			view.setVisible(false, VALUESOURCE);
			view.setVisible(true, DISPLAYPROPERTY);
			view.setVisible(true, ASSISTANTTYPE);
			break;
		default:
			view.setVisible(false, VALUESOURCE);
			view.setVisible(false, ASSISTANTTYPE);
			view.setVisible(false, DISPLAYPROPERTY);
			break;
		}
	}
    /**
     * Queries max(findex) over the whole table through the entity's database route and returns it
     * plus one. An empty table or a null maximum yields 1.
     */
    private int number() {
    	int maxIndex = 0;
		// 获取实体的数据库路由
    	MainEntityType dt = EntityMetadataCache.getDataEntityType("ai_asstacttype");
    	String dbRouteKey = dt.getDBRouteKey();
		// 查询当前最大序号
        SqlBuilder sbd = new SqlBuilder();
	sbd.append("select max(findex) findex from t_ai_asstacttype ");
	DataSet queryDataSet = DB.queryDataSet(this.getClass().getName(), DBRoute.of(dbRouteKey), sbd);
		try {
			Iterator<Row> iterator = queryDataSet.iterator();
			if (iterator.hasNext()) {
				Row row = iterator.next();
				Integer findex = row.getInteger("findex");
				if (findex != null) {
					maxIndex = findex;
				}
			}
		} finally {
			if (queryDataSet != null) {
				queryDataSet.close();
			}
		}
		maxIndex = maxIndex + 1;
		return maxIndex;
    }
    
	/**
	 * 导入前校验值来源，并生成弹性域编码和序号
	 */
	public void beforeImportData(BeforeImportDataEventArgs e) {
		try {
			Map<String, Object> sourceData = e.getSourceData();
			String datatype = (String)sourceData.get(DATATYPE);
			// Datatypes other than "1" and "2" skip the source checks and still get an index.
			if(BASIC.equals(datatype)) {
				if (StringUtils.isBlank(sourceData.get(VALUESOURCE))) {
						e.setCancelMessage(ResManager.loadKDString("引入类型为基础资料时，基础资料值来源编码不能为空，请检查。", "AiAsstacttypeEdit_3", "fi-ai-formplugin", new Object[0]));
						e.setCancel(true);
						return;
					}
			} else if(ASSISTANT.equals(datatype) ) {
				if (StringUtils.isBlank(sourceData.get(ASSISTANTTYPE))) {
					e.setCancelMessage(ResManager.loadKDString("引入类型为辅助资料时，辅助资料值来源编码不能为空，请检查。", "AiAsstacttypeEdit_4", "fi-ai-formplugin", new Object[0]));
					e.setCancel(true);
					return;
				}
			}
			int maxIndex = 0;
			int index = number();
			// The database maximum does not move while an import batch is unsaved, so the page
			// cache carries the next index between rows. Example: the table max is 4, so number()
			// gives 5. The first row finds the cache empty and takes 5, then caches 6. The second
			// row still gets 5 from number(), but the cached 6 is larger, so it takes 6.
			if(StringUtils.isNotBlank(this.getPageCache().get("maxIndex"))) {
				maxIndex = Integer.parseInt(this.getPageCache().get("maxIndex"));
			}
			// Taking the larger of the cached and database values lets records saved meanwhile
			// push the counter forward.
			if (maxIndex <= index) {
				maxIndex = index;
			} 
			sourceData.put(FLEXFIELD, CODE + String.format("%06d", maxIndex));
			sourceData.put(INDEX, maxIndex);
			maxIndex++;
			this.getPageCache().put("maxIndex", maxIndex+"");
		} catch (Exception ex) {
			// Any exception cancels the row and reports its message.
			e.setCancelMessage(ex.getMessage());
			e.setCancel(true);
		}

	}
}
