/*
 * Finds the ids of ai_accountmaptype records owned by a set of organisations. The second method
 * first turns one organisation into its parent organisations in the main view for a book type,
 * then passes them to the first.
 */
package kd.fi.ai.formplugin.service;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.accsys.AccSysUtil;

public class AccountMapTypeService {
	public static final String FORM_KEY = "ai_accountmaptype";




	/**
	 * Loads only the id field of records whose org is in orgIds and returns them as a set; no
	 * match gives an empty set.
	 */
	public Set<Long> getAccountId(Collection<Long> orgIds) {
		QFilter orgFilter = new QFilter("org", "in", orgIds);
	    DynamicObject[] dynamicObjectsArr = BusinessDataServiceHelper.load(FORM_KEY, "id", new QFilter[] { orgFilter });
	    int len = dynamicObjectsArr.length;
	    Set<Long> accountmaptypeIdSet = new HashSet<>(len);
	    if (dynamicObjectsArr == null || dynamicObjectsArr.length == 0) {
	      return accountmaptypeIdSet;
	    }
	    for (int i = 0; i < len; i++)
	      accountmaptypeIdSet.add(Long.valueOf(dynamicObjectsArr[i].getLong("id")));
	    return accountmaptypeIdSet;
	  }
	
	public Set<Long> getAccountIdsByAllParentOrgId(Long orgId, Long bookTypeId, boolean includeParentSelf){
		Set<Long> parentOrgIdSet = new HashSet<>();
		Set<Long> orgIdSet = new HashSet<>();
		orgIdSet.add(orgId);
		// Parent ids are resolved inside the main view chosen for this organisation and book type,
		// then used as the org filter.
		Long iOrgViewId = AccSysUtil.getMainViewByOrgAndBT(orgId, bookTypeId);
		List<Long> parentOrgIdSetEach = AccSysUtil.getParentOrgId(iOrgViewId, orgIdSet, true);
		parentOrgIdSet.addAll(parentOrgIdSetEach);
		return this.getAccountId(parentOrgIdSet);
	}
}
