/*
 * Serializable bean for one algorithm configuration. It holds a number, a name, an issystem flag
 * kept as a string, asstacttypeid and a list of AiStandardProperty rows, and its accessors have no
 * checks.
 */
package kd.fi.ai.formplugin;

import java.io.Serializable;
import java.util.List;

/**
 * 算法配置客户端界面对象
 */
public class AiStandard implements Serializable {
	private static final long serialVersionUID = 1L;
	private String number;
	private String name;
	private String issystem;
	private List<AiStandardProperty> list;
	private Long asstacttypeid;

	public Long getAsstacttypeid() {
		return asstacttypeid;
	}

	public void setAsstacttypeid(Long asstacttypeid) {
		this.asstacttypeid = asstacttypeid;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIssystem() {
		return issystem;
	}

	public void setIssystem(String issystem) {
		this.issystem = issystem;
	}

	public List<AiStandardProperty> getList() {
		return list;
	}

	public void setList(List<AiStandardProperty> list) {
		this.list = list;
	}

	/**
	 * asstacttypeid is left null here and must be set through its setter; the list reference is
	 * stored as passed.
	 */
	public AiStandard(String number, String name, String issystem, List<AiStandardProperty> list) {
		this.number = number;
		this.name = name;
		this.issystem = issystem;
		this.list = list;
	}

	/**
	 * Leaves every field null.
	 */
	public AiStandard() {
	}

}
