/*
 * Checks lookup by name in the service factory: an unknown name throws with the name in its
 * message, and two names of one class give back the same object.
 */
package kd.fi.ai.servicehelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class ServiceFactoryTest {

	@Test
	public void unknownNameIsRefusedWithItsOwnMessage() {
		try {
			ServiceFactory.getService("NoSuchService");
			fail("an unknown service name must be refused");
		} catch (RuntimeException e) {
			assertEquals("NoSuchService对应的服务实现未找到", e.getMessage());
		}
	}

	@Test
	public void mappedNamesShareOneInstancePerClass() {
		Object service = ServiceFactory.getService("VchTemplateXmlUpgradeService");
		assertEquals("kd.fi.ai.upgradeservice.VchTemplateXmlUpgradeService", service.getClass().getName());
		// A second name for the same class returns the same instance, not a new one.
		assertSame(service, ServiceFactory.getService("VchTemplateXmlUpgradeService1"));
	}
}
