// Stand-in for the platform class kd.bos.ext.fi.metadata.edit.AccountEdit: the edit of an account field; its F7 lists the accounts (bd_accountview).
package kd.bos.ext.fi.metadata.edit;

import kd.bos.form.field.BasedataEdit;

public class AccountEdit extends BasedataEdit {
}
