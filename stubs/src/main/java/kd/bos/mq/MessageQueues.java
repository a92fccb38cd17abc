// Stand-in for the platform class kd.bos.mq.MessageQueues (the platform's message queues): a message published to a queue goes, in this process and at once, to the consumer registered for that queue; one published before any consumer waits for it.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MessageQueues {

	private static final Map<String, MessageConsumer> consumers = new HashMap<>();
	private static final Map<String, List<Object>> waiting = new HashMap<>();

	public static void register(String queue, MessageConsumer consumer) {
		List<Object> messages;
		synchronized (MessageQueues.class) {
			consumers.put(queue, consumer);
			messages = waiting.remove(queue);
		}
		if (messages != null)
			for (Object message : messages)
				deliver(consumer, message);
	}

	public static void publish(String queue, Object message) {
		MessageConsumer consumer;
		synchronized (MessageQueues.class) {
			consumer = consumers.get(queue);
			if (consumer == null) {
				waiting.computeIfAbsent(queue, q -> new ArrayList<>()).add(message);
				return;
			}
		}
		deliver(consumer, message);
	}

	private static void deliver(MessageConsumer consumer, Object message) {
		// a message is delivered once, so a confirmation changes nothing; a consumer's failure is not the publisher's
		try {
			consumer.onMessage(message, UUID.randomUUID().toString(), false, id -> {
			});
		} catch (RuntimeException e) {
			kd.bos.logging.LogFactory.getLog(MessageQueues.class).error("queue consumer " + consumer.getClass().getName() + " failed: " + e, e);
		}
	}
}
