/*
 * Checks which saved templates the selection service offers for a sales out bill, offering a
 * choice (useTemp) only when more than one template takes the bill.
 */
package kd.fi.ai.mservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

import kd.fi.ai.TestData;
import kd.fi.ai.VCHTemplate;
import kd.fi.ai.service.SelectTemplteService;
import kd.fi.ai.servicehelper.ServiceFactory;

public class SelectTemplteServiceTest {

	@Test
	public void templatesOfTheBillAreOfferedForChoiceOnlyWhenMoreThanOneTakesIt() {
		long org = TestData.org();
		long sales = TestData.save(TestData.template(), org);
		VCHTemplate any = TestData.template();
		any.setFilterSet(null);
		// With no filter this template takes any bill, so both bills match it.
		long anyBill = TestData.save(any, org);
		long sold = TestData.bill(org, "C", 10), other = TestData.bill(org, "C", 10);
		TestData.sql("update t_im_saloutbill set fdeptid = 0 where fid = ?", other);
		SelectTemplteService service = (SelectTemplteService) ServiceFactory.getService("SelectTemplteService");

		Map<Object, List<Object>> both = service.getSelectSource(TestData.BILL, List.of(sold), true);
		// Compared as a set, so the order of the offered templates does not matter.
		assertEquals(Set.of(sales, anyBill), new HashSet<>(both.get("useTemp")));
		assertEquals(List.of(sold), both.get("selectId"));
		Map<Object, List<Object>> one = service.getSelectSource(TestData.BILL, List.of(other), true);
		assertEquals(List.of(anyBill), one.get("AllTempIDS"));
		// The second bill is taken by only one template, so no choice is offered.
		assertNull(one.get("useTemp"));
	}
}
