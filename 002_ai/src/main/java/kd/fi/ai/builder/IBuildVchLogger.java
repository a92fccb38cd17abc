/*
 * Declares a logging sink with info, warn and error at five widths of context: none, a book id,
 * book plus task and bill ids, a job id in front of those, and that set plus a template name. At
 * each of the first four widths, error comes twice, once with a message and once with a Throwable.
 */
package kd.fi.ai.builder;

public interface IBuildVchLogger
{
    void info(String message);
    
    void warn(String warn);
    
    void error(String message);
    
    void error(final Throwable throwable);
    
    void info(long bookId, String message);
    
    void warn(long bookId, String warn);
    
    void error(long bookId, String message);
    
    void error(long bookId, final Throwable throwable);
    
    void info(long bookId, String taskId, String billId, String message);
    
    void warn(long bookId, String taskId, String billId, String warn);
    
    void error(long bookId, String taskId, String billId, String message);
    
    void error(long bookId, String taskId, String billId, final Throwable throwable);
    
    void info(String jobId, long bookId, String taskId, String billId, String message);

    void warn(String jobId, long bookId, String taskId, String billId, String warn);

    void error(String jobId, long bookId, String taskId, String billId, String message);

    void error(String jobId, long bookId, String taskId, String billId, final Throwable throwable);

    void info(String jobId, long bookId, String taskId, String billId, String message, String tmplName);

    void warn(String jobId, long bookId, String taskId, String billId, String warn, String tmplName);

    void error(String jobId, long bookId, String taskId, String billId, String message, String tmplName);

    /**
     * Unlike the template-name overloads above, this last error takes both a message and a
     * Throwable and no template name.
     */
    void error(String jobId, long bookId,String taskId, String billId, String message,final Throwable throwable);
}
