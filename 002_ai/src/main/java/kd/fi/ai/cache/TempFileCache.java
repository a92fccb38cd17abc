package kd.fi.ai.cache;

import java.io.InputStream;

import kd.bos.cache.CacheFactory;

/**
 * Shares its simple name with the platform class it wraps, so that class is named in full.
 */
public class TempFileCache {

    private kd.bos.cache.TempFileCache cache;

    /**
     * Obtains the platform temp file cache once per instance; both overloads delegate to it
     * unchanged.
     */
    public TempFileCache(){
        this.cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
    }

    /**
     * @param filename        文件名
     * @param in              文件输入流
     * @param timeoutInMinute 过期时间
     * @return 文件链接
     */
    public String saveAsUrl(String filename, InputStream in, int timeoutInMinute){
        return this.cache.saveAsUrl(filename, in, timeoutInMinute);
    }

    /**
     * @param filename        文件名
     * @param bArray 字节数组
     * @param timeoutInMinute 过期时间
     * @return 文件链接
     */
    public String saveAsUrl(String filename, byte[] bArray, int timeoutInMinute){
        return this.cache.saveAsUrl(filename, bArray, timeoutInMinute);
    }

}
