// Stand-in for the platform class kd.bos.metadata.entity.EntityMetadata: the designer metadata of an entity (its number).
package kd.bos.metadata.entity;

public class EntityMetadata {
	private final String number;

	public EntityMetadata(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
}
