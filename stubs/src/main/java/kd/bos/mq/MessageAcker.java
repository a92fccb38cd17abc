// Stand-in for the platform class kd.bos.mq.MessageAcker: a consumer confirms a message with it.
package kd.bos.mq;

public interface MessageAcker {

	void ack(String messageId);
}
