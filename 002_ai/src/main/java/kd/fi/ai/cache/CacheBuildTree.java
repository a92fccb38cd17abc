/*
 * Copies three values, the source main entity type, the event and the build, between a form's page
 * cache and the custom parameters of a FormShowParameter. The setBuild methods push values from
 * the current page cache into the parameters of a form about to be shown. The setPageCache methods
 * pull them back out on the opened form, so the values travel along a chain of forms.
 */
package kd.fi.ai.cache;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;

public class CacheBuildTree{
    private static final String EVENT = "event";
    private static final String BUILD = "build";
    private static final String MAINTYPE = "srcMainEntityType";

    public static void setBuildByType(FormShowParameter showParameter, IPageCache pageCache){
        showParameter.setCustomParam(MAINTYPE, pageCache.get(MAINTYPE));
        showParameter.setCustomParam(EVENT, pageCache.get(EVENT));
        showParameter.setCustomParam(BUILD, pageCache.get(BUILD));
    }

    public static void setBuild(FormShowParameter showParameter, IPageCache pageCache){
        // When no main entity type is cached, the string "true" is passed on instead of a blank
        // value.
        if (StringUtils.isBlank(pageCache.get(MAINTYPE))) {
            showParameter.setCustomParam(MAINTYPE, "true");
        } else {
            showParameter.setCustomParam(MAINTYPE, pageCache.get(MAINTYPE));
        }
        showParameter.setCustomParam(EVENT, pageCache.get(EVENT));
        showParameter.setCustomParam(BUILD, pageCache.get(BUILD));
    }

    /**
     * Leaves any cached main entity type untouched, unlike setPageCacheByType.
     */
    public static void setPageCache(FormShowParameter showParameter, IPageCache pageCache){
        pageCache.put(EVENT, (String) showParameter.getCustomParam(EVENT));
        pageCache.put(BUILD, (String) showParameter.getCustomParam(BUILD));
    }

    public static void setPageCacheByType(FormShowParameter showParameter, IPageCache pageCache){
        pageCache.put(MAINTYPE, (String) showParameter.getCustomParam(MAINTYPE));
        pageCache.put(EVENT, (String) showParameter.getCustomParam(EVENT));
        pageCache.put(BUILD, (String) showParameter.getCustomParam(BUILD));
    }
}
