/*
 * Declares the state for one voucher template: the run-wide context, the book, the source bill,
 * the template and a plugin proxy; unlike ISingleTaskContext it holds no task id or bill ids.
 */
package kd.fi.ai.builder;

import kd.fi.ai.VCHTemplate;
import kd.fi.ai.builder.plugin.BuildVchPlugProxy;

public interface ISingleTplContext
{
    IBuildVchContext getBuildVchContext();
    void setBuildVchContext(IBuildVchContext buildVchContext);
    
    AcctBookInfo getBook();
    void setBook(AcctBookInfo book);
    
    SourceBillInfo getSourceBill();
    void setSourceBill(SourceBillInfo sourceBill);
    
    VCHTemplate getVchTemplate();
    void setVchTemplate(VCHTemplate vchTemplate);
    
    BuildVchPlugProxy getPlugProxy();
    void setPlugProxy(BuildVchPlugProxy plugProxy);
}
