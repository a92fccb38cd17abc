package kd.fi.ai.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.mq.MessageQueues;

/**
 * Sends events ready for accounting to the DAP queue, whose consumer builds their vouchers.
 */
public class BuildVoucherMqUtil {

	/**
	 * The queue the DAP consumer (kd.fi.ai.dap.DapQueueConsumer) reads.
	 */
	public static final String DAP_QUEUE = "fi.ai.dap";

	/**
	 * One message for the events of the ids: {billEntity: ai_event, billIds: ids}.
	 */
	public static void buildVoucherByMq(List<?> eventIds) {
		// Null or no ids publish nothing, so the consumer never receives an empty batch.
		if (eventIds == null || eventIds.isEmpty()) {
			return;
		}
		Map<String, Object> msg = new HashMap<>(2);
		msg.put("billEntity", "ai_event");
		// Copied into an ArrayList, so the message holds its own plain list whatever list type the
		// caller passed.
		msg.put("billIds", new ArrayList<Object>(eventIds));
		MessageQueues.publish(DAP_QUEUE, msg);
	}
}
