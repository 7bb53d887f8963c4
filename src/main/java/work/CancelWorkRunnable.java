/*
 * Cancels WorkManager work by id, tag or unique name and reports the outcome through an Operation.
 * Each static factory returns an anonymous subclass whose performOperation opens a database
 * transaction, cancels each matching work spec through cancelWorkInternal, commits, and then asks
 * the schedulers to schedule the remaining eligible work. run wraps performOperation and marks the
 * shared OperationImpl as SUCCESS or FAILURE, so callers watch getOperation for completion.
 * Scheduling after the tag-based cancel happens only when shouldReschedule is true.
 */
package work;

import androidx.room.RoomDatabase;
import androidx.work.Operation;
import androidx.work.WorkInfo;
import androidx.work.impl.OperationImpl;
import androidx.work.impl.Scheduler;
import androidx.work.impl.Schedulers;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.DependencyDao;
import androidx.work.impl.model.WorkSpecDao;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * A runnable for cancelling work.
 */
public abstract class CancelWorkRunnable implements Runnable {

    /**
     * Returned by getOperation; run sets its final state once performOperation returns or throws.
     */
    private final OperationImpl operation = new OperationImpl();

    /**
     * Cancels work for a given id.
     */
    public static CancelWorkRunnable cancelWorkById(
            final UUID id,
            final WorkManagerImpl workManagerImpl) {
        return new CancelWorkRunnable() {
            @Override
            void performOperation() {
                RoomDatabase workDatabase = workManagerImpl.getWorkDatabase();
                // The state writes for this id commit together. If cancelWorkInternal throws,
                // endTransaction in finally rolls them back and the exception reaches run as
                // FAILURE.
                workDatabase.beginTransaction();
                try {
                    cancelWorkInternal(workManagerImpl, id.toString());
                    workDatabase.setTransactionSuccessful();
                } finally {
                    workDatabase.endTransaction();

                }
                // Runs after the commit so the schedulers see the cancelled states.
                rescheduleEligibleWork(workManagerImpl);
            }
        };
    }

    /**
     * Cancels all Workers matching with a tag.
     */
    public static CancelWorkRunnable cancelAllWorkByTag(
            final String tag,
            final WorkManagerImpl workManagerImpl, final boolean shouldReschedule) {
        return new CancelWorkRunnable() {
            @Override
            void performOperation() {
                WorkDatabase workDatabase = workManagerImpl.getWorkDatabase();
                workDatabase.beginTransaction();
                try {
                    // Only unfinished work with the tag is collected. An empty list cancels
                    // nothing, but the transaction still commits.
                    List<String> ids = workDatabase.workSpecDao().getUnfinishedWorkWithTag(tag);
                    for (String id : ids) {
                        cancelWorkInternal(workManagerImpl, id);
                    }
                    workDatabase.setTransactionSuccessful();
                } finally {
                    workDatabase.endTransaction();
                }
                // When shouldReschedule is false, no scheduling pass runs after the commit.
                if (shouldReschedule) {
                    rescheduleEligibleWork(workManagerImpl);
                }
            }
        };
    }

    /**
     * Cancels work for a given name.
     */
    public static CancelWorkRunnable cancelUnfinishedWorkByName(
            final String name,
            final WorkManagerImpl workManagerImpl) {
        return new CancelWorkRunnable() {
            @Override
            void performOperation() {
                WorkDatabase workDatabase = workManagerImpl.getWorkDatabase();
                workDatabase.beginTransaction();
                try {
                    // Only unfinished work recorded under the unique name is collected.
                    List<String> ids = workDatabase.workSpecDao().getUnfinishedWorkWithName(name);
                    for (String id : ids) {
                        cancelWorkInternal(workManagerImpl, id);
                    }
                    workDatabase.setTransactionSuccessful();
                } finally {
                    workDatabase.endTransaction();

                }
                rescheduleEligibleWork(workManagerImpl);
            }
        };
    }

    /**
     * Example: A has dependent B and B has dependent C. If A SUCCEEDED it keeps that state, but B
     * and C still become CANCELLED, because dependents are queued whether or not the current entry
     * changed. There is no visited set, so an id reached by two paths is processed twice; this
     * only repeats the same state write.
     */
    private void cancelWorkRecursively(
            WorkDatabase workDatabase, String workSpecId) {
        // Breadth-first walk from the given id, cancelling every entry that has not already
        // succeeded or failed.
        WorkSpecDao workSpecDao = workDatabase.workSpecDao();
        DependencyDao dependencyDao = workDatabase.dependencyDao();
        LinkedList<String> idsToProcess = new LinkedList<>();
        idsToProcess.add(workSpecId);
        while (!idsToProcess.isEmpty()) {
            String id = idsToProcess.remove();
            WorkInfo.State state = workSpecDao.getState(id);
            if (state != WorkInfo.State.SUCCEEDED
                    && state != WorkInfo.State.FAILED) {
                workSpecDao.setState(WorkInfo.State.CANCELLED, id);
            }

            idsToProcess.addAll(dependencyDao.getDependentWorkIds(id));
        }
    }

    void cancelWorkInternal(WorkManagerImpl workManagerImpl, String workSpecId) {
        cancelWorkRecursively(workManagerImpl.getWorkDatabase(), workSpecId);
        // Only the given id is stopped in the processor and removed from each scheduler; its
        // dependents change only in the database.
        workManagerImpl.getProcessor().stopAndCancelWork(workSpecId, androidx.work.WorkInfo.STOP_REASON_CANCELLED_BY_APP);
        for (Scheduler scheduler : workManagerImpl.getSchedulers()) {
            scheduler.cancel(workSpecId);
        }
    }

    public Operation getOperation() {
        return operation;
    }

    void rescheduleEligibleWork(WorkManagerImpl workManagerImpl) {
        // Hands enqueued work that is now eligible back to the configured schedulers.
        Schedulers.schedule(
                workManagerImpl.getConfiguration(),
                workManagerImpl.getWorkDatabase(),
                workManagerImpl.getSchedulers());
    }

    /**
     * Subclasses put the cancellation here; any Throwable it throws becomes a FAILURE state.
     */
    abstract void performOperation();

    @Override
    public void run() {
        // Catching Throwable means Errors are also reported through the Operation instead of
        // propagating from run.
        try {
            performOperation();
            operation.markState(Operation.SUCCESS);
        } catch (Throwable throwable) {
            operation.markState(new Operation.State.FAILURE(throwable));
        }
    }
}
