/*
 * Field picker dialog that shows fields in a tree and returns the chosen node's id to the opening
 * form. With the AiMappingEdit custom parameter it builds the tree from the metadata of a
 * serialized source or target bill and sets an isMapping page-cache flag, which makes OK append
 * the node text to the id. Otherwise it lists an event class's fields and entry fields. OK rejects
 * parent nodes, while a double click returns any node id directly.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.fi.ai.util.GLUtil;

public class EventFieldSelectorPlugin extends AbstractFormPlugin implements TreeNodeClickListener{
	/**
	 * Custom parameter holding the primary key of the ai_eventclass record to list; without it the
	 * parent view's data is used.
	 */
	public static final String PARAM_EVENTCLASS = "eventclass";
	public static final String PARAM_SHOWENTRY = "showentry";
	private static final String SOURCEBILL = "sourcebill";
	private static final String TARGETBILL = "targetbill";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "btnok", "btncancel"});
		TreeView tree = (TreeView) this.getControl("tv_fields");
		tree.addTreeNodeClickListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		FormShowParameter param = this.getView().getFormShowParameter();
		String aiMappingEdit = (String) param.getCustomParam("AiMappingEdit");
		TreeView tree = (TreeView) this.getControl("tv_fields");
		// Any non-blank AiMappingEdit value picks mapping mode; getRootAiMapping then accepts only
		// sourcebill or targetbill.
		if(StringUtils.isNotBlank(aiMappingEdit)) {
			//单据映射页面字段选择
			tree.addNode(getRootAiMapping());
		}else {
			//原有业务类型，展示根节点
			tree.addNode(getRoot());
		}
	}
	
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control ctlSource = (Control) evt.getSource();
		if("btnok".equalsIgnoreCase(ctlSource.getKey())){			
			TreeView tree = (TreeView) this.getControl("tv_fields");
			// Blocks OK when there is no tree state, no focused node, or a focused node flagged
			// isParent, so only field leaves can be returned.
			if(tree.getTreeState()==null||tree.getTreeState().getFocusNodeId()==null||(Boolean)tree.getTreeState().getFocusNode().get("isParent")){
				this.getView().showMessage(ResManager.loadKDString("请选择一个字段", "EventFieldSelectorPlugin_0", "fi-ai-formplugin", new Object[0]));
				return;
			}
			String nodeId = tree.getTreeState().getFocusNodeId();
			// Mapping mode returns "id,text", e.g. "billno,Bill No."; the flag is removed once
			// used.
			if("true".equals(getPageCache().get("isMapping"))) {
				String name = (String) tree.getTreeState().getFocusNode().get("text");
				nodeId += "," + name;
				getPageCache().remove("isMapping");
 			}
			this.getView().returnDataToParent(nodeId);
			this.getView().close();			
		} else  if("btncancel".equalsIgnoreCase(ctlSource.getKey())){
			this.getView().close();
		} 
	}

	/**
	 * Returns the clicked node's id without the parent-node check or the mapping-mode text suffix
	 * that OK applies.
	 */
	public void treeNodeDoubleClick(TreeNodeEvent evt) {
		this.getView().returnDataToParent(evt.getNodeId());
		this.getView().close();
	}

	/**
	 * Root id is the event class number. Fields whose fieldtype is "entry" become opened branch
	 * nodes holding that entry's fields from entryentity, and all other fields become leaves.
	 */
	private TreeNode getRoot() {
		DynamicObject evtClass = getEventClass();
		TreeNode root = new TreeNode();
		root.setId(evtClass.getString("number"));
		if(StringUtils.isEmpty(evtClass.getString("name"))){
			root.setText(ResManager.loadKDString("根节点", "EventFieldSelectorPlugin_1", "fi-ai-formplugin", new Object[0]));
		}else{
			root.setText(evtClass.getString("name"));
		}
		root.setIsOpened(true);
		DynamicObjectCollection fields = evtClass.getDynamicObjectCollection("fieldentryentity");
		for (DynamicObject field : fields) {
			TreeNode node = new TreeNode();
			node.setId(field.getString("fieldname"));
			node.setText(field.getString("fieldalias"));
			node.setParentid(root.getId());
			if(field.getString("fieldtype")!=null&&field.getString("fieldtype").equals("entry")) {
				root.addChild(node);
				node.setIsOpened(true);
				node.setData("xxx");//不为空才认为是树的父节点
				DynamicObjectCollection fs = field.getDynamicObjectCollection("entryentity");		
				for(DynamicObject f : fs) {				
					TreeNode n = new TreeNode();
					n.setId(f.getString("entryfieldname"));
					n.setText(f.getString("entryfieldalias"));		
					n.setParentid(node.getId());
					node.addChild(n);
				}
			}else {
				node.setLeaf(true);
				root.addChild(node);
			}
		}
		return root;
	}
	
	   /**
	    * Fills node with the child properties of an entry property, recursing into sub-entry
	    * properties so nested entries appear under their own node.
	    */
	   private void addNode(IDataEntityProperty property,TreeNode node) {
	    	//子单据体下拉框
	    	EntryProp entryProp = (EntryProp) property;
	    	DataEntityPropertyCollection entrycollection = entryProp._collectionItemPropertyType.getProperties();
	    	Iterator <IDataEntityProperty> iteratorChild = entrycollection.iterator();
		   	 while(iteratorChild.hasNext()) {
		    		 TreeNode nodeChild = new TreeNode();
		    		 IDataEntityProperty propertyChild = iteratorChild.next();
		    		 String idChild = propertyChild.getName();
		    		 // Recursion runs before the id filter below, so a skipped property still has
		    		 // its children built, though they never reach the tree.
		    		 if(propertyChild instanceof SubEntryProp) {
		    			 //是子单据体 则调用递归方法在执行一次循环
		    			 addNode(propertyChild,nodeChild);
		    		 }
		    		 // Skips the primary key and any name containing "_id", e.g. "org_id", so id
		    		 // columns are not offered.
		    		 if (!"id".equals(idChild)&&!idChild.contains("_id")){
		    			 nodeChild.setId(idChild);
			    		 if(propertyChild.getDisplayName() != null) {
			    			 nodeChild.setText(propertyChild.getDisplayName().getLocaleValue());
			    		 }
			    		 node.addChild(nodeChild);
		    		 }
		    	 }
	    }
	 
	   /**
	    * Picks the serialized bill by the AiMappingEdit value and lists its main entity's
	    * properties under a root named after the bill. It then marks the page cache for mapping
	    * mode.
	    */
	   private TreeNode getRootAiMapping() {
		   	FormShowParameter param = this.getView().getFormShowParameter();
		    DynamicObject obj = null;
		    if(SOURCEBILL.equals(param.getCustomParam("AiMappingEdit"))) {
		    	obj = (DynamicObject) GLUtil.fromSerializedString((String) param.getCustomParam(SOURCEBILL));
		    }else if(TARGETBILL.equals(param.getCustomParam("AiMappingEdit"))) {
		    	obj = (DynamicObject) GLUtil.fromSerializedString((String) param.getCustomParam(TARGETBILL));
		    }
		    // Covers an AiMappingEdit value other than sourcebill or targetbill, or a bill that
		    // deserializes to null; the message is shown and null is returned.
		    if(obj == null) {
		    	this.getView().showMessage(ResManager.loadKDString("表单不能为空", "EventFieldSelectorPlugin_2", "fi-ai-formplugin", new Object[0]));
		    	return null;
		    }
		    TreeNode root = new TreeNode();
		    root.setId(obj.getString("id"));
		    root.setIsOpened(true); 
		    root.setText(obj.getString("name"));
		    // The bill's id value is used as the entity number to fetch its metadata.
		    MainEntityType et = MetadataServiceHelper.getDataEntityType(obj.getString("id"));
		    DataEntityPropertyCollection collection = et.getProperties();
		    Iterator <IDataEntityProperty> iterator = collection.iterator();
		    while(iterator.hasNext()) {
		    	TreeNode node = new TreeNode();
		    	 IDataEntityProperty property = iterator.next();
		    	 String id = property.getName();
		    	 if(property instanceof EntryProp) {
		    		 addNode(property,node);
		    	 }
		    	 if (!"id".equals(id)&&!id.contains("_id")){
			    	 node.setId(id);
			    	 if(property.getDisplayName() != null) {
			    		 node.setText(property.getDisplayName().getLocaleValue());
			    	 }
		    		 root.addChild(node);
		    	 }
		    }
		    // Set only after a tree is built; click reads it to append the node text.
		    getPageCache().put("isMapping", "true");
		    return root;
	}
		
	/**
	 * Falls back to the parent view's current data entity when no event class key was passed.
	 * Otherwise it loads ai_eventclass from cache, and a key that is not a long fails in
	 * parseLong.
	 */
	private DynamicObject getEventClass() {
		DynamicObject evtClass = null;
		FormShowParameter param = this.getView().getFormShowParameter();
		Object eventClassPk = param.getCustomParam(PARAM_EVENTCLASS);
		if (eventClassPk == null) {
			evtClass = getView().getParentView().getModel().getDataEntity(true);			
		} else {
			evtClass = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(eventClassPk.toString()), "ai_eventclass");			
		}
		return evtClass;
	}

	
}
