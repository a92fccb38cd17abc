/*
 * Drives the Dap configuration snapshot form. Choosing an organization unticks the
 * all-organizations flag and copies that organization's fopenlogger value from T_AI_DAPCONFIG_SNP,
 * on the fi route, into openlogger. Ticking the all-organizations flag clears organization and
 * book. The save button is routed to saveData.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @description: Dap配置 快照表
 */
public class AiDapConfigSnpFromPlugin extends AbstractFormPlugin {
	
	private static final String SAVE = "save";
	private static final String BOOK = "book";
	private static final String ORG = "org";
	private static final String OPEN_LOG = "openlogger";
	private static final String ALL_ORG_OPEN = "allorgopen";
	private static final String algoKey = AiDapConfigSnpFromPlugin.class.getName();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(SAVE);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
    	super.afterCreateNewData(e);
    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
    	super.propertyChanged(e);
    	String name = e.getProperty().getName();
    	ChangeData[] changeSet = e.getChangeSet();
    	switch(name) {
    		case ORG :
    			// Only the first entry of the change set is read.
    			Object newValue = changeSet[0].getNewValue();
    			if (newValue != null) {
    				this.setValueData(ORG, newValue, BOOK);
    			}
    			break;
    		case BOOK :
    			Object newValue_book = changeSet[0].getNewValue();
    			if (newValue_book != null) {
    				// keyId is null here, so setValueData returns at once and the book change
    				// alters no other field.
    				this.setValueData(BOOK, null, ORG);
    			}
    			break;
    		case ALL_ORG_OPEN :
    			Boolean newValue_allOrg = (Boolean) changeSet[0].getNewValue();
    			// Only ticking clears organization and book; unticking leaves them as they are.
    			if (newValue_allOrg) {
    				this.getModel().setValue(ORG, null);
    				this.getModel().setValue(BOOK, null);
    			}
    			break;
    	}
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        switch (key) {
            case SAVE:
            	saveData();
                break;
            default:
        }
    }
    
    private void saveData() {
    }

    /**
     * 设置不为空字段的相关数据
     * */
    private void setValueData(String key, Object keyId, String tar) {
    	// keyId must be a DynamicObject; its primary key, parsed as a long, is the FORGID
    	// parameter. Only the first row found is used, and when no row exists openlogger keeps its
    	// current value.
    	if (keyId == null) {
    		return;
    	}
    	this.getModel().setValue(ALL_ORG_OPEN, false);
    	String sql = "SELECT fopenlogger FROM T_AI_DAPCONFIG_SNP WHERE FORGID = ?";
    	DynamicObject org = (DynamicObject)keyId;
    	Object[] params = {Long.parseLong(org.getPkValue().toString())};
		DataSet queryDataSet = DB.queryDataSet(algoKey, DBRoute.of("fi"),sql, params);
		try {
			Iterator<Row> iterator = queryDataSet.iterator();
			if (iterator.hasNext()) {
				Row next = iterator.next();
				Object openlog = next.get("fopenlogger");
				this.getModel().setValue(OPEN_LOG, openlog);
				
			}
		} finally {
			// Closing in finally releases the data set even if setting the model value throws.
			queryDataSet.close();
		}
    }

}
