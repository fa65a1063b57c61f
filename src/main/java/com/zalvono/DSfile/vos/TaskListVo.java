/*
 * Describes background file tasks from a task list response, and TaskStatusVo reuses Task for a
 * single task. Task maps the raw API name and Params onto TransferItem.ActionType and onto source
 * and destination paths, and reduces its error list to one code. Params holds both single-path and
 * path-list forms, and its getters pick whichever one is set.
 */
package com.zalvono.DSfile.vos;

import android.text.TextUtils;

import com.zalvono.DSfile.item.transfer.TransferItem;

import java.util.List;

public class TaskListVo extends BaseVo {
    private TaskList data;

    public TaskList getData() {
        return data;
    }

    public static class TaskList {

        private int offset;
        private List<Task> tasks;
        private int total;

        public List<Task> getTasks() {
            return tasks;
        }
    }

    public static class Task {
        private String taskid;
        private String api;
        private String method;
        private String path;
        private int version;

        private String crtime;
        private String processing_path;
        private int processed_num;

        private float progress;

        private boolean finished;
        private long total;
        private List<Error> errors;
        private Params params;

        public String getId() {
            return taskid;
        }

        /**
         * Compares api against fixed API names; CopyMove relies on params to choose, so remove_src
         * true gives MOVE and false gives COPY, while CopyMove with null params falls through to
         * UNDEFINED like an unknown name.
         */
        public TransferItem.ActionType getTaskType() {
            if ("SYNO.FileStation.CopyMove".equals(api)) {
                if (params != null) {
                    if (params.isRemoveSrc()) {
                        return TransferItem.ActionType.MOVE;
                    } else {
                        return TransferItem.ActionType.COPY;
                    }
                }
            } else if ("SYNO.FileStation.Delete".equals(api)) {
                return TransferItem.ActionType.DELETE;
            } else if ("SYNO.FileStation.Rename".equals(api)) {
                return TransferItem.ActionType.RENAME;
            } else if ("SYNO.FileStation.Compress".equals(api)) {
                return TransferItem.ActionType.COMPRESS;
            } else if ("SYNO.FileStation.Extract".equals(api)) {
                return TransferItem.ActionType.EXTRACT;
            }

            return TransferItem.ActionType.UNDEFINED;
        }

        /**
         * Prefers the task's own path when it is non-empty, otherwise the first entry from params;
         * for example, path "" with params.path ["/a","/b"] gives "/a". Returns "" rather than
         * null when neither source has a path.
         */
        public String getSrcPath() {
            if (!TextUtils.isEmpty(path)) {
                return path;
            } else if (params != null) {
                return params.getSrcPath();
            }
            return "";
        }

        public String getDestPath() {
            if (params != null) {
                return params.getDestPath();
            }
            return "";
        }

        public boolean isFinish() {
            return finished;
        }

        public boolean hasError() {
            return (errors != null && errors.size() > 0);
        }

        /**
         * Reports only the first error's code; a null or empty list gives 200, so 200 here means
         * no error was recorded.
         */
        public int getErrorCode() {
            if (errors == null || errors.size() == 0) {
                return 200;
            }
            return errors.get(0).getCode();
        }

        public float getProgress() {
            return progress;
        }
    }

    /**
     * Hides the inherited BaseVo.Error within this class, so Task's errors list holds this
     * two-field type.
     */
    public static class Error {
        private int code;
        private String path;

        public int getCode() {
            return code;
        }
    }

    public static class Params {
        private List<String> file_path;
        private List<String> path;
        private String dest_folder_path;
        private String dest_file_path;
        private boolean remove_src;

        public boolean isRemoveSrc() {
            return remove_src;
        }

        /**
         * dest_folder_path wins when both are set, and "" is returned when neither is.
         */
        public String getDestPath() {
            if (dest_folder_path != null) {
                return dest_folder_path;
            }
            else if (dest_file_path != null) {
                return dest_file_path;
            }
            return "";
        }

        public List<String> getPaths() {
            return path;
        }

        /**
         * Checks the path list before file_path and takes the first element of the first non-empty
         * one; for example, an empty path with file_path ["/x"] gives "/x".
         */
        public String getSrcPath() {
            if (path != null && path.size() > 0) {
                return path.get(0);
            }
            else if (file_path != null && file_path.size() > 0) {
                return file_path.get(0);
            }
            return "";
        }

    }
}
