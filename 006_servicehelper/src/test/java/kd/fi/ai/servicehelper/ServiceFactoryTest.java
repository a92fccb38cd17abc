package kd.fi.ai.servicehelper;

import static org.junit.Assert.assertEquals;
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
}
