/*
 * Finds processes by name on a device reached through a GrpcApi, force-kills each one, and reports
 * how many kills completed. killByName first runs ps -A through the API and buffers the streamed
 * output until a latch fires. It then parses the matching lines for PIDs and sends one kill -9 per
 * PID, waiting on a fresh latch for each. Every remote command is awaited for up to ten seconds,
 * so the calling thread blocks for that long per command.
 */
package unnamed

import android.util.Log
import rpc.GrpcApi
import io.grpc.stub.StreamObserver
import java.io.BufferedReader
import java.io.StringReader
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import script.rpc.LogMessage

abstract class ProcessKiller {

    companion object {

        private const val TAG = "ProcessKiller"

        /**
         * 通过进程名称终止进程
         * @param grpcApi GrpcApi实例
         * @param processName 要终止的进程名称
         * @return 成功终止的进程数量，出错时返回-1
         */
        fun killByName(grpcApi: GrpcApi?, processName: String = "app_process64"): Int {
            // A null API returns -1, the same result as any exception caught below.
            if (grpcApi == null) {
                Log.e(TAG, "grpcApi is null")
                return -1
            }

            return try {
                val pids = listProcesses(grpcApi, processName)
                // When nothing matches, the method returns 0 without sending any kill command.
                if (pids.isNotEmpty()) {
                    killProcesses(grpcApi, pids)
                } else {
                    Log.w(TAG, "No processes found for $processName")
                    0
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error killing processes: ${e.message}")
                -1
            }
        }

        /**
         * 列出匹配指定名称的所有进程PID
         */
        private fun listProcesses(grpcApi: GrpcApi, processName: String): List<Int> {
            val pids = mutableListOf<Int>()
            // Either onError or onCompleted counts the latch down, so await wakes on whichever
            // terminal callback arrives first.
            val commandLatch = CountDownLatch(1)
            val sb = StringBuilder()
            // hasError and sb are written in observer callbacks and read after await; countDown
            // happening before await returns makes those writes visible to this thread.
            var hasError = false

            grpcApi.execute("execute(\"ps -A\")", object : StreamObserver<LogMessage> {
                override fun onNext(value: LogMessage?) {
                    value?.message?.let {
                        sb.append(it)
                        Log.d(TAG, "Received ps output chunk: ${it.take(100)}...")
                    }
                }

                override fun onError(t: Throwable?) {
                    Log.e(TAG, "Error executing ps -A", t)
                    hasError = true
                    commandLatch.countDown()
                }

                override fun onCompleted() {
                    Log.d(TAG, "ps -A command completed")
                    commandLatch.countDown()
                }
            })

            try {
                val completed = commandLatch.await(10, TimeUnit.SECONDS)
                // On timeout or error the list is still empty, so killByName treats it as no
                // matches and returns 0 rather than -1.
                if (!completed) {
                    Log.e(TAG, "ps -A command timed out")
                    return pids
                }

                if (hasError) {
                    Log.e(TAG, "ps -A command failed")
                    return pids
                }

                pids.addAll(parsePsOutput(sb.toString(), processName))
                Log.d(TAG, "Found ${pids.size} processes for $processName")

            } catch (e: InterruptedException) {
                Log.e(TAG, "Interrupted while waiting for ps command", e)
                // Restoring the interrupt flag lets callers further up still see the interruption;
                // the empty pids list is returned.
                Thread.currentThread().interrupt()
            }

            return pids
        }

        /**
         * 终止指定的进程
         **/
        private fun killProcesses(grpcApi: GrpcApi, pids: List<Int>): Int {
            var killedCount = 0

            for (pid in pids) {
                // Each PID gets a new latch, so a late callback from an earlier kill cannot
                // release this wait.
                val killLatch = CountDownLatch(1)
                var killSuccess = false

                grpcApi.execute("execute(\"kill -9 $pid\")", object : StreamObserver<LogMessage> {
                    override fun onNext(value: LogMessage?) {
                        value?.message?.let {
                            Log.d(TAG, "Kill command response for PID $pid: $it")
                        }
                    }

                    override fun onError(t: Throwable?) {
                        Log.e(TAG, "Error killing process $pid", t)
                        killLatch.countDown()
                    }

                    override fun onCompleted() {
                        // Only onCompleted marks success; onError or a timeout leaves killSuccess
                        // false, and that PID is not counted.
                        killSuccess = true
                        Log.d(TAG, "Kill command completed for PID $pid")
                        killLatch.countDown()
                    }
                })

                try {
                    val completed = killLatch.await(10, TimeUnit.SECONDS)
                    if (completed && killSuccess) {
                        killedCount++
                        Log.d(TAG, "Successfully killed process with PID: $pid")
                    } else {
                        Log.w(TAG, "Failed to kill process with PID: $pid")
                    }
                } catch (e: InterruptedException) {
                    Log.e(TAG, "Interrupted while waiting for kill command for PID $pid", e)
                    // The loop goes on to the next PID with the flag set. The next await then
                    // throws at once, so the remaining PIDs are still sent kill commands but are
                    // neither waited on nor counted.
                    Thread.currentThread().interrupt()
                }
            }

            Log.d(TAG, "Successfully killed $killedCount out of ${pids.size} processes")
            return killedCount
        }

        /**
         * 解析ps命令输出，查找匹配的进程
         */
        private fun parsePsOutput(output: String, processName: String): List<Int> {
            val pids = mutableListOf<Int>()

            try {
                // Matching is by substring: a line qualifies if it contains processName and the
                // text shell anywhere, not necessarily in the name or user column.
                BufferedReader(StringReader(output)).use { reader ->
                    reader.readLines().forEach { line ->
                        if (line.contains(processName) && line.contains("shell")) {
                            val pid = parsePid(line)
                            if (pid != -1) {
                                pids.add(pid)
                                Log.d(TAG, "Found process: $line, PID: $pid")
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error parsing ps output: ${e.message}")
            }

            return pids
        }

        /**
         * 从ps输出行中解析PID（第二列）
         */
        private fun parsePid(line: String): Int {
            return try {
                // For a line such as "shell 1234 1 ... app_process64", splitting on whitespace
                // gives [shell, 1234, 1, ...], and index 1 yields 1234.
                val parts = line.trim().split("\\s+".toRegex())
                // Fewer than two fields, or a non-numeric second field, gives -1, which
                // parsePsOutput skips.
                if (parts.size >= 2) {
                    parts[1].toInt()
                } else {
                    -1
                }
            } catch (e: NumberFormatException) {
                Log.w(TAG, "Failed to parse PID from line: $line")
                -1
            }
        }
    }
}
