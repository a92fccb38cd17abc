// Stand-in for the platform class kd.bos.form.IConfirmCallBack: hears the user's answer to a confirmation.
package kd.bos.form;

import kd.bos.form.events.MessageBoxClosedEvent;

public interface IConfirmCallBack {
	void confirmCallBack(MessageBoxClosedEvent evt);
}
