/*
 * Runs accounting-event and event-class operations and the pre-event helpers of AiEventUtil and
 * AiEventValidatorUtil. They run against one organisation and three event classes inserted once.
 * Class 3001 carries the data, while 3002 and 3003 link to a 3001 event through orderno. The tests
 * show that a 3002 event stays blocked until such an event exists. A 3003 event stays blocked
 * until that event also has a voucher row in t_ai_daptracker. Each test uses its own event numbers
 * and order numbers.
 */
package kd.fi.ai.datamapping.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.BeforeClass;
import org.junit.Test;

import host.Boot;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.event.AiEventUtil;
import kd.fi.ai.event.validator.AiEventValidatorUtil;
import kd.fi.ai.event.validator.ValidatorResultData;

/** The operations of accounting events and event classes, and the pre-event rules they rest on. */
public class AiEventOpTest {

	@BeforeClass
	public static void baseData() {
		Boot.start();
		sql("merge into t_org_org (fid, fnumber) key (fid) values (300, 'ORG3')",
				"merge into t_meta_entityobject (fid, fnumber) key (fid) values ('bd_currency', 'bd_currency')",
				"merge into t_meta_entityobject (fid, fnumber) key (fid) values ('ai_event', 'ai_event')",
				"insert into t_bd_currency (fid, fnumber) values (307, 'C307')",
				// class 3001: amount (must input), currency, orderno; 3002 and 3003 wait for a 3001 event of their orderno
				"insert into t_ai_eventclass (fid, fnumber) values (3001, 'EC3A'), (3002, 'EC3B'), (3003, 'EC3C')",
				"insert into t_ai_eventclassfield (fentryid, fid, fseq, ffieldname, ffieldalias, ffieldtype, frefobjid, fismustinput) values "
						+ "(30011, 3001, 0, 'amount', 'Amount', 'number', ' ', '1'), (30012, 3001, 1, 'currency', 'Currency', 'basedata', 'bd_currency', '0'), "
						+ "(30013, 3001, 2, 'orderno', 'Order', 'txt', ' ', '0'), (30021, 3002, 0, 'orderno', 'Order', 'txt', ' ', '0'), "
						+ "(30031, 3003, 0, 'orderno', 'Order', 'txt', ' ', '0')",
				"insert into t_ai_eventclasspre (fentryid, fid, fseq, fpreeventclassid, fpreevtfield, fevtfield, fprestatus) values "
						+ "(30022, 3002, 0, 3001, 'orderno', 'orderno', '1'), (30032, 3003, 0, 3001, 'orderno', 'orderno', '2')");
	}

	/**
	 * Runs the statements one after another on the ai route.
	 */
	private static void sql(String... statements) {
		for (String statement : statements)
			DB.execute(DBRoute.of("ai"), statement);
	}

	/**
	 * An unsaved event of the class for organisation 300, with its JSON data in data_tag.
	 */
	private static DynamicObject event(long eventClass, String number, String data) {
		DynamicObject event = BusinessDataServiceHelper.newDynamicObject("ai_event");
		event.set("number", number);
		event.set("eventclass", BusinessDataServiceHelper.loadSingle(eventClass, "ai_eventclass"));
		event.set("org", BusinessDataServiceHelper.loadSingle(300L, "bos_org"));
		event.set("data_tag", data);
		return event;
	}

	private static OperationResult op(String key, Object pk) {
		return OperationServiceHelper.executeOperate(key, "ai_event", new Object[] { pk }, OperateOption.create());
	}

	/**
	 * Puts each message on its own line with a trailing newline, which the expected strings
	 * repeat.
	 */
	private static String messages(OperationResult result) {
		StringBuilder text = new StringBuilder();
		result.getAllErrorInfo().forEach(e -> text.append(e.getMessage()).append('\n'));
		return text.toString();
	}

	private static String status(Object pk) {
		return QueryServiceHelper.queryOne("ai_event", "status", new QFilter("id", "=", pk).toArray()).getString("status");
	}

