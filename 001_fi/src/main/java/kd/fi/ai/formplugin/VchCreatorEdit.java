/*
 * Edits the creator setting of a voucher template, made of a source type, a constant picked in
 * creatorconst and a formula over source bill fields. When the form opens, it builds a field tree
 * of the source entity into the page cache and restores any VchTplCreator the parent passed as
 * JSON. Clicking the expression text opens ai_formula with that tree, and closedCallBack writes
 * its result into fieldexp and fieldexpdesc. OK rebuilds a VchTplCreator from the model and
 * returns it to the parent as JSON.
 */
package kd.fi.ai.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.fi.ai.ExpressionType;
import kd.fi.ai.VchReturnData;
import kd.fi.ai.VchTplCreator;
import kd.fi.ai.VchTplExpression;
import kd.fi.ai.cache.CacheBuildTree;
import kd.fi.ai.function.DapFunctionTypes;
import kd.fi.ai.util.AiEventMetaUtil;
import kd.fi.ai.util.EntityFieldTreeOption;
import kd.fi.ai.util.EntityFieldTreeResult;
import kd.fi.ai.util.EntityFieldUtil;
import kd.fi.ai.util.EntityTreeUtil;

/**
 * 业务凭证创建人界面插件
 *
 *
 */
public class VchCreatorEdit extends AbstractFormPlugin {
	public final static String FORMID = "ai_vchcreatorset";

    private static final String NON_FIELDS = "nonFields";

    /**
     * The custom param under which the parent passes the existing VchTplCreator JSON.
     */
    public final static String CacheKey_VchCreatorJson = "vchcreatorset";

	private static final String FIELD_SOURCETYPE = "sourcetype";

	private static final String KEY_FIELDEXP = "fieldexp";

	private static final String KEY_FIELDEXPDESC = "fieldexpdesc";

	private static final String FIELD_CONST = "creatorconst";

	private static final String KEY_BTNOK = "btnok";

	private static final String KEY_BTNCANCEL = "btncancel";

	/**
	 * Custom param choosing whether the field tree reads header fields only; when false, entry
	 * entity fields are read as well.
	 */
	public static final String ISHEAD = "isHead";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// All three click targets are handled in click.
		this.addClickListeners(new String[] { KEY_BTNOK, KEY_BTNCANCEL });
        this.addClickListeners(new String[] { KEY_FIELDEXPDESC });
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter para = this.getView().getFormShowParameter();
		Map<String, Object> customParams = para.getCustomParams();
		String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
		// The isevent and isHead params must be set, because the casts unbox them. When isevent is
		// true, billEntityNumber is parsed as a numeric id for AiEventMetaUtil instead of being
		// used as an entity number.
		boolean isevent = (boolean)this.getView().getFormShowParameter().getCustomParam("isevent");
        if (StringUtils.isNotBlank(sourceBill)) {
            MainEntityType srcMainEntityType = null;
            if (isevent) {
                srcMainEntityType = AiEventMetaUtil.getEntityType(Long.valueOf(sourceBill));
            } else {
                srcMainEntityType = EntityMetadataCache.getDataEntityType(sourceBill);
            }
            boolean isHead = (boolean)getView().getFormShowParameter().getCustomParam(ISHEAD);
            // The tree goes under the key fieldexpdesc and its non-fields under
            // nonFieldsfieldexpdesc, which are the keys showFormulaForm reads.
            this.fillExprFields(srcMainEntityType, KEY_FIELDEXPDESC, isHead, null);
        }

