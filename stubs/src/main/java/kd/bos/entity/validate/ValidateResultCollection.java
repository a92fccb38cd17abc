// Stand-in for the platform class kd.bos.entity.validate.ValidateResultCollection: the validators' messages of one operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

public class ValidateResultCollection {

	private final List<ValidationErrorInfo> errors = new ArrayList<>();

	public void add(ValidationErrorInfo error) {
		errors.add(error);
	}

	public List<ValidationErrorInfo> getValidateErrors() {
		return errors;
	}

	/** Indexes of the rows that have an error-level message. */
	public HashSet<Integer> getErrorDataIndexs() {
		HashSet<Integer> indexes = new HashSet<>();
		for (ValidationErrorInfo error : errors)
			if (error.getLevel() == ErrorLevel.Error)
				indexes.add(error.getDataEntityIndex());
		return indexes;
	}

	public String getMessage() {
		return errors.stream().map(ValidationErrorInfo::getMessage).collect(Collectors.joining("\n"));
	}
}
