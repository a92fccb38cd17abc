/*
 * Runs the ai_sysparam save operation end to end and reads the outcome back through
 * SysParamConfig. Each test calls Boot.start() before any service helper is used. The helper
 * builds nothing itself: it writes key and value onto the object it is given and submits that
 * object. The first test keeps one object across two saves, so the second save changes the key of
 * a stored row. The second test checks the refusals and that a refused save leaves the stored
 * value unchanged.
 */
package kd.fi.ai.validate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Boot;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.fi.ai.util.SysParamConfig;

public class SysParamSaveTest {

	/**
	 * Overwrites key and value on the same object each time. Passing the object saved earlier
	 * therefore changes that stored row rather than adding one. The result is returned so callers
	 * can test isSuccess or read the first error.
	 */
	private static OperationResult save(DynamicObject param, String key, String value) {
		param.set("key", key);
		param.set("value", value);
		return OperationServiceHelper.executeOperate("save", "ai_sysparam", new DynamicObject[] { param }, OperateOption.create());
	}

	@Test
	public void savedParameterIsReadThroughTheCache() {
		Boot.start();
		DynamicObject param = BusinessDataServiceHelper.newDynamicObject("ai_sysparam");
		assertTrue(save(param, "batch.size", "500").isSuccess());
		assertEquals("500", SysParamConfig.get("batch.size"));
		// a renamed key leaves the cache with the new key only
		assertTrue(save(param, "batch.rows", "800").isSuccess());
		assertEquals("800", SysParamConfig.get("batch.rows"));
		// After the rename the old key reads as null, so the cache keeps no entry under the key
		// the row had before.
		assertEquals(null, SysParamConfig.get("batch.size"));
	}

	@Test
	public void blankOrTakenKeysAndBlankValuesAreRefused() {
		Boot.start();
		assertTrue(save(BusinessDataServiceHelper.newDynamicObject("ai_sysparam"), "taken", "1").isSuccess());
		// A key of a single space gets the blank-key message, so whitespace alone counts as blank;
		// only the first error is compared.
		assertEquals("key不能为空。", save(BusinessDataServiceHelper.newDynamicObject("ai_sysparam"), " ", "1").getAllErrorInfo().get(0).getMessage());
		assertEquals("value不能为空。", save(BusinessDataServiceHelper.newDynamicObject("ai_sysparam"), "free", "").getAllErrorInfo().get(0).getMessage());
		OperationResult taken = save(BusinessDataServiceHelper.newDynamicObject("ai_sysparam"), "taken", "2");
		assertFalse(taken.isSuccess());
		assertEquals("key：[taken]已存在。", taken.getAllErrorInfo().get(0).getMessage());
		// The refused duplicate did not overwrite the value saved first.
		assertEquals("1", SysParamConfig.get("taken"));
	}
}
