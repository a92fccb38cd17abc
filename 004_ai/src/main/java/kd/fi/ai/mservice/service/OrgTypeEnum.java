/*
 * Lists two organization types with indexes 1 and 2. Looking up a type by index throws
 * KDBizException for any other value, and getName returns the localized label that matches the
 * index.
 */
package kd.fi.ai.mservice.service;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public enum OrgTypeEnum {
	BIZ(1),FI(2);
    private int index;
    OrgTypeEnum(int index){
        this.index=index;
    }
    public static OrgTypeEnum getOrgTypeEnumByIndex(int index) {
        for (OrgTypeEnum orgType : OrgTypeEnum.values()) {
            if (orgType.index == index) return orgType;
        }
        throw new KDBizException("error org type : " + index);
    }
    
    public String getName() {
    	String name = "";
    	switch (index) {
    	case 1:
    		name = ResManager.loadKDString("业务组织", "OrgTypeEnum_0", "fi-ai-mservice");
    		break;
    	case 2:
    		name = ResManager.loadKDString("核算组织", "OrgTypeEnum_1", "fi-ai-mservice");
    		break;
    	}
    	return name;
    }
    
    public int getIndex() {
    	return index;
    }
}
