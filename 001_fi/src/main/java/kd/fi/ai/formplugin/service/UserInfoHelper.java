/*
 * Finds a user's department by id: the user's entry rows are read through UserInfoReader, and the
 * first entry not marked part-time supplies the department id and name.
 */
package kd.fi.ai.formplugin.service;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.fi.ai.formplugin.dao.UserInfoReader;

/**
 * 查询人员所属部门
 */
public class UserInfoHelper {

    /**
     * Always returns both keys "dpt" and "dptName"; they stay 0L and null when no row is found or
     * every row is part-time.
     */
    public static Map<String, Object> getDptNameByUserId(Long creatorId) {
        Map<String, Object> userDpt = new HashMap<>();
        userDpt.put("dpt",0L);
        userDpt.put("dptName",null);
        String selectField = "id,entryentity.dpt,entryentity.ispartjob,entryentity.dpt.name,name";
        QFilter idFilter = new QFilter("id", "=",creatorId);
        DynamicObjectCollection collection =  UserInfoReader.loadUserInfos(selectField, new QFilter[]{idFilter});
        if(collection.size() ==0){
            return userDpt;
        }

        //取第一个非兼职的部门
        for (DynamicObject userObj : collection) {
            boolean ispartjob = userObj.getBoolean("entryentity.ispartjob");
            if(!ispartjob){
                userDpt.put("dpt", userObj.get("entryentity.dpt"));
                userDpt.put("dptName", userObj.getString("entryentity.dpt.name"));
                return userDpt;
            }
        }
        return userDpt;
    }
}
