package kd.fi.ai;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Why the build scheme of one template could not be made for some bills: a message for the whole
 * template, per book and per bill. The template counts as failed once it has a template message
 * or every book has failed.
 */
public class BuildSchemaErrorCode {

    private Long templateid;

    private List<Long> billIds;

    private String templateErrorMessage;

    /**
     * Keyed by book id.
     */
    private Map<Long, Object> bookErrorMessage = new HashMap<>();

    /**
     * Keyed by bill id.
     */
    private Map<Long, Object> billErrorMessage = new HashMap<>();

    /**
     * Starts true. Book and bill messages alone never change it.
     */
    private boolean buildStatus = true;

    public BuildSchemaErrorCode(Long templateid, List<Long> billIds) {
        this.templateid = templateid;
        // The list is kept as given, not copied.
        this.billIds = billIds;
    }

    public Long getTemplateid() {
        return templateid;
    }

    public List<Long> getBillIds() {
        return billIds;
    }

    public String getTemplateErrorMessage() {
        return templateErrorMessage;
    }

    /**
     * The template cannot be used at all, so it fails for every book.
     */
    public void setTemplateErrorMessage(String templateErrorMessage) {
        this.templateErrorMessage = templateErrorMessage;
        this.buildStatus = false;
    }

    public Map<Long, Object> getBookErrorMessage() {
        return bookErrorMessage;
    }

    public Map<Long, Object> getBillErrorMessage() {
        return billErrorMessage;
    }

    public boolean getBuildStatus() {
        return buildStatus;
    }

    /**
     * The caller sets false once every book has failed. Nothing here checks bookErrorMessage.
     */
    public void setBuildStatus(boolean buildStatus) {
        this.buildStatus = buildStatus;
    }
}
