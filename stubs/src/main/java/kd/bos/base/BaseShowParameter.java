// Stand-in for the platform class kd.bos.base.BaseShowParameter: opens a base data form, new or with the primary key of a stored one.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
