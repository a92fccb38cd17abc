package kd.fi.ai;

import java.util.ArrayList;
import java.util.List;

/**
 * A cash flow item (gl_cashflowitem): its direction, whether it is a dealing activity and the flex
 * fields of its assistant dimensions.
 */
public class CashFlowItem {

	/**
	 * Public, starts empty and is filled directly.
	 */
	public List<String> asstactitemFlexFields = new ArrayList<>();
	/**
	 * No initial value, so it is null until set, unlike the Currency and AccountView ids that
	 * start at 0.
	 */
	private Long id;
	private String direction;
	private boolean isdealactivity;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getDirection() {
		return direction;
	}

	public void setDirection(String direction) {
		this.direction = direction;
	}

	public boolean isIsdealactivity() {
		return isdealactivity;
	}

	public void setIsdealactivity(boolean isdealactivity) {
		this.isdealactivity = isdealactivity;
	}
}
