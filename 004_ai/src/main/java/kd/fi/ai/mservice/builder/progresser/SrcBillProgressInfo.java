/*
 * Groups the templates of one source entity under a book. The list keeps insertion order, which
 * matters because business voucher ids may fall back to the first template and tasks attach to the
 * first matching one.
 */
package kd.fi.ai.mservice.builder.progresser;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 来源单据进度
 */
public class SrcBillProgressInfo {

    private String entityNumber;

    private List<TplProgressInfo> templates = new ArrayList<>();

    public String getEntityNumber() {
        return entityNumber;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public List<TplProgressInfo> getTemplates() {
        return templates;
    }

    public void setTemplates(List<TplProgressInfo> templates) {
        this.templates = templates;
    }
}
