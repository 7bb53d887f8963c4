package work;

import androidx.room.RoomDatabase;
import androidx.work.Operation;
import androidx.work.WorkInfo;
import androidx.work.impl.WorkDatabase;

import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

/**
 * A runnable for cancelling work.
 */
public abstract class CancelWorkRunnable implements Runnable {

    private final x0.c_2 operation = new x0.c_2();

    /**
     * Cancels work for a given id.
     */
    public static CancelWorkRunnable cancelWorkById(
            final UUID id,
            final x0.i_2 workManagerImpl) {
        return new CancelWorkRunnable() {
            @Override
            void performOperation() {
                RoomDatabase workDatabase = workManagerImpl.w();
                workDatabase.beginTransaction();
                try {
                    cancelWorkInternal(workManagerImpl, id.toString());
                    workDatabase.setTransactionSuccessful();
                } finally {
                    workDatabase.endTransaction();

                }
                rescheduleEligibleWork(workManagerImpl);
            }
        };
    }

    /**
     * Cancels all Workers matching with a tag.
     */
    public static CancelWorkRunnable cancelAllWorkByTag(
            final String tag,
            final x0.i_2 workManagerImpl, final boolean shouldReschedule) {
        return new CancelWorkRunnable() {
            @Override
            void performOperation() {
                WorkDatabase workDatabase = workManagerImpl.w();
                workDatabase.beginTransaction();
                try {
                    List<String> ids = workDatabase.l().l(tag);
                    for (String id : ids) {
                        cancelWorkInternal(workManagerImpl, id);
                    }
                    workDatabase.setTransactionSuccessful();
                } finally {
                    workDatabase.endTransaction();
                }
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
            final x0.i_2 workManagerImpl) {
        return new CancelWorkRunnable() {
            @Override
            void performOperation() {
                WorkDatabase workDatabase = workManagerImpl.w();
                workDatabase.beginTransaction();
                try {
                    List<String> ids = workDatabase.l().q(name);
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

    private void cancelWorkRecursively(
            WorkDatabase workDatabase, String workSpecId) {
        // Breadth-first walk from the given id, cancelling every entry that has not already
        // succeeded or failed.
        e1.q_2 workSpecDao = workDatabase.l();
        e1.b_2 dependencyDao = workDatabase.d();
        LinkedList<String> idsToProcess = new LinkedList<>();
        idsToProcess.add(workSpecId);
        while (!idsToProcess.isEmpty()) {
            String id = idsToProcess.remove();
            WorkInfo.State state = workSpecDao.m(id);
            if (state != WorkInfo.State.SUCCEEDED
                    && state != WorkInfo.State.FAILED) {
                workSpecDao.b(WorkInfo.State.CANCELLED, id);
            }

            idsToProcess.addAll(dependencyDao.b(id));
        }
    }

    void cancelWorkInternal(x0.i_2 workManagerImpl, String workSpecId) {
        cancelWorkRecursively(workManagerImpl.w(), workSpecId);
        workManagerImpl.u().l(workSpecId);
        for (x0.e_2 scheduler : workManagerImpl.v()) {
            scheduler.d(workSpecId);
        }
    }

    public Operation getOperation() {
        return operation;
    }

    void rescheduleEligibleWork(x0.i_2 workManagerImpl) {
        x0.f_2.b(
                workManagerImpl.q(),
                workManagerImpl.w(),
                workManagerImpl.v());
    }

    abstract void performOperation();

    @Override
    public void run() {
        try {
            performOperation();
            operation.a(Operation.SUCCESS);
        } catch (Throwable throwable) {
            operation.a(new Operation.State.FAILURE(throwable));
        }
    }
}
