/*
 * Forwards the parameter string unchanged to the execute method of ReconciliationService through
 * DispatchServiceHelper, with "fi" and "frm" as the target, and casts the reply to String.
 */
package kd.fi.ai.mservice.service;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.fi.ai.service.ReconciliationService;

public class ReconciliationServiceImpl implements ReconciliationService {

    public String execute(String paramStr) {
        return (String)DispatchServiceHelper.invokeBizService("fi", "frm", "ReconciliationService", "execute", new Object[] {paramStr});
    }

}
