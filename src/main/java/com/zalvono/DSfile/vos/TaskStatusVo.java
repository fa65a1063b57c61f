/*
 * Response holding the status of one task, reusing TaskListVo.Task as its data.
 */
package com.zalvono.DSfile.vos;

public class TaskStatusVo extends BaseVo{

    private TaskListVo.Task data;

    public TaskListVo.Task getData() {
        return data;
    }
}
