// Stand-in for the platform class kd.bos.mq.MessageConsumer: what receives the messages of a queue.
package kd.bos.mq;

public interface MessageConsumer {

	void onMessage(Object message, String messageId, boolean resend, MessageAcker acker);
}
