package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Voucher templates of accounting event classes.
 */
public class EventVchTemplateUtil {

    /**
     * Ids of the templates (of the given template entity) bound to an accounting event class.
     * Event classes are not assigned to orgs, so these templates serve every org; the caller adds
     * the templates the org may use as base data.
     */
    public static List<Long> getTemplate(long orgId, String templateEntity) {
        List<Long> ids = new ArrayList<>();
        // A template with event class 0 is not bound to one and is left out.
        QFilter eventFilter = new QFilter("eventclass", "!=", 0L);
        for (DynamicObject template : QueryServiceHelper.query(templateEntity, "id", new QFilter[] { eventFilter })) {
            ids.add(template.getLong("id"));
        }
        return ids;
    }
}
