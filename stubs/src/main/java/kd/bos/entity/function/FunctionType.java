// Stand-in for the platform class kd.bos.entity.function.FunctionType: one function offered to formulas: its call name, caption, the BOSUDFunction class (none for a built-in) and the form that sets its parameters.
package kd.bos.entity.function;

public class FunctionType {

	private String id;
	private String name;
	private String className;
	private String paramFormId;

	public FunctionType() {
	}

	public FunctionType(String id, String name, String className, String paramFormId) {
		this.id = id;
		this.name = name;
		this.className = className;
		this.paramFormId = paramFormId;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getParamFormId() {
		return paramFormId;
	}

	public void setParamFormId(String paramFormId) {
		this.paramFormId = paramFormId;
	}
}
