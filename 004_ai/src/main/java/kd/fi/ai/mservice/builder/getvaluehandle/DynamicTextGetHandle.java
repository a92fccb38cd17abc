/*
 * Produces a text value from a dynamic-text template that may hold two tags, which are filled from
 * the source bill's workflow approval records. The constructor swaps each {sscApproveMsg} and
 * {sscInnerMsg} tag for a $...$ placeholder and remembers which tags it saw. Compile then picks a
 * constant default mode for blank text or a DynamicTextMode otherwise. GetVchFldValue evaluates
 * that mode per row and, for each tag seen, replaces the placeholder with the latest message that
 * getSscMsg finds for the row's id.
 */
package kd.fi.ai.mservice.builder.getvaluehandle;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.fi.ai.builder.ISingleTaskContext;
import kd.fi.ai.mservice.builder.getvaluemode.ConstMode;
import kd.fi.ai.mservice.builder.getvaluemode.DynamicTextMode;
import kd.fi.ai.mservice.builder.getvaluemode.FormulaMode;
import kd.fi.ai.mservice.builder.getvaluemode.IGetValueMode;
import kd.fi.ai.mservice.builder.getvaluemode.IVariableMode;

/**
 * 动态文本取值处理器
 * 
 */
public class DynamicTextGetHandle extends AbstractGetValueHandle<String> {


	/**
	 * 审批内部意见标签
	 */
	private static final String SSC_INNER_MSG = "{sscInnerMsg}";
	/**
	 * 审批内部意见标签替换后格式
	 */
	private static final String SSC_INNER_MSG_TAG = "\\$sscInnerMsg\\$";

	/**
	 * 审批意见标签
	 */
	private static final String SSC_APPROVE_MSG = "{sscApproveMsg}";
	/**
	 * 审批意见标签替换后格式
	 */
	private static final String SSC_APPROVE_MSG_TAG = "\\$sscApproveMsg\\$";

	/**
	 * 动态文本
	 */
	protected String dynamicText;

	/**
	 * 默认值
	 */
	protected String defValue;

	/**
	 * 取值model
	 */
	protected IGetValueMode<String> valueMode;

	/**公式是否包含"{sscApproveMsg}"*/
	private boolean hasSscApproveMsg = false;
	/**公式是否包含"{sscInnerMsg}"*/
	private boolean hasSscInnerMsg = false;

	public DynamicTextGetHandle(ISingleTaskContext taskContext, String dynamicText, String defValue) {
		super(taskContext);
		//替换特殊标签
		if (dynamicText != null && dynamicText.indexOf(SSC_APPROVE_MSG) != -1) {
			// In the replacement string, \$ yields a literal $, so the text holds $sscApproveMsg$;
			// the same constant later serves as the regex that finds it.
			dynamicText = dynamicText.replaceAll("\\{sscApproveMsg\\}", DynamicTextGetHandle.SSC_APPROVE_MSG_TAG);
			hasSscApproveMsg = true;
		}

		if (dynamicText != null && dynamicText.indexOf(SSC_INNER_MSG) != -1) {
			dynamicText = dynamicText.replaceAll("\\{sscInnerMsg\\}", DynamicTextGetHandle.SSC_INNER_MSG_TAG);
			hasSscInnerMsg = true;
		}
		
		this.dynamicText = dynamicText;
		this.defValue = defValue;
		this.preCompile();
	}

	/**
	 * 替换批量取值函数
	 */
	public void matchBatchFunction(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow) {
		// Does nothing unless valueMode is a FormulaMode.
		if (this.valueMode instanceof FormulaMode<?>) {
			FormulaMode<String> formualModel = (FormulaMode<String>) this.valueMode;
			formualModel.matchBatchFunction(fldProperties,sourceRow);

		}
	}

	@Override
	public List<IVariableMode> getVars() {
		return this.valueMode.getVars();
	}

