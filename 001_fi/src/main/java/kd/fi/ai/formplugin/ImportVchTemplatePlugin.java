/*
 * Collects uploaded template files and an accounting organization on a dialog, then hands both
 * back to the form that opened it. Upload and remove events from the attachment panel keep the
 * "filename" field as a semicolon-joined set of file URLs. beforeF7Select narrows the org field's
 * selection list to organizations that have an account book and on which the user holds NEW
 * permission for "ai_vchtemplate". The OK button checks both values and returns a map with keys
 * "file" and "org" before closing, and an "org" custom parameter, when passed in, preselects the
 * organization as the data is created.
 */
package kd.fi.ai.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.accsys.AccSysUtil;
import kd.fi.ai.enums.PermissonType;

/**
 * 导入凭证模板插件
 *
 */
public class ImportVchTemplatePlugin extends AbstractFormPlugin implements UploadListener, BeforeF7SelectListener {

    /**
     * 导入模板文件
     */
    public static final String FormId_ImportFile = "botp_importfile";

    /**
     * 上传文件字段
     */
    private final static String Key_FileName = "filename";
    /**
     * 上传文件面板
     */
    private final static String Key_FilePanel = "filepanel";

    // 确定
    private static final String Key_btnOK = "btnok";

    /**
     * Registers this plugin for the OK button click, for upload and remove events on the file
     * panel and for F7 selection on the org field; without these registrations none of the
     * handlers below is called.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(Key_btnOK);
        AttachmentPanel filePanel = this.<AttachmentPanel>getControl(Key_FilePanel);
        filePanel.addUploadListener(this);
        OrgEdit orgEdit = this.<OrgEdit> getControl("org");
        orgEdit.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // 设置核算主体
        String orgID = (String) this.getView().getFormShowParameter().getCustomParam("org");
        // The custom parameter arrives as a string while the org field is set by primary key, so
        // it is parsed to Long; a blank value leaves the field empty.
        if (StringUtils.isNotBlank(orgID)) {
            this.getModel().setValue("org", Long.valueOf(orgID));
        }
    }

    @Override
    public void upload(UploadEvent evt) {
        // do nothing
    }

    /**
     * Merges the newly uploaded URLs with those already stored; for example stored "a;b" plus an
     * upload of "b" and "c" becomes the set {a, b, c}, rejoined with ";", so duplicates collapse
     * and, because a HashSet is used, the joined order is not fixed.
     */
    @Override
    public void afterUpload(UploadEvent evt) {
        List<String> uploadFileUrls = getUploadFileUrls(evt);
        String fieldValue = (String) this.getModel().getValue(Key_FileName);
        String[] fieldValues = new String[0];
        if (StringUtils.isNotBlank(fieldValue)) {
            fieldValues = StringUtils.split(fieldValue, ";");
        }
        // Sized for both sources so the set need not grow while both loops add to it.
        Set<String> fileUrls = new HashSet<>(uploadFileUrls.size() + fieldValues.length);
        for (String fileUrl : uploadFileUrls) {
            fileUrls.add(fileUrl);
        }
        for (String fileUrl : fieldValues) {
            fileUrls.add(fileUrl);
        }
        fieldValue = StringUtils.join(fileUrls.toArray(), ";");
        this.getModel().setValue(Key_FileName, fieldValue);
    }

    @Override
    public void remove(UploadEvent evt) {
        // do nothing
    }

    /**
     * Rebuilds the stored list minus the URLs carried by the remove event; removing the last file
     * joins an empty set into an empty string, which doOK then treats as no file uploaded.
     */
    @Override
    public void afterRemove(UploadEvent evt) {
        String fieldValue = (String) this.getModel().getValue(Key_FileName);
        String[] fieldValues = new String[0];
        if (StringUtils.isNotBlank(fieldValue)) {
            fieldValues = StringUtils.split(fieldValue, ";");
        }
        Set<String> fileUrls = new HashSet<>(fieldValues.length);
        for (String fileUrl : fieldValues) {
            fileUrls.add(fileUrl);
        }

        List<String> removeFileUrls = getUploadFileUrls(evt);
        for (String fileUrl : removeFileUrls) {
            fileUrls.remove(fileUrl);
        }

        fieldValue = StringUtils.join(fileUrls.toArray(), ";");
        this.getModel().setValue(Key_FileName, fieldValue);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control srcCtrl = (Control) evt.getSource();
        if (srcCtrl.getKey().equalsIgnoreCase(Key_btnOK)) {
            doOK();
        }
    }

    /**
     * Checks the file list first and the organization second, stopping at the first missing value
     * with a tip, so the parent only receives data when both are present.
     */
    private void doOK() {
        Map<String, Object> ret = new HashMap<>();
        // 获取附件字段的文件名并进行验证
        String fileNames = (String) this.getModel().getValue(Key_FileName);
        if (StringUtils.isBlank(fileNames)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先上传需要导入的模板文件(*.zip)",
                    "ImportVchTemplatePlugin_0", "fi-ai-formplugin"));
            return;
        }

        ret.put("file", fileNames);

        // 获取核算主体并判断核算主体不能为空
        DynamicObject orgDyo = (DynamicObject) this.getModel().getValue("org");
        if (null == orgDyo) {
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请选择引入核算主体", "ImportVchTemplatePlugin_1", "fi-ai-formplugin"));
            return;
        }
        // The parent gets the organization's primary key rather than the DynamicObject, next to
        // the raw semicolon-separated URL string under "file".
        ret.put("org", orgDyo.getPkValue());
        // 执行导入
        this.getView().returnDataToParent(ret);
        this.getView().close();
    }

    /**
     * Each entry of evt.getUrls() is read as a Map whose "url" key holds the file URL, and the
     * URLs keep the event's order.
     */
    private List<String> getUploadFileUrls(UploadEvent evt) {
        List<String> fileUrls = new ArrayList<>(evt.getUrls().length);
        for (Object url : evt.getUrls()) {
            fileUrls.add((String) ((Map) url).get("url"));
        }
        return fileUrls;
    }

    /**
     * Filters in two steps: first the org ids returned by AccSysUtil for NEW permission on
     * "ai_vchtemplate", then the gl_accountbook rows of those orgs, whose org ids become an "id
     * in" filter on the list. A permitted org with no account book is therefore not offered, and
     * an org with several books appears in idList once per book.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        Object source = event.getSource();
        Control sourceCtl = (Control) source;
        String key = sourceCtl.getKey();
        // 引入核算主体的获取
        if ("org".equals(key)) {
            List<Long> acctOrgIds = AccSysUtil.getAcctOrgPkList("ai_vchtemplate", true, PermissonType.NEW);
            QFilter orgFilter = new QFilter("org", "in", acctOrgIds);
            DynamicObjectCollection coll = QueryServiceHelper.query("gl_accountbook", "id,org.id",
                    new QFilter[]{orgFilter});
            List<Long> idList = new ArrayList<>();
            for (DynamicObject obj : coll) {
                idList.add(obj.getLong("org.id"));
            }
            QFilter qFilters = new QFilter("id", "in", idList);
            ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
            ListFilterParameter filterParam = showParameter.getListFilterParameter();
            // Appending to the list's existing QFilters keeps any filters already set on the
            // selection list.
            filterParam.getQFilters().add(qFilters);
        }
    }
}
