// Stand-in for the platform class kd.bos.filter.FilterColumn: a field of a list's filter panel with its default values.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;

public class FilterColumn {
	private String fieldName;
	private LocaleString caption;
	private final List<Object> defaultValues = new ArrayList<>();

	public String getFieldName() {
		return fieldName;
	}

	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	public LocaleString getCaption() {
		return caption;
	}

	public void setCaption(LocaleString caption) {
		this.caption = caption;
	}

	public List<Object> getDefaultValues() {
		return defaultValues;
	}
}
