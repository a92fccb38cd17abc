/*
 * Navigation page plugin that opens a form or a list when one of its tiles or the matching picture
 * is clicked. Every target key is registered twice, once plain and once with the suffix "_pic".
 * Both forms of the key open the same target in a new tab of _submaintab_.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;

public class AIIndex extends AbstractFormPlugin{
	/**
	 * Keys in this set open as lists in bos_list; any other key opens as a form with that id.
	 */
	private Set<String> listUIs = new HashSet<>();
	 public void initialize() {
		 listUIs.add("gl_voucher");
		 listUIs.add("ai_vchentrytype");
		 listUIs.add("ai_vchtemplate");
		 listUIs.add("ai_vchtemplateedit");
		 
		 Iterator<String> it = listUIs.iterator();
		 while(it.hasNext()) {
			 addListener(it.next());
		 }
		 
		 // Registered for clicks but not in listUIs, so it opens as a plain form.
		 addListener("ai_buildvchwizard");
	 }
	 
	 private void addListener(String key) {
		 addClickListeners(new String[]{key,key+"_pic"});
	 }
	 
	 public void click(EventObject evt) {
		 Control btn = (Control)evt.getSource();
		 String entityName = btn.getKey();
		 
		 // Strips the four-character suffix, for example "ai_vchtemplate_pic" becomes
		 // "ai_vchtemplate", so the picture opens the same target as its tile.
		 if(entityName.endsWith("_pic")) {
			 entityName = entityName.substring(0,entityName.length()-4);
		 }
		 
		 FormShowParameter parameter = null;
		 if(listUIs.contains(entityName)) {
			 parameter = new ListShowParameter();
			 ((ListShowParameter)parameter).setBillFormId(entityName);
			 parameter.setFormId("bos_list");
		 }else {
			 parameter = new FormShowParameter();
			 parameter.setFormId(entityName);
		 }
		 
		 parameter.getOpenStyle().setShowType(ShowType.NewTabPage);
		 parameter.getOpenStyle().setTargetKey("_submaintab_");
		 this.getView().showForm(parameter);
	 }
}
