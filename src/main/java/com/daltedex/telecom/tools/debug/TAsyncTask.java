package com.daltedex.telecom.tools.debug;

import android.os.AsyncTask;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * {@link AsyncTask} subclass that installs its own thread pool
 * as the default executor of {@link AsyncTask}.
 * <p/>
 * This helper class follow the same parameter description as {@link AsyncTask}
 *
 * Modification:
 * 1. Use More {@link Thread}s;
 * 2. Discard tasks that cannot be handed to a thread
 * 3. Set Default executor
 */
public abstract class TAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result>
{
    private static final int CORE_POOL_SIZE = 5;
    private static final int MAXIMUM_POOL_SIZE = 128;
    private static final int KEEP_ALIVE = 10;

    private static final ThreadFactory sThreadFactory = new ThreadFactory()
    {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r)
        {
            return new Thread(r, "TAsyncTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * SynchronousQueue holds no tasks. A task runs only if a thread takes it at once; otherwise a
     * new thread is started, up to 128.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new SynchronousQueue<Runnable>();

    /**
     * An {@link Executor} that can be used to execute tasks in parallel.
     */
    public static final ThreadPoolExecutor THREAD_POOL_EXECUTOR
            = new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE,
            TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory, new ThreadPoolExecutor.DiscardPolicy());

    /**
     * When all 128 threads are busy, DiscardPolicy drops new tasks silently, so their callbacks
     * never run.
     */
    static
    {
        boolean error = false;
        try
        {
            // Idle threads, core ones included, end after 10 seconds, so an idle pool holds no
            // threads.
            THREAD_POOL_EXECUTOR.allowCoreThreadTimeOut(true);
            // setDefaultExecutor is looked up by reflection. If it cannot be found or called,
            // AsyncTask keeps its own default executor and only a warning is logged.
            Method md = AsyncTask.class.getMethod("setDefaultExecutor", Executor.class);
            if (md != null)
            {
                md.invoke(null, THREAD_POOL_EXECUTOR);
            }

        }
        catch (SecurityException e)
        {
            error = true;
        }
        catch (NoSuchMethodException e)
        {
            error = true;
        }
        catch (IllegalArgumentException e)
        {
            error = true;
        }
        catch (IllegalAccessException e)
        {
            error = true;
        }
        catch (InvocationTargetException e)
        {
            error = true;
        }
        finally
        {
            if (error)
            {
                TLog.w(TAsyncTask.class, "Can't set default executor");
            }
        }
    }

    /**
     * Calling this loads and initializes the class, which runs the static block above.
     */
    public static void init()
    {
    }

    /**
     * If Task has finished, then no op
     * If Task haven't finished, then cancel it
     */
    public void cleanUpTask()
    {
        // cancel(false) does not interrupt a running doInBackground. The task then ends with
        // onCancelled instead of onPostExecute.
        if (getStatus() != Status.FINISHED)
        {
            cancel(false);
        }
    }

}
