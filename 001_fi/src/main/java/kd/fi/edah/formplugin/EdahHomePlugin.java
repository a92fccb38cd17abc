/*
 * Chooses the accounting organization for the home form and publishes it through CacheHelper under
 * key "org", where EdahApphomeEdit reads it. When new data is created, it narrows the
 * organizations the user may view to those owning an account book, picks a default, sets the org
 * field and caches it. When the user changes the org field, it caches the new id and invokes the
 * "trigger" method of the gridcontainerap control.
 */
package kd.fi.edah.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.enums.PermissonType;
import kd.fi.ai.mservice.builder.helper.CacheHelper;
import kd.fi.bd.util.QFBuilder;

/**
 * 业务含义：我的应用首页
 */
public class EdahHomePlugin extends AbstractFormPlugin implements ClickListener {
    private static final String ORG = "org";
    private Long org = 0L;

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        //获取有事件库首页查看权限的核算组织
        List<Long> hasPermOrgIds = AccSysUtil.getAcctOrgPkList(this.getView().getEntityId(), false, PermissonType.VIEW);
        if (hasPermOrgIds.isEmpty()) {
            this.getView().showTipNotification(ResManager.loadKDString("当前用户没有事件库首页权限，请先分配权限。", "EdahHomePlugin_0", "fi-ai-formplugin"));
            return;
        }
        //根据核算组织查找对应的账簿
        QFBuilder qfBuilder = new QFBuilder();
        qfBuilder.add("org", "in", hasPermOrgIds);
        // Loading account books whose org is in the permitted list keeps only organizations that
        // own a book; if none do, nothing is set.
        Map<Object, DynamicObject> mainBooks = BusinessDataServiceHelper.loadFromCache("gl_accountbook", "org", qfBuilder.toArray());
        List<Long> mainOrgIds = mainBooks.values().stream().map(x -> x.getLong("org_id")).collect(Collectors.toList());
        if (mainOrgIds.isEmpty()) {
            return;
        }
        // The default is written to the model and cached as a string, which EdahApphomeEdit later
        // parses with Long.parseLong.
        org = AccSysUtil.getDefaultAcctOrg(mainOrgIds);
        this.getModel().setValue("org", org);
        //缓存用户默认核算组织
        CacheHelper.putOrg("org", org.toString());
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty prop = e.getProperty();
        ChangeData[] change = e.getChangeSet();
        // Only the first change entry is read; clearing the org field yields a null value and
        // skips the refresh.
        DynamicObject newValue = (DynamicObject) change[0].getNewValue();
        if ("org".equals(prop.getName()) == true && newValue != null) {
            String org = newValue.getString("id");
            refreshView(org);
        }

    }

    //切换核算组织时更新并缓存组织
    private void setCacheDate(String org) {
        if (null != org) {
            getModel().setValue("org", org);
            //缓存用户默认核算组织
            CacheHelper.putOrg("org", org);
        }
    }

    //刷新视图容器
    private void refreshView(String org) {
        // The cache is updated before the grid container is triggered, so anything reloaded by the
        // trigger reads the new organization id.
        setCacheDate(org);
        IClientViewProxy proxy = this.getView().getService(IClientViewProxy.class);
        HashMap<String, Object> dataMap = new HashMap<>();
        proxy.invokeControlMethod("gridcontainerap", "trigger", new Object[]{dataMap});
    }
}
