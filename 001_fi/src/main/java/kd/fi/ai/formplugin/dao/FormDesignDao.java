/*
 * Collects a form's list-toolbar operations into a map from operation key to display name. It
 * walks the cached toolbar metadata recursively and reads names in the current request language.
 */
package kd.fi.ai.formplugin.dao;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.FormMetadataCache;
import kd.bos.lang.Lang;

public class FormDesignDao {
	
    public FormDesignDao() {
		
	}
	public static Map<String, String> getFormOperMap(String formNumber) {
		Map<String, String> operMap = new HashMap<String, String>();

		Map<String, Object> formOperMap = FormMetadataCache.getListToolBar(formNumber); 
		iterateFormOperData(operMap,formOperMap);
		return operMap;
	}
	/**
	 * The walk is depth-first. Each item's text, else its title, is a per-language map read with
	 * the current language, or zh_CN when none is set, and its opk, else operationKey, gives the
	 * key. Nested items are visited after their parent is stored, so a repeated key keeps the last
	 * value found. For example, {opk:"save", text:{zh_CN:"X"}} under zh_CN adds save mapped to X.
	 */
	@SuppressWarnings("unchecked")
	private static void iterateFormOperData(Map<String, String> operMap,Map<String, Object> formOperMap) { 
		String langStr = "zh_CN";
		Lang lang = RequestContext.get().getLang();
		if (lang != null) {
			langStr = lang.toString();
		}
		if (formOperMap.get("items") != null && formOperMap.get("items") instanceof List) {
			List<LinkedHashMap<String, Object>> list = (List<LinkedHashMap<String, Object>>) formOperMap.get("items");		
			for (int i = 0; i < list.size(); i++) {
				String operName = "";
				String operValue = "";
			    LinkedHashMap<String, Object> map =list.get(i); 
				if (map.get("text")!=null){								
					LinkedHashMap<Object, Object> textmap = (LinkedHashMap<Object, Object>) map.get("text");
					operName =(String)textmap.get(langStr);					
				}else if (map.get("title")!=null){
					LinkedHashMap<Object, Object> textmap = (LinkedHashMap<Object, Object>) map.get("title");
					operName =(String)textmap.get(langStr);					
				} 
				if (map.get("opk")!=null){								
					operValue=(String)map.get("opk");
				}else if (map.get("operationKey")!=null){
					operValue=(String)map.get("operationKey");
				}
	  
				if (!("").equals(operName) && !("").equals(operValue) ) {
					operMap.put(operValue,operName);  
				} 
				iterateFormOperData(operMap,map); 
			}
		}
    }
}