	@Test
	public void saveStoresAGoodEventAndRefusesOneItsValidatorRefuses() {
		DynamicObject good = event(3001, "G1", "{\"amount\":5,\"currency\":\"C307\"}");
		DynamicObject bad = event(3001, "G2", "{\"currency\":\"NOPE\"}");
		// One save of a good and a bad event stores the good one and refuses only the bad one.
		OperationResult result = OperationServiceHelper.executeOperate("save", "ai_event", new DynamicObject[] { good, bad },
				OperateOption.create());
		assertEquals(Collections.singletonList(good.getPkValue()), result.getSuccessPkIds());
		// The currency number C307 in the stored data is replaced by its id 307.
		assertEquals("{\"amount\":5,\"currency\":307}", QueryServiceHelper.queryOne("ai_event", "data_tag",
				new QFilter("number", "=", "G1").toArray()).getString("data_tag"));
		assertFalse(QueryServiceHelper.exists("ai_event", new QFilter("number", "=", "G2").toArray()));
		String errors = messages(result);
		// The bad event has both an unknown currency number and no required amount, and each fault
		// gets its own message.
		assertTrue(errors, errors.contains("编码为NOPE的基础资料编码不合法") && errors.contains("字段amount和字段Amount为必录字段"));
		// the lock taken by the validator is released: the same event saves again (and replaces the first)
		OperationResult again = OperationServiceHelper.executeOperate("save", "ai_event",
				new DynamicObject[] { event(3001, "G1", "{\"amount\":6}") }, OperateOption.create());
		assertTrue(messages(again), again.isSuccess());
		// The first G1 now reads status "2", the same value that a successful beinvalid sets.
		assertEquals("2", status(good.getPkValue()));
	}

	/**
	 * Saves one event, fails the test on any refusal and returns the event's primary key.
	 */
	private static Object save(DynamicObject event) {
		OperationResult result = OperationServiceHelper.executeOperate("save", "ai_event", new DynamicObject[] { event },
				OperateOption.create());
		assertTrue(messages(result), result.isSuccess());
		return event.getPkValue();
	}

	@Test
	public void anEventWithAVoucherIsNotReplacedBesideAnEventOfAClassWithNoEvents() {
		Object vouchered = save(event(3001, "V4", "{\"amount\":1}"));
		// A tracker row pointing at voucher 3093 marks V4 as already having a voucher.
		sql("insert into t_ai_daptracker (fid, fbilltype, fsourcebillid, fvoucherid) values (3092, 'ai_event', " + vouchered + ", 3093)");
		OperationResult result = OperationServiceHelper.executeOperate("save", "ai_event",
				new DynamicObject[] { event(3002, "N4", "{\"orderno\":\"SO-34\"}"), event(3001, "V4", "{\"amount\":2}") }, OperateOption.create());
		// Only the resaved V4 is refused. The class 3002 event beside it raises no message, and V4
		// keeps status "1".
		assertEquals("事件已生成凭证\n", messages(result));
		assertEquals("1", status(vouchered));
	}

	@Test
	public void disableWaitsForThePreEventThenStatusChangesAndDelete() {
		Object payment = save(event(3002, "P1", "{\"orderno\":\"SO-31\"}"));
		// P1's pre-event, a 3001 event with orderno SO-31, does not exist yet.
		OperationResult refused = op("beinvalid", payment);
		assertTrue(messages(refused), messages(refused).contains("事件号：P1存在前置事件未生成凭证"));
		assertTrue(AiEventUtil.checkEventIfBlock(Collections.singleton(payment)));
		Object sale = save(event(3001, "S1", "{\"amount\":1,\"orderno\":\"SO-31\"}"));
		// Saving S1 with the same orderno is enough for a 3002 event; no voucher is needed.
		assertFalse("the pre-event's arrival lifts the block", AiEventUtil.checkEventIfBlock(Collections.singleton(payment)));
		assertTrue(op("beinvalid", payment).isSuccess());
		// The status is "2" after beinvalid and "3" after changestatus, and a second beinvalid in
		// between is refused.
		assertEquals("2", status(payment));
		assertTrue(messages(op("beinvalid", payment)).contains("已失效的事件不能生成凭证"));
		assertTrue(op("changestatus", payment).isSuccess());
		assertEquals("3", status(payment));
		assertTrue(op("delete", sale).isSuccess());
		assertFalse(QueryServiceHelper.exists("ai_event", new QFilter("id", "=", sale).toArray()));
		// Deleting an event also removes its ai_event_index rows.
		assertFalse(QueryServiceHelper.exists("ai_event_index", new QFilter("eventid", "=", sale).toArray()));
	}

