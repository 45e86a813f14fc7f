package jp.evvetro.android.data;

/**
 * One database operation of the data.* stores: execute() does the work, run() runs it and turns
 * any error into a null result, which the stores read as failure.
 */
public abstract class DbTask
{
    public abstract Object execute() throws Exception;

    public Object run()
    {
        try
        {
            return execute();
        } catch (Exception e)
        {
            return null;
        }
    }
}