	/* (non-Javadoc)
	 * @see kd.fi.ai.mservice.builder.getvaluehandle.IGetValueHandle#Compile()
	 */
	@Override
	public void Compile() {
		// Blank text falls back to the default value as a constant, so GetVchFldValue returns
		// defValue for every row and no tag flag is set.
		if (StringUtils.isBlank(this.dynamicText)) {
			this.valueMode = new ConstMode<String>(this.defValue);
			this.description = ResManager.loadKDString("(无)","DynamicTextGetHandle_0",  "fi-ai-mservice",new Object[0]);
		} else {
			this.valueMode = new DynamicTextMode(this.taskContext, this.dynamicText);
			this.description = String.format(ResManager.loadKDString("取动态文本的值：%s","DynamicTextGetHandle_1",  "fi-ai-mservice",new Object[0]), this.dynamicText);			
		}
	}

	@Override
	public String GetVchFldValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject extRow) {
		String value = this.valueMode.GetValue(fldProperties, sourceRow, extRow);

		//如果有sscInnerMsg或者sscApproveMsg
		if (hasSscApproveMsg && value != null) {
			//单据id
			Long billID = sourceRow.getLong("id");
			//由数据库查询审批意见
			value = value.replaceAll(SSC_APPROVE_MSG_TAG, Matcher.quoteReplacement(this.getSscMsg(billID, SSC_APPROVE_MSG)));
		}

		// Each tag runs its own set of queries. quoteReplacement keeps any $ or \ in a message
		// from being read as a group reference, and a null template result is returned unchanged.
		if (hasSscInnerMsg && value != null) {
			Long billID = sourceRow.getLong("id");
			value = value.replaceAll(SSC_INNER_MSG_TAG, Matcher.quoteReplacement(this.getSscMsg(billID, SSC_INNER_MSG)));
		}
		return value;
	}

	/**
	 * 获取审批意见
	 * @param billID 单据id
	 * @param msgType 意见类型
	 * @return
	 */
	private String getSscMsg(Long billID, String msgType) {
		//由billid获取任务
		DynamicObject[] tasks = BusinessDataServiceHelper.load("task_taskhistory",
				"id",
				new QFilter[] { new QFilter("billid", "=", billID) },
				"receivetime desc");
		//意见 存储字段名
		String msgKey;
		// Approval opinions are read from the message field and inner opinions from innermsg; any
		// other msgType is treated as inner.
		if (SSC_APPROVE_MSG.equals(msgType)) {
			msgKey = "message";
		} else {
			msgKey = "innermsg";
		}

		//遍历任务
		for (DynamicObject task:tasks) {
			//由任务获取的流转记录
			DynamicObject[] stateChanges =
					BusinessDataServiceHelper.load("task_statechangehis", "id,changetime,operation,"+msgKey,
							new QFilter[] { new QFilter("jobid", "=", task.getPkValue()) },
							"changetime desc");

			// Tasks are walked newest received first. For each task only its newest state change
			// is read, and an empty message moves on to the next task, not to older records of the
			// same task.
			if (stateChanges != null && stateChanges.length > 0) {
				//最新的一条变更记录,记录中的message，为撰写意见
				String msg = (String) stateChanges[0].get(msgKey);

				if (kd.bos.util.StringUtils.isNotEmpty(msg)) {
					return msg;
				}
			}else{
				//查询它回退时，下游人员填写的意见（提交式回退，回退时将意见保存在task_statechange表中）
				DynamicObject[] stateChangesc =
						BusinessDataServiceHelper.load("task_statechange", "id,changetime,operation,"+msgKey,
								new QFilter[] { new QFilter("jobid", "=", task.getPkValue()) },
								"changetime desc");

				// Reached only when the task has no history records at all.
				if (stateChangesc != null && stateChangesc.length > 0) {
					//最新的一条变更记录,记录中的message，为撰写意见
					String msg = (String) stateChangesc[0].get(msgKey);

					if (kd.bos.util.StringUtils.isNotEmpty(msg)) {
						return msg;
					}
				}
			}
		}
		// If there is no task or no non-empty message, the result is an empty string, so the
		// placeholder is simply removed.
		return "";
	}

	/**
	 * 预编译
	 */
	private void preCompile() {
		// 公式预编译

		this.Compile();
	}

}