	@Test
	public void aPreEventThatMustHaveAVoucherBlocksUntilItHasOne() {
		Object sale = save(event(3001, "S2", "{\"amount\":1,\"orderno\":\"SO-32\"}"));
		Object refund = save(event(3003, "R2", "{\"orderno\":\"SO-32\"}"));
		// R2's pre-event S2 exists but has no voucher, so the class 3003 rule refuses it.
		ValidatorResultData blocked = AiEventValidatorUtil.checkPreEvent(Collections.singleton(refund));
		assertFalse(blocked.isStatus());
		assertEquals("事件号：R2存在前置事件未生成凭证，请检查！", blocked.getMessage());
		// Running the same check a second time gives the general blocked-selection message. R2's
		// row is removed from t_ai_eventblock below before the check runs again.
		assertEquals("选中的会计事件中存在阻塞事件，请检查！",
				AiEventValidatorUtil.checkPreEvent(Collections.singleton(refund)).getMessage());
		sql("delete from t_ai_eventblock where feventid = " + refund,
				"insert into t_ai_daptracker (fid, fbilltype, fsourcebillid, fvoucherid) values (3090, 'ai_event', " + sale + ", 3091)");
		assertTrue(AiEventValidatorUtil.checkPreEvent(Collections.singleton(refund)).isStatus());
		assertTrue(AiEventUtil.queryIsExistDapRelation((Long) sale));
		// queryDapRelationByIds finds exactly the one tracker row of S2.
		assertEquals(1, AiEventUtil.queryDapRelationByIds(Collections.singletonList(sale)).size());
	}

	@Test
	public void ofTwoEventsTheOneWhosePreEventIsMissingIsBlocked() {
		save(event(3001, "S4", "{\"amount\":1,\"orderno\":\"SO-34\"}"));
		Object paid = save(event(3002, "P4", "{\"orderno\":\"SO-34\"}"));
		Object unpaid = save(event(3002, "P5", "{\"orderno\":\"SO-35\"}"));
		// P4's pre-event S4 shares orderno SO-34, while P5's orderno SO-35 has no such event, so
		// only P5 is named.
		ValidatorResultData result = AiEventValidatorUtil.checkPreEvent(new HashSet<>(Arrays.asList(paid, unpaid)));
		assertFalse(result.isStatus());
		assertEquals("事件号：P5存在前置事件未生成凭证，请检查！", result.getMessage());
	}

	@Test
	public void classSaveRefusesNoFieldsAndAnEntryFieldWithoutItsFields() {
		DynamicObject empty = BusinessDataServiceHelper.newDynamicObject("ai_eventclass");
		empty.set("number", "EC3D");
		DynamicObject entryOnly = BusinessDataServiceHelper.newDynamicObject("ai_eventclass");
		entryOnly.set("number", "EC3E");
		DynamicObject field = entryOnly.getDynamicObjectCollection("fieldentryentity").addNew();
		field.set("fieldname", "lines");
		field.set("fieldtype", "entry");
		OperationResult result = OperationServiceHelper.executeOperate("save", "ai_eventclass",
				new DynamicObject[] { empty, entryOnly }, OperateOption.create());
		// In this order, the empty class gets the empty-entries message, and the class with an
		// entry-type field but no sub-fields gets the entry-structure message.
		assertEquals("分录不能为空，请填写后重新保存。\n“事件数据结构”存在字段类型为分录，但未填写“事件数据分录结构”，请填写后重新保存。\n",
				messages(result));
		// A single sub-field qty under the entry field is enough for the class to save.
		field.getDynamicObjectCollection("entryentity").addNew().set("entryfieldname", "qty");
		assertTrue(OperationServiceHelper.executeOperate("save", "ai_eventclass", new DynamicObject[] { entryOnly },
				OperateOption.create()).isSuccess());
	}
}
