package sg.com.norreto.skylink.sdk.rtc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Runs at most one task at a time on the UI thread. A task stays current until triggerOnTaskDone
 * reports its id. A failed task is repeated while retries remain.
 */
class TaskQueue implements NamedTask {
    // Log tag
    private static final String logTag = TaskQueue.class.getName();

    // Variables
    private volatile boolean running;
    private volatile Queue<Runnable> taskQueue;
    private volatile Runnable currentTask;
    /**
     * Counts the runs of the current task, including the first. It is reset to 0 when the task
     * succeeds or is discarded.
     */
    private volatile int retryCount;

    // Parameters
    int maxRetries;
    private String taskId;
    /**
     * The id of each queued task, until it is polled.
     */
    private final Map<Runnable, String> taskIds = Collections.synchronizedMap(new HashMap<Runnable, String>());
    private String name;

    // Other private variables
    private SkylinkConnection connection;

    /*
     * Notes on the queue's processing / usage.
     * The queue is not polled continuously. New tasks are processed on
     * demand: when a task is offered and when a task reports that it is
     * done. The polling is done in a synchronized block on this instance.
     */

    /**
     * Creates a queue for tasks.
     * @param name Name of the Queue
     */
    TaskQueue(SkylinkConnection connection, String name) {
        // Initialise other variables
        this.connection = connection;
        this.taskQueue = new ConcurrentLinkedQueue<Runnable>();
        // With maxRetries at 1 a failed task is not repeated. The first run already makes
        // retryCount 1, which is not below 1.
        this.maxRetries = 1;
        this.name = name;
    }

    /**
     * Adds a task to the queue and tries to run a task.
     * @param action Action resides in <code>Runnable</code> objects.
     * @param taskId Id that the task will report when it is done.
     */
    final void offerTask(Runnable action, String taskId) {
        // When this check returns true, the task is not queued and nothing is polled.
        if (Utils.shouldAbortnLog(
                "[SQ][offerTask]<" + SkylinkConnection.getThreadName() + "> ",
                "", this.getClass())) {
            return;
        }

        // The id is kept with the task. Once the task is polled, triggerOnTaskDone acts only on
        // reports that carry its id.
        this.taskIds.put(action, taskId);
        // Add method run task to JobQueue
        this.taskQueue.offer(action);
        SkylinkLogger.logDebug(logTag, "Added " + this.name + " runnable to " +
                "qSkylink. Checking to see if can run task now...");
        this.pollQueue();
    }

    /**
     * This handles the execution of polled Runnable from the methodQueue.
     */
    private void pollQueue() {
        Utils.lockWaiting(this);
        synchronized (this)
        {
            Utils.lockAcquired(this);
            if (!Utils.shouldAbortnLog(
                    "[SQ][pollQ]<" + SkylinkConnection.getThreadName() +
                            "> ", "", this.getClass())) {

                String tag = "[pollQ] " + this.name;

                // Do nothing if running
                if (this.running) {
                    SkylinkLogger.logDebug(logTag, tag +" is still running, not " +
                            "polling qSkylink for now.");
                } else {
                    tag += " is not running...";
                    Runnable nextTask;
                    // If there is a currentTask, repeat it
                    if (this.currentTask != null) {
                        SkylinkLogger.logDebug(logTag, tag + " and a currentTask" +
                                " was found. Repeating it.");
                        nextTask = this.currentTask;
                        // Both fields are set inside the lock before the task is posted. A done
                        // report from the task therefore sees running as true and a count that
                        // includes this run.
                        this.running = true;
                        this.retryCount += 1;
                        SkylinkConnection.runOnUiThread(nextTask);
                    }

                    // Otherwise, run next in queue
                    else {
                        tag += " and no currentTask was found...";
                        nextTask = this.taskQueue.poll();
                        // On an empty queue, polling stops until the next offerTask.
                        if (nextTask == null) {
                            SkylinkLogger.logDebug(logTag, tag + " and no task in" +
                                    " qSkylink was found. Queue processing for " +
                                    this.name + " is stopping for now until new " +
                                    "task is added.");
                        } else {
                            // Set currentJob
                            this.currentTask = nextTask;
                            this.taskId = this.taskIds.remove(nextTask);
                            SkylinkLogger.logDebug(logTag, tag + " So running a " +
                                    "new task from qSkylink now.");
                            this.running = true;
                            this.retryCount += 1;
                            SkylinkConnection.runOnUiThread(nextTask);
                        }
                    }
                }
            }
        }
        Utils.lockReleased(this);
    }

    /**
     * Called when a task is done, with whether it succeeded and its task id.
     */
    final void triggerOnTaskDone(boolean success, String taskId) {
        Utils.lockWaiting(this);
        synchronized (this) {
            Utils.lockAcquired(this);
            // This is a null-safe id comparison. Reports for any other id change nothing and do
            // not poll.
            if (this.taskId == null ? taskId == null : this.taskId.equals
                    (taskId)) {
                if (success) {
                    this.currentTask = null;
                    SkylinkLogger.logDebug(logTag, "[triggerQOnTaskDone] Task " +
                            this.name + " was successful after " +
                            this.retryCount + " time(s).");
                    this.retryCount = 0;
                } else {
                    // Keep the current task to repeat it if retry is possible
                    if (this.retryCount < this.maxRetries) {
                        SkylinkLogger.logDebug(logTag, "[triggerQOnTaskDone] "
                                + this.name + " was not successful for " +
                                this.retryCount + " time(s). Will be " +
                                "repeating it.");
                    } else {
                        this.currentTask = null;
                        SkylinkLogger.logDebug(logTag, "[triggerQOnTaskDone] "
                                + this.name + " was not successful for " +
                                this.retryCount + " time(s), which is at our" +
                                " limit - " + this.maxRetries + " time(s). " +
                                "Discarding this task.");
                        this.retryCount = 0;
                    }
                }
                this.running = false;
                // This call is made while holding this lock. Java monitors are reentrant, so the
                // synchronized block in pollQueue enters without blocking.
                this.pollQueue();
            }
        }
        Utils.lockReleased(this);
    }

    /**
     * @return This queue's name, and instance.
     */
    @Override
    public String getName() {
        return "SQ(" + this.name + ")(" + this.toString() + ")";
    }
}
