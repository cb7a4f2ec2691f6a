/*
 * Runs the notification rescheduling pass in the background about every three hours through
 * WorkManager. schedulePeriodicWork replaces any earlier periodic request with a fresh one, and
 * each run calls NotificationUtils.processNotificationSchedule with the application context.
 */
package com.brivafen.countdowntoanything.notifications

import android.content.Context
import android.util.Log

import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.Worker
import androidx.work.WorkerParameters

import java.util.concurrent.TimeUnit

class NotificationPeriodicWorker(
    context: Context, workerParams: WorkerParameters
) : Worker(context, workerParams) {
    override fun doWork(): Result {
        try {
            Log.d("CTANU", "doWork")
            NotificationUtils.processNotificationSchedule(this.applicationContext)
            // Any exception from the rescheduling pass is caught and reported as a failure.
            return Result.success();
        } catch (e: Exception) {
            return Result.failure();
        }
    }

    companion object {
        fun schedulePeriodicWork(context: Context) {
            val workInstance = WorkManager.getInstance(context);
            val request = PeriodicWorkRequest.Builder(
                NotificationPeriodicWorker::class.java, 3, TimeUnit.HOURS
            ).build();
            // WorkManager tags each request with the worker's class name, so this cancels earlier
            // requests and prevents repeated calls from stacking duplicate periodic jobs.
            workInstance.cancelAllWorkByTag(NotificationPeriodicWorker::class.java.name);
            workInstance.enqueue(request);
        }
    }
}
