package task;

/**
 * doInBackground runs on the shared pool. onPostExecute and onError are posted to the main thread.
 */
public abstract class BackgroundTask<INPUT, PROGRESS, OUTPUT> {

    public boolean cancelled = false;

    private void postResult(OUTPUT result){
        // Cancelling only suppresses onPostExecute. It neither stops doInBackground nor blocks
        // onError.
        if (!cancelled) onPostExecute(result);
    }

    private void postError(Exception e){
        onError(e);
    }

    private void runInBackground(INPUT input){
        try{
            OUTPUT result = doInBackground(input);
            TaskExecutor.getInstance().getHandler().post(() -> postResult(result));
        } catch (Exception e){
            e.printStackTrace();
            TaskExecutor.getInstance().getHandler().post(() -> postError(e));
        }
    }

    public BackgroundTask<INPUT, PROGRESS, OUTPUT> execute2(){
        return executeWith(null);
    }

    public BackgroundTask<INPUT, PROGRESS, OUTPUT> executeWith(INPUT input){
        // onPreExecute runs on the caller's thread before the work is queued.
        onPreExecute();
        TaskExecutor.getInstance().getExecutor().execute(() -> runInBackground(input));
        return this;
    }

    public void cancel(){
        cancelled = true;
    }

    public boolean isCancelled(){
        return cancelled;
    }

    public void onPreExecute(){

    }

    public abstract OUTPUT doInBackground(INPUT input);

    public void onPostExecute(OUTPUT result){

    }

    public abstract void onError(Exception e);
}
