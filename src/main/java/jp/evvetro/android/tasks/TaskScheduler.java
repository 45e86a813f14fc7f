/*
 * Keeps a single, file-backed queue of batch tasks ordered by next run time and sets one alarm for
 * the earliest entry. Scheduling and cancelling replace or remove entries by task key, insert them
 * with a binary search, and rewrite the whole queue to jobs.obj with Java serialization after each
 * change. When the alarm fires, getExecuteJobList or getExecuteJobsForKeys take the due tasks,
 * move repeating ones to the given moment plus their interval, drop one-shot ones, and save again.
 * Every public queue operation holds the shared static lock.
 */
package jp.evvetro.android.tasks;

import android.content.Context;

import jp.evvetro.android.schedule.AlarmScheduler;
import jp.evvetro.android.util.DateUtil;
import jp.evvetro.android.util.FileRecovery;
import jp.evvetro.android.util.SdkFlags;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class TaskScheduler {

    private static TaskScheduler instance;

    /**
     * インスタンス生成とキュー操作の排他用ロック
     */
    private static final Object instanceLock = new Object();

    /**
     * Orders entries by executeTime only, so the binary search in insertSorted sees the list as
     * ascending by run time.
     */
    private final TaskTimeComparator comparator = new TaskTimeComparator();

    private Context context;
    /** バッチ処理の実行キュー */
    private LinkedList<ScheduledTask> scheduleList;
    /** スレッドプール */
    private ExecutorService executor;

    /**
     * Loads the saved queue first so the earliest persisted task gets its alarm set again whenever
     * a new instance is built; an empty or unreadable file sets no alarm.
     */
    private TaskScheduler(Context context) {
        this.context = context;
        executor = Executors.newFixedThreadPool(3);

        loadJobs();

        if (this.scheduleList.size() > 0) {
            ScheduledTask firstTask = this.scheduleList.get(0);
            AlarmScheduler.getInstance(context).setAlarm(firstTask.executeTime);
        }
    }

    /**
     * Builds the instance inside instanceLock so concurrent first calls create only one; later
     * calls keep the loaded queue and only swap in the newest Context, which saveJobs, loadJobs
     * and AlarmScheduler then use.
     */
    public static TaskScheduler getInstance(Context context) {
        synchronized (instanceLock) {
            if (instance == null) {
                instance = new TaskScheduler(context);
            } else {
                // 既存インスタンスのコンテキストを更新する
                instance.context = context;
            }
            return instance;
        }
    }

    /**
     * Run time is now plus delayMils, so a delay of 60000 means one minute from now; an
     * intervalMillis of 0 marks a run-once entry. Both callers hold instanceLock.
     */
    private void scheduleInternal(String taskKey, BatchTask task, long delayMils, long intervalMillis) {
        long executeTime = System.currentTimeMillis() + delayMils;

        ScheduledTask scheduledInfo = new ScheduledTask();
        scheduledInfo.taskKey = taskKey;
        scheduledInfo.task = task;
        scheduledInfo.executeTime = executeTime;
        scheduledInfo.intervalMillis = intervalMillis;

        // 既に存在しているタスクは置きかえ
        scheduleList.remove(scheduledInfo);

        // 実行時刻順に入れる
        int idx = insertSorted(scheduledInfo);
        // Only a new head changes the earliest run time, so the alarm is moved only when the entry
        // landed at index 0.
        if (idx == 0) {
            AlarmScheduler.getInstance(this.context).setAlarm(scheduledInfo.executeTime);
        }
        // A failed write is swallowed, so the in-memory queue stays correct while the file may lag
        // one change behind.
        saveJobs();
    }

    /**
     * Uses the key "first_" plus the task key, no delay and zero interval, so the task runs once
     * at the next pull and is then dropped; the different key keeps it from replacing the task's
     * regular entry.
     */
    public final void scheduleFirstRun(BatchTask task) {
        // Non-Serializable tasks are ignored because the whole queue goes through
        // ObjectOutputStream, which would fail on them.
        if (context == null || task == null || !(task instanceof Serializable)) {
            return;
        }

        synchronized (instanceLock) {
            scheduleInternal("first_" + task.getTaskKey(), task, 0, 0);
        }
    }

    /**
     * Replaces any entry with the same key; e.g. delay 0 and interval 10800000 runs at the next
     * pull and then three hours after each pull.
     */
    public final void scheduleWithDelay(BatchTask task, long delayMils, long intervalMils) {
        if (context == null || task == null || !(task instanceof Serializable)) {
            return;
        }

        synchronized (instanceLock) {
            scheduleInternal(task.getTaskKey(), task, delayMils, intervalMils);
        }
    }

    /**
     * The probe carries only the key, which is enough because ScheduledTask.equals compares keys;
     * an unknown key removes nothing but the file is still rewritten.
     */
    public final void cancel(String taskKey) {
        if (context == null || taskKey == null) {
            return;
        }

        synchronized (instanceLock) {
            ScheduledTask scheduledInfo = new ScheduledTask();
            scheduledInfo.taskKey = taskKey;

            scheduleList.remove(scheduledInfo);
            saveJobs();
        }
    }

    /**
     * A negative binary-search result -(p)-1 is turned back into p, and an equal time returns an
     * existing index, so the new entry goes before that match. Example: times [100, 300] and new
     * 200 give -2, so idx is 1 and the list becomes [100, 200, 300].
     */
    private int insertSorted(ScheduledTask task) {
        int idx = Collections.binarySearch(scheduleList, task, comparator);
        if (idx < 0) {
            idx = -1 - idx;
        }

        if (this.scheduleList == null)
            this.scheduleList = new LinkedList<ScheduledTask>(); //とりあえずキューを作成
        //キューへ追加
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("[PPTaskScheduler][insertIntoScheduleInfoToList] scheduleInfoList Add:");
        logBuilder.append(this.scheduleList.size());
        logBuilder.append(", idx:"); logBuilder.append(idx);
        logBuilder.append("taskKey, taskKey:");
        logBuilder.append(task.taskKey);

        this.scheduleList.add(idx, task);
        return idx;
    }

    /**
     * Overwrites jobs.obj in the ppsdk2 folder of the app files directory; any IOException,
     * including a missing ppsdk2 folder, is swallowed.
     */
    private void saveJobs() {
        final String fullPath = context.getFilesDir().getPath() + "/ppsdk2/" + "jobs.obj";
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fullPath);
            ObjectOutputStream oos = new ObjectOutputStream(fos);
            oos.writeObject(this.scheduleList);
            oos.close();
            fos.close();
        } catch (IOException e) {
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * Replaces scheduleList only when deserializing succeeds and returns true only then; on
     * failure the current list is kept. The cast checks only that the object is a LinkedList, so
     * another stored type fails with ClassCastException and counts as failure.
     */
    @SuppressWarnings("unchecked")
    private boolean loadJobs() {
        final String fullPath = context.getFilesDir().getPath() + "/ppsdk2/" + "jobs.obj";
        ObjectInputStream ois = null;
        FileInputStream fis = null;
        boolean result = false;
        try {
            fis = new FileInputStream(fullPath);
            ois = new ObjectInputStream(fis);
            this.scheduleList = (LinkedList<ScheduledTask>) ois.readObject();
            result = true;
        } catch (ClassCastException e) {
        } catch (ClassNotFoundException e) {
        } catch (IOException e) {
        } catch (Exception e) {
        } finally {
            if (ois != null) {
                try {
                    ois.close();
                } catch (Exception e) {
                    e.getMessage();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        }

        // Reached on the first load when the file is missing or unreadable, so the rest of the
        // class can rely on a non-null list.
        if (this.scheduleList == null) {
            this.scheduleList = new LinkedList<ScheduledTask>();
        }
        return result;
    }

    private boolean restoreJobs() {
        boolean result = false;
        try {
            result = FileRecovery.recover(context, "jobs.obj", context.getFilesDir().getPath() + "/ppsdk2/");
        } catch (Exception e) {
            e.getLocalizedMessage();
        }
        return result;
    }

    /**
     * Returns true only when jobs.obj was read; otherwise it calls restoreJobs and returns false
     * whatever the recovery result, without reading the file again.
     */
    public final boolean loadJobsOrRestore() {
        synchronized (instanceLock) {
            if (loadJobs()) {
                return true;
            }
            restoreJobs();
            return false;
        }
    }

    /**
     * 引数の時間で実行タスクを取得します。
     * <pre>リストから対象のエントリを削除します。</pre>
     * @param targetTime 基準日時
     * @return 実行対象のタスク一覧
     */
    public final List<BatchTask> getExecuteJobList(Date targetTime) {

        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("[PPTaskScheduler][getExecuteJobList] ");
        logBuilder.append(DateUtil.formatDate(targetTime, "yyyy/MM/dd HH:mm:ss"));
        synchronized (instanceLock) {
            ScheduledTask task;
            List<BatchTask> resultList = new ArrayList<BatchTask>();

            ArrayList<ScheduledTask> tempImpTaskList = new ArrayList<ScheduledTask>();

            long targetTimeMsec = targetTime.getTime();

            if (SdkFlags.isSdkDevelop(this.context)) {
                for (int i = 0; i < this.scheduleList.size(); i++) {
                    task = this.scheduleList.get(i);

                    logBuilder.delete(0, logBuilder.length());

                    logBuilder.append("[PPTaskScheduler][getExecuteJobList] タスク情報:");
                    logBuilder.append(task.taskKey); logBuilder.append("/");
                    logBuilder.append("[実行時間]");
                    logBuilder.append(DateUtil.formatMillis(task.executeTime, "yyyy/MM/dd HH:mm:ss"));
                    logBuilder.append("/");
                    logBuilder.append(task.task); logBuilder.append("/");
                    logBuilder.append("[インターバル時間]"); logBuilder.append(task.intervalMillis);
                }
            }

            // 対象に達していれば実行タスクを取得・削除
            while (this.scheduleList.size() > 0) {
                // The list is sorted, so popping heads until the first one later than targetTime
                // collects exactly the due tasks; at 10:00 with [A 9:00 hourly, B 9:30 interval 0,
                // C 11:00], A and B are taken and C stays.
                task = this.scheduleList.getFirst();

                if (task == null) {
                    break;
                }
                // 指定時刻を過ぎていれば実行
                if (task.executeTime > targetTimeMsec) {
                    break;
                }

                logBuilder.delete(0, logBuilder.length());
                logBuilder.append("[PPTaskScheduler][getExecuteJobList] 実行タスク情報:");
                logBuilder.append(task.taskKey); logBuilder.append("/");
                logBuilder.append(task.executeTime);
                logBuilder.append("/");
                logBuilder.append(task.task); logBuilder.append("/");
                logBuilder.append(task.intervalMillis);

                // リストから削除
                this.scheduleList.remove(0);
                tempImpTaskList.add(task);
            }

            for (int i = 0; i < tempImpTaskList.size(); i++) {
                task = tempImpTaskList.get(i);

                // 次のインターバル実行時間を決める
                resultList.add(task.task);
                // The next run counts from targetTime, not from the old run time, so a late pull
                // shifts the schedule; A moves to 11:00.
                task.executeTime = targetTimeMsec + task.intervalMillis;
            }

            // リストに追加
            task = null;
            // Only repeating tasks return, so B is dropped; A ties with C, lands before it at idx
            // 0 and becomes the alarm task. The last entry inserted at index 0 is always the
            // current head.
            for (ScheduledTask tempImpTask : tempImpTaskList) {
                // インターバル0のタスクはキューに戻さない
                if (0 != tempImpTask.intervalMillis) {
                    int idx = insertSorted(tempImpTask);
                    if (idx == 0) {
                        task = tempImpTask;
                    }
                }
            }
            // If no reinserted task became head, the alarm follows the remaining earliest entry;
            // an empty queue sets no alarm.
            if (task == null && scheduleList.size() > 0) {
                task = scheduleList.getFirst();
            }

            // 次の情報でアラームをセット
            if (task != null) {
                AlarmScheduler.getInstance(context).setAlarm(
                        task.executeTime);
            }

            saveJobs();
            return resultList;
        }
    }

    /**
     * 指定されたキーのタスクを実行対象として返却し、次回実行時刻で再登録します
     * @param keys タスクキー一覧
     * @param targetTime 実行指定日時(直前５分以内)
     * @return 該当タスク一覧
     */
    public final List<BatchTask> getExecuteJobsForKeys(List<String> keys, Date targetTime) {
        StringBuilder logBuilder = new StringBuilder();
        logBuilder.append("[PPTaskScheduler][getExecuteJob] taskKey:"); logBuilder.append(keys);
        logBuilder.append(", "); logBuilder.append(DateUtil.formatDate(targetTime, "yyyy/MM/dd HH:mm:ss"));

        synchronized (instanceLock) {
            ScheduledTask task;
            List<BatchTask> resultList = new ArrayList<BatchTask>();
            long targetTimeMsec = targetTime.getTime();

            if (SdkFlags.isSdkDevelop(this.context)) {
                for (int i = 0; i < this.scheduleList.size(); i++) {
                    task = this.scheduleList.get(i);
                    logBuilder.delete(0, logBuilder.length());
                    logBuilder.append("[PPTaskScheduler][getExecuteJob] タスク情報:");
                    logBuilder.append(task.taskKey); logBuilder.append("/");
                    logBuilder.append("[実行時間]");
                    logBuilder.append(DateUtil.formatMillis(task.executeTime, "yyyy/MM/dd HH:mm:ss"));
                    logBuilder.append("/");
                    logBuilder.append(task.task); logBuilder.append("/");
                    logBuilder.append("[インターバル時間]"); logBuilder.append(task.intervalMillis);
                }
            }

            int matchCounts = 0;
            // Iterates a copy because matching entries are removed from and reinserted into
            // scheduleList inside the loop, which would break an iterator over the live list.
            LinkedList<ScheduledTask> tmp = new LinkedList<ScheduledTask>();
            tmp.addAll(scheduleList);
            Iterator<ScheduledTask> iterator = tmp.iterator();

            OUTER:
            while (iterator.hasNext()) {
                task = iterator.next();

                // A task is due when its run time is at most 300000 ms after targetTime; at 10:00
                // a task set for 10:04 is taken, one set for 10:06 is not.
                for (String key : keys) {
                    // 該当タスクがあった場合
                    if (task.taskKey.equals(key)) {
                        // 直前5分以内なら処理を呼び出す
                        if ((task.executeTime - 300000L) <= targetTimeMsec) {
                            // リストから削除
                            resultList.add(task.task);
                            scheduleList.remove(task);
                            task.executeTime = targetTimeMsec + task.intervalMillis;
                            // インターバル0のタスクはキューに戻さない
                            if (0 != task.intervalMillis) {
                                insertSorted(task);
                            }
                        }
                        // Counts each key found, due or not, so the scan stops once every key
                        // matched; absent or repeated keys keep the count short and the scan runs
                        // to the end.
                        matchCounts++;
                        break;
                    }
                }

                if (keys.size() == matchCounts) {
                    // すべて見つかったら終了
                    break OUTER;
                }
            }

            saveJobs();
            return resultList;
        }
    }

    /**
     * ジョブファイルへ保存するためSerializable対応
     */
    private static final class ScheduledTask
            implements Serializable {
        /**
         * Entries in jobs.obj stay readable only while this value and the fields stay compatible;
         * otherwise loadJobs returns false.
         */
        private static final long serialVersionUID = -5104158230199285306L;

        /**
         * equals and hashCode use only this key, and scheduleInternal removes before inserting, so
         * the queue holds one entry per key.
         */
        String taskKey;
        BatchTask task;
        long executeTime;
        long intervalMillis;

        /**
         * Equal only when both keys are non-null and equal; an entry with a null key equals
         * nothing, not even itself.
         */
        @Override
        public final boolean equals(Object obj) {
            if (obj == null)
                return false;

            if (!(obj instanceof ScheduledTask))
                return false;

            ScheduledTask tmp = (ScheduledTask) obj;

            if (taskKey != null && tmp.taskKey != null)
                return taskKey.equals(tmp.taskKey);
            else {
                return false;
            }
        }

        @Override
        public final int hashCode() {
            return taskKey.hashCode();
        }

        @Override
        public final String toString() {
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append("taskKey:");
            strBuilder.append(taskKey);
            strBuilder.append(" scheduleTask:");
            strBuilder.append(task);
            return strBuilder.toString();
        }
    }

    /**
     * Casts both arguments to ScheduledTask, so other objects throw ClassCastException; the
     * explicit comparisons cannot overflow the way a long difference cast to int could.
     */
    public static final class TaskTimeComparator implements Comparator {

        @Override
        public final int compare(Object _one, Object _two) {
            ScheduledTask task1 = (ScheduledTask) _one;
            ScheduledTask task2 = (ScheduledTask) _two;
            long one = task1.executeTime;
            long two = task2.executeTime;

            if (one == two) {
                return 0;
            } else if (one > two) {
                return 1;
            } else {
                return -1;
            }
        }
    }
}
