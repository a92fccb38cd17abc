// Stand-in for the platform class kd.bos.entity.flex.FlexEntireData: the values of a flex field (one per dimension) and the id of the group saved for them.
package kd.bos.entity.flex;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class FlexEntireData implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;
	private List<FlexData> flexDatas = new ArrayList<>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public List<FlexData> getFlexDatas() {
		return flexDatas;
	}

	public void setFlexDatas(List<FlexData> flexDatas) {
		this.flexDatas = flexDatas;
	}

	/** The values as one text, dimension by dimension in name order: equal texts, equal groups. */
	public String concatFlexData() {
		List<FlexData> sorted = new ArrayList<>(flexDatas);
		sorted.removeIf(fd -> fd == null || fd.getValue() == null);
		sorted.sort(Comparator.comparing(FlexData::getPropId));
		StringBuilder text = new StringBuilder();
		for (FlexData fd : sorted)
			text.append(fd.getPropId()).append('=').append(fd.getValue()).append(';');
		return text.toString();
	}

	public enum FlexFieldDataType {
		LONG, STRING
	}

	/** The value of one dimension. */
	public class FlexData implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String propId;
		private final Object value;
		private FlexFieldDataType dbType = FlexFieldDataType.LONG;

		public FlexData(FlexProperty property, Object value) {
			this.propId = property.getFlexField();
			this.value = value;
		}

		public FlexData(FlexEntireData owner, FlexProperty property, Object value) {
			this(property, value);
		}

		public String getPropId() {
			return propId;
		}

		public Object getValue() {
			return value;
		}

		public void setDbType(FlexFieldDataType dbType) {
			this.dbType = dbType;
		}
	}
}
