/*
 * Has no properties; only its serialVersionUID is declared.
 */
package kd.fi.ai;

import java.io.Serializable;

/**
 * 分录科目列表（VchTplAccts.accts）的元素；科目的取值现由 VchTplAcccounts 保存，这里不再有属性
 */
public class VchTplAcct implements Serializable {
	private static final long serialVersionUID = 1L;
}
