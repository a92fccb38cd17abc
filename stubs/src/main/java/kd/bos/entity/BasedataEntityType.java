// Stand-in for the platform class kd.bos.entity.BasedataEntityType: the type of base data (with number and name fields).
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {
	private static final long serialVersionUID = 1L;
	protected String numberProperty = "number";
	protected String nameProperty = "name";

	public BasedataEntityType() {
	}

	public BasedataEntityType(String name) {
		super(name);
	}

	public String getNumberProperty() {
		return numberProperty;
	}

	public void setNumberProperty(String numberProperty) {
		this.numberProperty = numberProperty;
	}

	public String getNameProperty() {
		return nameProperty;
	}

	public void setNameProperty(String nameProperty) {
		this.nameProperty = nameProperty;
	}
}
