package task;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Single shared instance. At most four tasks run at once and extra ones queue, and the handler
 * posts to the main thread.
 */
public class TaskExecutor {

    public static final TaskExecutor instance = new TaskExecutor();

    public ExecutorService executor;
    public Handler handler;

    public TaskExecutor(){
        executor = Executors.newFixedThreadPool(4);
        handler = new Handler(Looper.getMainLooper());
    }

    public static TaskExecutor getInstance() {
        return instance;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    public Handler getHandler() {
        return handler;
    }
}
