/*
 * Returns the number field of every bos_formmeta record whose type is the character '2', caching
 * the list as JSON in the aieventclass distributed cache. The cache key is built from a fixed
 * prefix plus the page id, so each page id gets its own entry even though the query does not use
 * the page id.
 */
package kd.fi.ai.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.ai.cache.CacheHelper;
import kd.fi.ai.cache.CacheKey;
import kd.fi.ai.cache.CacheModule;
import kd.fi.ai.cache.DistributeCache;

public class AiEventClassEditUtil {
    private static final String CACHE_KEY_AI_EVENTCLASS = "ai_eventclasseditcache";
    private static final String ENTITY_BOSFORMMETA = "bos_formmeta";
    private static final String DS_KEY_AI_EVENTCLASSD = "kd.fi.ai.util.AiEventClassEditUtil.getBasedataInfoWithoutExt";


    public static List<String> getBasedataInfoWithoutExt(String pageId){
        List<String> numbers = null;
        DistributeCache cache = CacheHelper.getDistributeCache(CacheModule.aieventclass);

        String cacheKey = CacheKey.getKey(CACHE_KEY_AI_EVENTCLASS, pageId);

        String cacheValue = cache.get(cacheKey);
        // Any non-empty cached string is parsed and returned; only an empty or absent value leads
        // to the query below.
        if (StringUtils.isNotEmpty(cacheValue)) {

            numbers = SerializationUtils.fromJsonStringToList(cacheValue, String.class);

        } else {

            numbers = new ArrayList<>(10);
            // The try-with-resources closes the DataSet once every row has been copied into the
            // list.
            try(DataSet ds = QueryServiceHelper.queryDataSet(DS_KEY_AI_EVENTCLASSD,
                    ENTITY_BOSFORMMETA, "number",
                    new QFilter[]{new QFilter("type", "=", '2')},
                    null)) {
                for(Row row : ds){
                    // 基础资料编码
                    String bdNb = row.getString("number");
                    numbers.add(bdNb);
                }
            }

            cacheValue = SerializationUtils.toJsonString(numbers);
            cache.put(cacheKey, cacheValue);

        }
        return numbers;
    }


}
