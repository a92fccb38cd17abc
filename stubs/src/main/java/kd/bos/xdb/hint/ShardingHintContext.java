// Stand-in for the platform class kd.bos.xdb.hint.ShardingHintContext: sharding hints for the queries inside it; the stand-in has one unsharded database, so they change nothing.
package kd.bos.xdb.hint;

public class ShardingHintContext implements AutoCloseable {

	public static ShardingHintContext createAndSet(String table, HintCondition[] conditions) {
		return new ShardingHintContext();
	}

	public ShardingHintContext prepareShardingIndex() {
		return this;
	}

	@Override
	public void close() {
	}
}
