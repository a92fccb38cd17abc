package kd.fi.ai.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * General-ledger helpers: the ledger's parameters of an org, account kinds, and objects kept as
 * text in page caches and form parameters.
 */
public class GLUtil {

    /**
     * Application whose parameters the ledger settings are.
     */
    private static final String GL_APP = "gl";

    /**
     * The object, Java-serialized and Base64-encoded; fromSerializedString reads it back.
     */
    public static String toSerializedString(Object obj) {
        // obj and all it holds must be Serializable; otherwise writeObject throws and it surfaces
        // as IllegalStateException.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(obj);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static Object fromSerializedString(String str) {
        // Text that is not valid Base64 throws IllegalArgumentException from the decoder, not
        // IllegalStateException; a class missing here surfaces as IllegalStateException.
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(str)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The ledger parameter of the org, or null when it is not set.
     */
    public static Object getObjectParam(String key, long orgId) {
        return SystemParamServiceHelper.loadAppParameterFromCache(new AppParam(GL_APP, "10", orgId, 0L), key);
    }

    public static boolean getBooleanParam(String key, long orgId, boolean defaultValue) {
        Object value = getObjectParam(key, orgId);
        if (value == null) {
            return defaultValue;
        }
        // A non-Boolean value is read by its text: only "true", in any case, gives true, so "1"
        // gives false.
        return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString());
    }

    /**
     * Cash, bank and cash-equivalent accounts.
     */
    public static boolean isCashAcct(DynamicObject acct) {
        return acct.getBoolean("iscash") || acct.getBoolean("isbank") || acct.getBoolean("iscashequivalent");
    }

    /**
     * Profit and loss accounts: the account type is of kind "4".
     */
    public static boolean isPLAcct(DynamicObject acct) {
        DynamicObject accountType = acct.getDynamicObject("accounttype");
        // An account without an account type is not profit and loss.
        return accountType != null && "4".equals(accountType.getString("accounttype"));
    }

    /**
     * The accounting org to preselect: the current org when it is among orgIds, else the first.
     */
    public static Long getDefaultAcctOrg(List<Long> orgIds) {
        long curOrgId = RequestContext.get().getOrgId();
        // An empty list gives null; the list itself must not be null.
        if (orgIds.contains(curOrgId)) {
            return curOrgId;
        }
        return orgIds.isEmpty() ? null : orgIds.get(0);
    }

    /**
     * Ids of the assistant accounting types (bd_asstacttype) the org may use.
     */
    public static List<Long> getAssistPKByOrg(Long useOrgId) {
        QFilter filter = BaseDataServiceHelper.getBaseDataFilter("bd_asstacttype", useOrgId);
        List<Long> ids = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query("bd_asstacttype", "id", new QFilter[] { filter })) {
            ids.add(row.getLong("id"));
        }
        return ids;
    }

    /**
     * The period of the period type that includes date, or null.
     */
    public static DynamicObject getPeriodByDate(Date date, long periodTypeId) {
        return PeriodUtil.getPeriodByDate(date, periodTypeId, 0L);
    }
}
