/*
 * Fills the four display-description columns of voucher template rows (accounting org, voucher
 * type, voucher date, business date) where any of them holds a single space. Ids come from a
 * direct SQL query; templates are then read in pages of 100 and each stored template definition in
 * fxml is deserialized. Each template's source entity metadata is resolved, the four captions are
 * built from it, and one parameter row per template is collected. All rows are then written by a
 * single batch update in a new transaction. Exceptions thrown outside that update are turned into
 * a failed UpgradeResult with the stack trace.
 */
package kd.fi.ai.upgradeservice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.ExceptionUtils;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.VchExpireDate;
import kd.fi.ai.VchTplVoucherType;
import kd.fi.ai.VchTplVoucherTypes;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.DapUtil;

public class VchTemplateDisPlayFieldUpgradeService implements IUpgradeService {
  private static final Log log =
      LogFactory.getLog("kd.fi.ai.upgradeservice.VchTemplateDisPlayFieldUpgradeService");
  /**
   * Page size for the id IN filter and initial capacity of the id list.
   */
  public static final int batchCount = 100;

  /**
   * Runs the whole upgrade before the SQL script; any exception marks the result unsuccessful and
   * appends the stack trace to the error info.
   */
  @Override
  public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey,
      String sqlFileName) {
    UpgradeResult result = new UpgradeResult();
    try {
      upgrade();
      result.setSuccess(true);
      log.info("VchTemplateDisPlayFieldUpgradeService_SUCCESS");
    } catch (Exception e) {
      result.setSuccess(false);
      log.info("VchTemplateDisPlayFieldUpgradeService_ERROR");
      result.setErrorInfo("VchTemplateDisPlayFieldUpgradeService_ERROR"
          + ExceptionUtils.getExceptionStackTraceMessage(e));
    }
    return result;
  }

  private void upgrade() {
    // The id query and the final update both use the same "ai" route.
    final DBRoute dbRoute = DBRoute.of("ai");
    // A single space is the blank placeholder in these columns; addObjToParams writes " " back
    // when it cannot build a description, so such rows match again on a later run.
    final String sql =
        "select fid as id from t_ai_vchtemplate where facctorgid=' ' or fvchtypedesc=' ' "
            + "or fvoucherdatedesc=' ' or fbizdatedesc=' '";

    List<Long> idList = DB.query(dbRoute, sql, null, resultSet -> {
      List<Long> ids = new ArrayList<Long>(batchCount);
      while (resultSet.next()) {
        Long id = resultSet.getLong("id");
        ids.add(id);
      }
      return ids;
    });

    if (idList.isEmpty()) {
      return;
    }

    int count = idList.size();
    List<Object[]> params = new ArrayList<Object[]>(count);

    // Ceiling division for the page count, e.g. 250 ids give (250 + 99) / 100 = 3 pages covering
    // 0-100, 100-200 and 200-250.
    int i = (count + batchCount - 1) / batchCount;

    for (int j = 0; j < i; j++) {
      int start = batchCount * j;
      int end = Math.min(batchCount * (j + 1), count);

      // subList is a view over idList; end is capped at count so the last page may be shorter.
      List<Long> batchIds = idList.subList(start, end);
      QFilter qFilter = new QFilter("id", "in", batchIds);

      DynamicObjectCollection templates =
          QueryServiceHelper.query("ai_vchtemplate", "id,fsourcebill," + "eventclass_id,fxml",
              qFilter.toArray());

      // params accumulates across every page, so the update below runs once for all templates.
      for (DynamicObject object : templates) {
        addObjToParams(params, object);
      }
    }

    if (!params.isEmpty()) {
      // A failed batch update is logged and the new transaction is marked for rollback; the
      // exception does not reach beforeExecuteSqlWithResult.
      try (TXHandle txHandle = TX.requiresNew()) {
        try {
          // Placeholder order must match the Object[] built in addObjToParams: org caption,
          // voucher type, voucher date, business date, id.
          String updateSql =
              "update t_ai_vchtemplate set facctorgid = ?, fvchtypedesc = ?,"
                  + " fvoucherdatedesc = ?, fbizdatedesc = ? where fid = ?";
          DB.executeBatch(dbRoute, updateSql, params);
        } catch (Exception e) {
          txHandle.markRollback();
          log.error(e);
        }
      }
    }
  }

  /**
   * Templates with empty fxml are skipped. When fsourcebill is "ai_eventclass", metadata comes
   * from the event class id; otherwise fsourcebill is used as the entity number. If the lookup
   * throws or yields null, the error is logged and no row is added.
   */
  private void addObjToParams(List<Object[]> params, DynamicObject vchTemplateObj) {
    String json = vchTemplateObj.getString("fxml");
    if (StringUtils.isEmpty(json)) {
      return;
    }
    boolean isEvent = "ai_eventclass".equals(vchTemplateObj.getString("fsourcebill"));
    // Passing null as the localized parts means only fxml is parsed.
    VCHTemplate vchTemplate = VCHTemplate.deserializeFromString(json, null);
    MainEntityType srcMainET = null;
    try {
      if (isEvent) {
        srcMainET = AiEventMetaUtil.getEntityType(vchTemplateObj.getLong("eventclass_id"));
      } else {
        String fsourcebill = vchTemplateObj.getString("fsourcebill");
        srcMainET = EntityMetadataCache.getDataEntityType(fsourcebill);
      }
    } catch (Exception e) {
      log.error("获取实体元数据出错", e);
    }
    if (null != srcMainET) {
      String vchTypeDesc = getVchTypeDesc(vchTemplate);
      // Org-like base data entities; buildPropComboItems lists the source fields that refer to
      // them, and their values are compared with the template's accounting org setting.
      Set<String> entityIds = new HashSet<String>(3);
      entityIds.add("bos_org");
      entityIds.add("bos_adminorg");
      entityIds.add("bos_costcenter");
      List<ComboItem> orgItems =
          DapUtil.buildPropComboItems(entityIds, srcMainET, false, true, false);
      // Stays " " when no item value matches case-insensitively; if several match, the last one
      // wins.
      String bizOrgField = " ";
      for (ComboItem c : orgItems) {
        if (vchTemplate.getAcctOrgSet().equalsIgnoreCase(c.getValue())) {
          bizOrgField = c.getCaption().toString();
        }
      }
      String fvoucherdatedesc = " ";
      // The VchExpireDate setting takes precedence over the plain field key; with neither, the
      // column gets " ".
      VchExpireDate vchDateSetBox = vchTemplate.getVchDateSet2();
      if (vchDateSetBox != null) {
        fvoucherdatedesc = vchDateSetBox.getDescriptionString();
      } else if (vchTemplate.getVchDateSet() != null) {
        fvoucherdatedesc = getFieldName(srcMainET, vchTemplate.getVchDateSet());
      }
      String fbizdatedesc = " ";
      VchExpireDate bizDateSetBox = vchTemplate.getBizDateSet2();
      if (bizDateSetBox != null) {
        fbizdatedesc = bizDateSetBox.getDescriptionString();
      } else if (vchTemplate.getBizDateSet() != null) {
        fbizdatedesc = getFieldName(srcMainET, vchTemplate.getBizDateSet());
      }
      params.add(new Object[] {bizOrgField, vchTypeDesc, fvoucherdatedesc, fbizdatedesc,
          vchTemplateObj.getLong("id")});
    }
  }

  /**
   * Scans only the entity's top-level properties and captions the first one whose name matches
   * case-insensitively. If none matches, "newdate" and "lastdate" map to aliases; any other key
   * yields an empty string, not " ".
   */
  private String getFieldName(MainEntityType entity, String fieldKey) {
    String fieldName = "";
    for (IDataEntityProperty prop : entity.getProperties()) {
      if (fieldKey.equalsIgnoreCase(prop.getName())) {
        fieldName = buildPropCaption(prop);
        break;
      }
    }
    if ("newdate".equalsIgnoreCase(fieldKey) && "".equals(fieldName)) {
      return VchExpireDate.newDateAlias();
    }
    if ("lastdate".equalsIgnoreCase(fieldKey) && "".equals(fieldName)) {
      return VchExpireDate.lastDateAlias();
    }
    return fieldName;
  }

  private String buildPropCaption(final IDataEntityProperty prop) {
    // return caption of field, using the show caption of entity + prop caption
    // e.g. 角色.创建人
    final EntityType parentType = (EntityType) prop.getParent();
    // Default parent caption, used when the property's parent type has no display name.
    String parentName = ResManager.loadKDString("单据体", "VchTemplateDisPlayFieldUpgradeService_0",
        "fi-ai-upgradeservice");
    if (parentType.getDisplayName() != null) {
      parentName = parentType.getDisplayName().toString();
    }
    // 无显示名称的字段，由选择器生成名称
    String propName;
    if (prop.getDisplayName() != null) {
      propName = prop.getDisplayName().toString();
    } else {
      propName = this.getFieldSelector(prop);
    }
    // For example, a parent captioned Role and a property captioned Creator give "Role.Creator".
    return String.format("%s.%s", parentName, propName);
  }

  /**
   * 根据属性名构建一个选择器
   * 
   * @param rateProp 属性
   * @return 选择器名称
   */
  private String getFieldSelector(final IDataEntityProperty rateProp) {
    // The prefix applies only when the property has exactly three ancestors (a fourth ancestor is
    // null); the names of the second and first ancestors are put in front. Otherwise the bare
    // property name is returned.
    String selector = rateProp.getName();

    // 判断是否是三级的字段，如果是的话，选择器生成名称示例：
    // u123.u456.u789
    if (rateProp.getParent() != null && rateProp.getParent().getParent() != null
        && rateProp.getParent().getParent().getParent() != null
        && rateProp.getParent().getParent().getParent().getParent() == null) {
      selector = rateProp.getParent().getParent().getName() + "." + rateProp.getParent().getName()
          + "." + selector;
    }

    return selector;
  }

  /**
   * 从模板解析出凭证类型设置字段
   */
  private String getVchTypeDesc(VCHTemplate vchTemplate) {
    // Group names are joined with '/', so groups A and B give "A/B".
    StringBuilder grpDesc = new StringBuilder();
    try {
      VchTplVoucherTypes vchTypesSet = vchTemplate.getVchTypesSet();
      if (null != vchTypesSet && null != vchTypesSet.getItems()
          && !vchTypesSet.getItems().isEmpty()) {
        for (VchTplVoucherType vchTempGrp : vchTypesSet.getItems()) {
          // 凭证类别描述
          grpDesc.append(vchTempGrp.getVchGrpName().getLocaleValue()).append('/');
        }
        if (grpDesc.length() > 0) {
          // 去除末尾多余的一个“/”
          grpDesc.deleteCharAt(grpDesc.length() - 1);
        }
      }
    } catch (Exception e) {
      // A parse failure is logged, and whatever was appended before it is kept.
      log.error("从fxm解析出凭证类型设置字段出错, ", e);
    }
    // An empty or blank description becomes " ", matching the placeholder used for the other
    // columns.
    return StringUtils.isBlank(grpDesc.toString()) ? " " : grpDesc.toString();
  }
}