		String str = (String) customParams.get(CacheKey_VchCreatorJson);
		if (StringUtils.isNotBlank(str)) {
			VchTplCreator vchTplCreator = SerializationUtils.fromJsonString(str, VchTplCreator.class);
			this.setVchTplCreator(vchTplCreator);
		} else {
			// Without saved JSON the source type starts as fix.
			this.getModel().setValue(FIELD_SOURCETYPE, "fix");
		}
        // Copies the tree-building params into the page cache; showFormulaForm passes them to the
        // formula form through CacheBuildTree.setBuild.
        CacheBuildTree.setPageCache(getView().getFormShowParameter(), getPageCache());
	}

    /**
     * Builds the source entity's formula field tree, including ID fields, and caches it as JSON
     * under cacheKey, with the result's non-fields cached under nonFields plus cacheKey. A null
     * entity caches an empty string under cacheKey only.
     */
    private void fillExprFields(MainEntityType srcMainET, String cacheKey, boolean isHead, Class<?> fieldType) {
        if (srcMainET == null) {
            getPageCache().put(cacheKey, "");
        } else {
            EntityFieldTreeOption option = EntityFieldTreeOption.create();
            option.setEntityType(srcMainET);
            option.setReadEntryEntity(!isHead);
            option.setExprType(ExpressionType.Formula);
            option.setFieldType(fieldType);
            option.setIncludeID(true);
            EntityFieldTreeResult result = EntityTreeUtil.getEntityFieldNodes(option);
            getPageCache().put(NON_FIELDS + cacheKey, SerializationUtils.toJsonString(result.getNonFields()));
            TreeNode tree = EntityTreeUtil.buildBillTree(result.getNodes());
            String toJson = SerializationUtils.toJsonString(tree);
            getPageCache().put(cacheKey, toJson);
        }
    }


	/**
	 * A null source type falls back to fix. The full expression is stored as JSON in fieldexp, and
	 * the text cell shows the translated expression, or stays empty when that is blank.
	 */
	private void setVchTplCreator(VchTplCreator vchTplCreator) {
		IDataModel model = this.getModel();

		model.setValue(FIELD_SOURCETYPE,
				vchTplCreator.getSourcetype() == null ? "fix" : vchTplCreator.getSourcetype());
		model.setValue(FIELD_CONST, vchTplCreator.getConstid());

		VchTplExpression expression = vchTplCreator.getFieldExp();
		if (expression != null) {
			String desp = expression.getExpression();
			if (StringUtils.isNotEmpty(expression.getExprTran().trim())) {
				desp = expression.getExprTran();
			} else {
				desp = "";
			}
			String json = SerializationUtils.toJsonString(expression);
			model.setValue(KEY_FIELDEXP, json);

			model.setValue(KEY_FIELDEXPDESC, desp);
		}
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control ctlSource = (Control) evt.getSource();

		// Keys match exactly here, because a switch on a String compares with equals.
		switch (ctlSource.getKey()) {
        case KEY_FIELDEXPDESC:
			this.showFormulaForm();
			break;
		case KEY_BTNCANCEL:
			this.getView().close();
			break;
		case KEY_BTNOK:
			this.returnData();
			break;
		default:
			break;
		}
	}

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        // Only the formula form's action id is handled.
        if (KEY_FIELDEXPDESC.equalsIgnoreCase(actionId)) {
            this.receiveExpressionSet(closedCallBackEvent);
        }
    }

    /**
     * Null return data changes nothing, and a blank string clears both cells. Otherwise the
     * VchReturnData's dataStr is stored as the expression JSON, and the text cell shows its
     * translated expression, or nothing when that is blank.
     */
    private void receiveExpressionSet(ClosedCallBackEvent closedCallBackEvent) {
        if (closedCallBackEvent.getReturnData() != null) {
            String str = (String)closedCallBackEvent.getReturnData();
            if (StringUtils.isBlank(str)) {
                getModel().setValue(KEY_FIELDEXP, "");
                getModel().setValue(KEY_FIELDEXPDESC, "");
            } else {
                
                VchReturnData retData = SerializationUtils.fromJsonString(str,VchReturnData.class);
                VchTplExpression filterObj = SerializationUtils.fromJsonString(retData.getDataStr(), VchTplExpression.class);

                getModel().setValue(KEY_FIELDEXP, retData.getDataStr());
                String desp = filterObj.getDescription().toString();
                if (StringUtils.isNotEmpty(filterObj.getExprTran().trim())) {
                    desp = filterObj.getExprTran();
                } else {
                    desp = "";
                }
                getModel().setValue(KEY_FIELDEXPDESC, desp);
            }

        }

    }

	/**
	 * Opens ai_formula modally with the current expression JSON, plus the field tree and
	 * non-fields list that fillExprFields cached. It also passes the isevent flag and the source
	 * bill entity.
	 */
	private void showFormulaForm() {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("ai_formula");
		String expression = (String) getModel().getValue("fieldexp");
		showParameter.getCustomParams().put("formula", expression);
        showParameter.getCustomParams().put("treenodes", getPageCache().get(KEY_FIELDEXPDESC));
        showParameter.setCustomParam(NON_FIELDS, getPageCache().get(NON_FIELDS+KEY_FIELDEXPDESC));
        showParameter.getCustomParams().put("isevent", this.getView().getFormShowParameter().getCustomParam("isevent"));
        
        String sourceBill = (String) this.getView().getFormShowParameter().getCustomParam("billEntityNumber");
        showParameter.getCustomParams().put("entitynumber", sourceBill);
       
        
        // The function types XML is built once from DapFunctionTypes and reused from the page
        // cache on later openings.
        String funcsXML = getPageCache().get("functiontypes");
        if (StringUtils.isBlank(funcsXML)) {
            FunctionTypes functionTypes = DapFunctionTypes.get();
            funcsXML = FunctionTypes.serializeToXML(functionTypes);
            getPageCache().put("functiontypes", funcsXML);
        }

        showParameter.getCustomParams().put("functiontypes", funcsXML);
        // The template cache key comes from this form's params, while the button key is fixed for
        // this field rather than forwarded from the parent.
        showParameter.setCustomParam("ai_vchtemplatecachekey", EntityFieldUtil.getCacheValueFromFormParameter(getView()));
        showParameter.setCustomParam("ai_button_key", "ai_expression-fieldexpdesc");
        // Written to the page cache just before setBuild copies cache data onto the new form's
        // params.
        getPageCache().put("srcMainEntityType", "VchCreatorEdit");
       
        CacheBuildTree.setBuild(showParameter, getPageCache());
        showParameter.setCloseCallBack(new CloseCallBack(this, KEY_FIELDEXPDESC));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	private void returnData() {
		// Nothing is validated before returning; the rebuilt creator goes back as JSON and the
		// form closes.
		VchTplCreator vchTplCreator = this.getVchTplCreator();

		this.getView().returnDataToParent(SerializationUtils.toJsonString(vchTplCreator));
		this.getView().close();
	}

	private VchTplCreator getVchTplCreator() {
		VchTplCreator vchTplCreator = new VchTplCreator();
		IDataModel model = this.getModel();
		// The sourcetype cell must hold a value, since toString is called on it directly.
		String sourceType = model.getValue(FIELD_SOURCETYPE).toString();
		vchTplCreator.setSourcetype(sourceType);

		DynamicObject constcf = (DynamicObject) model.getValue(FIELD_CONST);
		// The constant id and a description of number, space and name, such as "A01 Clerk", are
		// set only for fix with a constant chosen. The field expression is parsed whenever
		// fieldexp is non-empty, whatever the source type.
		if ("fix".equalsIgnoreCase(sourceType) && constcf != null) {
			vchTplCreator.setConstid(constcf.getLong("id"));
			vchTplCreator.setDescription(constcf.getString("number") + " " + constcf.getString("name"));
		}

		String fieldExp = (String) model.getValue(KEY_FIELDEXP);
		if (StringUtils.isNotEmpty(fieldExp)) {

			VchTplExpression fieldExpObj = SerializationUtils.fromJsonString(fieldExp, VchTplExpression.class);

			vchTplCreator.setFieldExp(fieldExpObj);
		}

		return vchTplCreator;
	}

}
