/*
 * Response whose data carries a single task id.
 */
package com.zalvono.DSfile.vos;

public class TaskVo extends BaseVo {
    private Task data;

    public Task getData() {
        // Never returns null: with no data it returns a fresh Task whose getTaskId is null.
        return (data == null) ? new Task() : data;
    }

    public static class Task {

        private String taskid;

        public Task() {
        }

        public String getTaskId() {
            return taskid;
        }
    }
}
