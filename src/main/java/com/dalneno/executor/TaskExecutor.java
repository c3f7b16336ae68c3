/*
 * Runs Runnables on two lazily created thread pools: a one-thread pool that runs tasks one at a
 * time in submission order, and a cached pool that runs them in parallel.
 */
package com.dalneno.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {

	private static ExecutorService singleThreadExecutor;
	private static ExecutorService cachedExecutor;

	/**
	 * 使用单线程执行串行任务，仅用于需要串行执行的任务
	 * 
	 * @param runnable
	 */
	public static void executeSerially(Runnable runnable) {
		try {
			if (singleThreadExecutor == null) {
				try {
					singleThreadExecutor = Executors.newFixedThreadPool(1);
				} catch (Exception e) {
					e.printStackTrace();
					singleThreadExecutor = Executors.newCachedThreadPool();
				}
			}
			// Errors from execute, such as a rejected task, are printed and the task is dropped.
			singleThreadExecutor.execute(runnable);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void executeConcurrently(Runnable runnable) {
		if (cachedExecutor == null) {
			cachedExecutor = Executors.newCachedThreadPool();
		}
		// Unlike executeSerially, errors from execute propagate to the caller.
		cachedExecutor.execute(runnable);
	}

}
