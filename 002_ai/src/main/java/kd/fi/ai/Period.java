/*
 * Holds one accounting period as plain properties: its identity, its number within the year, its
 * year and quarter, its date range and its period type. No method derives one value from another,
 * so the caller keeps them consistent.
 */
package kd.fi.ai;

import java.util.Date;

/**
 * An accounting period (bd_period).
 */
public class Period {

	/**
	 * A boxed Long that is null until set, while the int and long fields default to 0.
	 */
	private Long id;
	private String name;
	private String number;
	private int periodnumber;
	private int periodyear;
	private int periodquarter;
	/**
	 * The begin and end dates are stored by reference exactly as passed to the setters.
	 */
	private Date begindate;
	private Date enddate;
	private long periodtypeid;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public int getPeriodnumber() {
		return periodnumber;
	}

	public void setPeriodnumber(int periodnumber) {
		this.periodnumber = periodnumber;
	}

	public int getPeriodyear() {
		return periodyear;
	}

	public void setPeriodyear(int periodyear) {
		this.periodyear = periodyear;
	}

	public int getPeriodquarter() {
		return periodquarter;
	}

	public void setPeriodquarter(int periodquarter) {
		this.periodquarter = periodquarter;
	}

	public Date getBegindate() {
		return begindate;
	}

	public void setBegindate(Date begindate) {
		this.begindate = begindate;
	}

	public Date getEnddate() {
		return enddate;
	}

	public void setEnddate(Date enddate) {
		this.enddate = enddate;
	}

	public long getPeriodtypeid() {
		return periodtypeid;
	}

	public void setPeriodtypeid(long periodtypeid) {
		this.periodtypeid = periodtypeid;
	}
}
