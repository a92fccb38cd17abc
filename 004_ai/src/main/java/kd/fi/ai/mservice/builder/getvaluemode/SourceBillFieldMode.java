/*
 * Reads one source bill field from a row, using the field's metadata to build its full property
 * path by the entity level it belongs to.
 */
package kd.fi.ai.mservice.builder.getvaluemode;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;

public class SourceBillFieldMode extends UnknownVariableMode {
  //源单字段元数据
  private IDataEntityProperty sourceField;

  //字段全名
  private String fullPropName;

  public SourceBillFieldMode(String var, String[] keyItems, IDataEntityProperty sourceField) {
    super(var, keyItems);
    this.sourceField = sourceField;
    // Fields on the main entity keep the variable as their full name; a subentry field is prefixed
    // with its entry and subentry names, and other fields with their parent's name, so amount on
    // an entry named entry gives entry.amount.
    if (sourceField.getParent() instanceof MainEntityType) {
      fullPropName = var;
    } else if (sourceField.getParent() instanceof SubEntryType) {
      fullPropName = sourceField.getParent().getParent().getName() + "." + sourceField.getParent().getName() + "." + var;
    } else {
      fullPropName = sourceField.getParent().getName() + "." + var;
    }
  }

  public IDataEntityProperty getSourceField() {
    return sourceField;
  }

  public String getFullPropName() {
    return fullPropName;
  }

  @Override
  public Object GetValue(Map<String, DynamicProperty> fldProperties, DynamicObject sourceRow, DynamicObject tmpRow) {
    // The lookup uses the variable text, not the full path; a field missing from the map yields
    // null instead of an error.
    DynamicProperty prop = fldProperties.get(var);
    if (prop != null) {
      return prop.getValueFast(sourceRow);
    } else {
      return null;
    }
  }
}
