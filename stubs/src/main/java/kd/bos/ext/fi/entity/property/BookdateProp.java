// Stand-in for the platform class kd.bos.ext.fi.entity.property.BookdateProp: a bookkeeping date field.
package kd.bos.ext.fi.entity.property;

import kd.bos.entity.property.DateProp;

public class BookdateProp extends DateProp {
	private static final long serialVersionUID = 1L;
}
