// Stand-in for the platform class kd.bos.mq.MessageQueues (the platform's message queues): a message published to a queue goes, in this process and at once, to the consumer registered for that queue; one published before any consumer waits for it; one published while the publisher holds its messages (an operation running) goes when it releases them.
package kd.bos.mq;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class MessageQueues {

	private static final Map<String, MessageConsumer> consumers = new HashMap<>();
	private static final Map<String, List<Object>> waiting = new HashMap<>();
	/** Messages (queue, message) this thread publishes while it holds them. */
	private static final ThreadLocal<List<Object[]>> held = new ThreadLocal<>();

	/** Holds what this thread publishes until release; false (and nothing changes) when it holds already. */
	public static boolean hold() {
		if (held.get() != null)
			return false;
		held.set(new ArrayList<>());
		return true;
	}

	/** Publishes the messages held, in order. */
	public static void release() {
		List<Object[]> messages = held.get();
		held.remove();
		for (Object[] message : messages)
			publish((String) message[0], message[1]);
	}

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
		if (held.get() != null) {
			held.get().add(new Object[] { queue, message });
			return;
		}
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
